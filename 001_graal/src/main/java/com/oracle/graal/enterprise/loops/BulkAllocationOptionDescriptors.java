/*
 * Resolves the two boolean debug options held in TargetContext.BulkAllocationOptions to their
 * descriptors, either by name through get or in a fixed order through iterator. The iterator keeps
 * only a position and asks get for each entry, so both must list the same names.
 */
package com.oracle.graal.enterprise.loops;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

public class BulkAllocationOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // Names match exactly and case-sensitively. A null name throws NullPointerException from
        // the string switch.
        switch (value) {
            case "OptBulkAllocation" : return OptionDescriptor.create("OptBulkAllocation", OptionType.Debug,
                Boolean.class, "", TargetContext.BulkAllocationOptions.class, "OptBulkAllocation",
                TargetContext.BulkAllocationOptions.OptBulkAllocation, false, "");
            case "ProfileOptBulkAllocation" : return OptionDescriptor.create("ProfileOptBulkAllocation",
                OptionType.Debug, Boolean.class, "", TargetContext.BulkAllocationOptions.class,
                "ProfileOptBulkAllocation", TargetContext.BulkAllocationOptions.ProfileOptBulkAllocation, false, "");
        }
        // Any name other than the two cases gives null rather than an exception.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int index = 0;
            @Override
            public boolean hasNext() {
                // 2 is the number of cases in next. Changing one without the other either skips a
                // descriptor or makes next reach the throw while hasNext still reports true.
                return index < 2;
            }

            @Override
            public OptionDescriptor next() {
                switch(index++) {
                    case 0 : return BulkAllocationOptionDescriptors.this.get("OptBulkAllocation");
                    case 1 : return BulkAllocationOptionDescriptors.this.get("ProfileOptBulkAllocation");
                }
                throw new NoSuchElementException();
            }
        };
    }
}
