/* Stand-in of the host compiler API, written from its callers in this project. */
package com.oracle.truffle.api.instrumentation;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionValues;

/**
 * The host's part for an instrument: finds its provider through ServiceLoader by the id of its
 * {@link TruffleInstrument.Registration}, creates the instrument, sets its options by name and calls
 * {@code onCreate}. Arguments are {@code name=value} (a bare {@code name} means {@code true}); the id
 * is the first name up to any '.'. The instrument's own threads keep the VM running while it serves.
 */
public final class InstrumentLauncher {
    private InstrumentLauncher() {
    }

    public static void main(String[] args) {
        Map<String, String> options = new LinkedHashMap<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            options.put(equals < 0 ? arg : arg.substring(0, equals), equals < 0 ? "true" : arg.substring(equals + 1));
        }
        if (options.isEmpty()) {
            System.err.println("Usage: InstrumentLauncher <id>[=value] [<id>.<option>=value ...]");
            System.exit(1);
        }
        String first = options.keySet().iterator().next();
        int dot = first.indexOf('.');
        try {
            start(dot < 0 ? first : first.substring(0, dot), options, System.out, System.err);
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Creates the instrument registered under {@code id} and starts it with the given options. */
    public static TruffleInstrument start(String id, Map<String, String> options, OutputStream out, OutputStream err) {
        for (TruffleInstrument.Provider provider : ServiceLoader.load(TruffleInstrument.Provider.class, InstrumentLauncher.class.getClassLoader())) {
            TruffleInstrument.Registration registration = provider.getClass().getAnnotation(TruffleInstrument.Registration.class);
            if (registration == null || !registration.id().equals(id)) {
                continue;
            }
            TruffleInstrument instrument = provider.create();
            EconomicMap<OptionKey<?>, Object> values = OptionValues.newOptionMap();
            for (Map.Entry<String, String> e : options.entrySet()) {
                OptionDescriptor descriptor = instrument.getOptionDescriptors().get(e.getKey());
                if (descriptor == null) {
                    throw new IllegalArgumentException("Could not find option " + e.getKey());
                }
                values.put(descriptor.getOptionKey(), descriptor.getOptionKey().parse(e.getValue()));
            }
            instrument.onCreate(new TruffleInstrument.Env(new OptionValues(values), out, err));
            return instrument;
        }
        throw new IllegalArgumentException("Could not find an instrument with id " + id);
    }
}
