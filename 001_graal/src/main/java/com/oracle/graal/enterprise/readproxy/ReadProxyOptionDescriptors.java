/*
 * Describes the read-proxy phase's single option, ReadProxySchedulingStrategy, so the option
 * system can look it up by name or list it.
 */
package com.oracle.graal.enterprise.readproxy;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;
import org.graalvm.compiler.phases.schedule.SchedulePhase;

public class ReadProxyOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            // The descriptor names ReadProxyPhase.Options as the declaring class and points at
            // that class's option key.
            case "ReadProxySchedulingStrategy": return OptionDescriptor.create(
                    /*name*/ "ReadProxySchedulingStrategy",
                    /*category*/ OptionType.Debug,
                    /*type*/ SchedulePhase.SchedulingStrategy.class,
                    /*help*/ "Chose the scheduling strategy for inserting the read proxies.",
                    /*declaringClass*/ ReadProxyPhase.Options.class,
                    /*fieldName*/ "ReadProxySchedulingStrategy",
                    /*option*/ ReadProxyPhase.Options.ReadProxySchedulingStrategy,
                    /*deprecated*/ false,
                    /*deprecationMessage*/ "");
        }
        // An unknown name yields null rather than an exception.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // The iterator yields one descriptor, fetched through get. hasNext compares against that
        // count of 1, and any further next call throws NoSuchElementException.
        return new Iterator<OptionDescriptor>() {
            int index = 0;
            @Override
            public boolean hasNext() {
                return index < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (index++) {
                    case 0: return ReadProxyOptionDescriptors.this.get("ReadProxySchedulingStrategy");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
    
}
