/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.options;

import java.util.Map;
import java.util.ServiceLoader;

import org.graalvm.collections.EconomicMap;

/** Sets options by name, finding their descriptors through ServiceLoader as the host does. */
public final class OptionsParser {
    private OptionsParser() {
    }

    public static Iterable<OptionDescriptors> getOptionsLoader() {
        return ServiceLoader.load(OptionDescriptors.class, OptionsParser.class.getClassLoader());
    }

    public static OptionDescriptor lookup(String name) {
        for (OptionDescriptors table : getOptionsLoader()) {
            OptionDescriptor descriptor = table.get(name);
            if (descriptor != null) {
                return descriptor;
            }
        }
        return null;
    }

    /** Parses {@code name -> value text} pairs; an unknown name or a badly typed value is refused. */
    public static OptionValues parseOptions(Map<String, String> settings) {
        EconomicMap<OptionKey<?>, Object> values = OptionValues.newOptionMap();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            OptionDescriptor descriptor = lookup(e.getKey());
            if (descriptor == null) {
                // Only the unknown name is reported, whereas the host also lists similarly spelled
                // options in its message.
                throw new IllegalArgumentException("Could not find option " + e.getKey());
            }
            try {
                values.put(descriptor.getOptionKey(), descriptor.getOptionKey().parse(e.getValue()));
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("Invalid value '" + e.getValue() + "' for option " + e.getKey() + ": " + ex.getMessage());
            }
        }
        return new OptionValues(values);
    }
}
