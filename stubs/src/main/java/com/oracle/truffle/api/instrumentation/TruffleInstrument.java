/* Stand-in of the host compiler API, written from its callers in this project. */
package com.oracle.truffle.api.instrumentation;

import java.io.OutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionValues;

/**
 * An instrument the host creates through its {@link Provider}; it declares its options and is
 * started by {@link #onCreate(Env)} with the values set for them.
 */
public abstract class TruffleInstrument {

    protected TruffleInstrument() {
    }

    protected abstract void onCreate(Env env);

    /** The options of this instrument, named with its id as prefix. */
    protected OptionDescriptors getOptionDescriptors() {
        return new OptionDescriptors() {
            @Override
            public OptionDescriptor get(String value) {
                return null;
            }

            @Override
            public Iterator<OptionDescriptor> iterator() {
                return Collections.emptyIterator();
            }
        };
    }

    /** What the host hands an instrument: the values of its options and the output streams. */
    public static final class Env {
        private final OptionValues options;
        private final OutputStream out;
        private final OutputStream err;

        /**
         * Public here, so any caller can build an Env from option values and two streams;
         * Truffle's Env has no public constructor and is only made by the host.
         */
        public Env(OptionValues options, OutputStream out, OutputStream err) {
            this.options = options;
            this.out = out;
            this.err = err;
        }

        public OptionValues getOptions() {
            return options;
        }

        public OutputStream out() {
            return out;
        }

        public OutputStream err() {
            return err;
        }
    }

    /** Registers an instrument under its id; it is read from the provider class at run time. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Registration {
        String id();

        String name();

        String version();
    }

    /** Creates an instrument; the host finds providers through ServiceLoader. */
    public interface Provider {
        String getInstrumentClassName();

        TruffleInstrument create();

        Collection<String> getServicesClassNames();
    }
}
