/*
 * Describes the two Boolean debug options of the string-concatenation phase by name. get builds a
 * fresh descriptor on each call, and the iterator walks the same two names in a fixed order. The
 * option keys themselves are held by the nested StringConcatOptions class of
 * StringBuilderOptimizationPhase.
 */
package com.oracle.graal.enterprise.stringopt;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

/**
 * Lists the debug options of the string concatenation optimization.
 */
public class StringConcatOptions implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // Both options are debug Booleans defaulting to false; any other name falls through and
        // yields null.
        switch (value) {
            case "OptStringConcatDump":
                return OptionDescriptor.create("OptStringConcatDump", OptionType.Debug, Boolean.class, "Dump graphs to help debug operation", StringBuilderOptimizationPhase.StringConcatOptions.class, "OptStringConcatDump", StringBuilderOptimizationPhase.StringConcatOptions.OptStringConcatDump, false, "");
            case "OptStringConcatDumpUnhandled":
                return OptionDescriptor.create("OptStringConcatDumpUnhandled", OptionType.Debug, Boolean.class, "Dump graphs to help debug operation", StringBuilderOptimizationPhase.StringConcatOptions.class, "OptStringConcatDumpUnhandled",
                                StringBuilderOptimizationPhase.StringConcatOptions.OptStringConcatDumpUnhandled, false, "");
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {

            // Index 0 and 1 map to the two options; hasNext turns false at 2, and a further next
            // throws NoSuchElementException.
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < 2;
            }

            @Override
            public OptionDescriptor next() {
                switch (index++) {
                    case 0:
                        return StringConcatOptions.this.get("OptStringConcatDump");
                    case 1:
                        return StringConcatOptions.this.get("OptStringConcatDumpUnhandled");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
