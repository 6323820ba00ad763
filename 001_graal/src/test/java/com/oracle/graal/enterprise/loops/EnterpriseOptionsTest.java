/*
 * Walks every option table the options loader finds and checks that each option can be looked up
 * by its name and set from text to a value of its declared type. otherValue picks a value that
 * differs from the default as text and as the expected parsed result. parseOptions then parses
 * that text from a one-entry map, and reading the key back must give the parsed value. The final
 * count guards against a loader that finds almost no tables.
 */
package com.oracle.graal.enterprise.loops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.options.OptionsParser;
import org.junit.jupiter.api.Test;

/**
 * The option tables found through ServiceLoader: each option is found and set by name with a value
 * of its type.
 */
class EnterpriseOptionsTest {

    /** A value of the option's type other than its default, as text and as the parsed value. */
    private static Object[] otherValue(OptionDescriptor descriptor) {
        Object value = descriptor.getOptionKey().getDefaultValue();
        Class<?> type = descriptor.getOptionValueType();
        if (type == Boolean.class) {
            // A Boolean is flipped, so true becomes "false".
            return new Object[]{String.valueOf(!(Boolean) value), !(Boolean) value};
        } else if (type == Integer.class) {
            // An Integer is raised by 1; a default of Integer.MAX_VALUE wraps to MIN_VALUE, which
            // still differs and still parses.
            return new Object[]{String.valueOf((Integer) value + 1), (Integer) value + 1};
        } else if (type == Double.class) {
            return new Object[]{String.valueOf((Double) value + 0.5), (Double) value + 0.5};
        } else if (type.isEnum()) {
            Object[] constants = type.getEnumConstants();
            // Enums take the next constant and wrap around; for example, ordinal 2 of 3 constants
            // gives ordinal 0.
            Object other = constants[(((Enum<?>) value).ordinal() + 1) % constants.length];
            return new Object[]{((Enum<?>) other).name(), other};
        } else {
            // Any other value type must be String, and a failure names the option.
            assertEquals(String.class, type, descriptor.getName());
            return new Object[]{"other", "other"};
        }
    }

    @Test
    void everyRegisteredOptionIsSetByName() {
        int count = 0;
        for (OptionDescriptors table : OptionsParser.getOptionsLoader()) {
            for (OptionDescriptor descriptor : table) {
                OptionKey<?> key = descriptor.getOptionKey();
                // Lookup by name must return this very key, so option names are unique across all
                // tables.
                assertSame(key, OptionsParser.lookup(descriptor.getName()).getOptionKey(), descriptor.getName());
                // A default must be null or an instance of the declared value type.
                assertTrue(key.getDefaultValue() == null || descriptor.getOptionValueType().isInstance(key.getDefaultValue()), descriptor.getName());
                Object[] other = otherValue(descriptor);
                OptionValues values = OptionsParser.parseOptions(Map.of(descriptor.getName(), (String) other[0]));
                assertEquals(other[1], key.getValue(values), descriptor.getName());
                count++;
            }
        }
        // The message reports the number of options found if there are too few.
        assertTrue(count > 50, "registered options: " + count);
    }
}
