/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.options;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.collections.UnmodifiableMapCursor;

/** The values set for options; an option not set here has its key's default value. */
public class OptionValues {
    private final EconomicMap<OptionKey<?>, Object> values;

    public OptionValues(UnmodifiableEconomicMap<OptionKey<?>, Object> values) {
        this.values = newOptionMap();
        UnmodifiableMapCursor<OptionKey<?>, Object> c = values.getEntries();
        while (c.advance()) {
            this.values.put(c.getKey(), c.getValue());
        }
    }

    public OptionValues(OptionValues initialValues, OptionKey<?> key, Object value) {
        this(initialValues.values);
        this.values.put(key, value);
    }

    public static EconomicMap<OptionKey<?>, Object> newOptionMap() {
        return EconomicMap.create(Equivalence.IDENTITY);
    }

    public Object get(OptionKey<?> key) {
        return values.containsKey(key) ? values.get(key) : key.getDefaultValue();
    }
}
