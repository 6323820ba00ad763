/*
 * Describes the single option MaxMispredictionCostIncreaseFactor, declared in
 * IfToSelectPhase.Options, to the options registry. get builds a descriptor for that exact name
 * and returns null for any other name, and the iterator yields exactly that one descriptor.
 */
package com.oracle.graal.enterprise.phases;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Checkstyle: stop

// @formatter:off
@SuppressWarnings("all")
public class ConditionalOptions implements org.graalvm.compiler.options.OptionDescriptors {
  @Override
  public org.graalvm.compiler.options.OptionDescriptor get(String value) {
    // Names match exactly and case-sensitively, and a fresh descriptor is built on each call.
    switch (value) {
      case "MaxMispredictionCostIncreaseFactor": return org.graalvm.compiler.options.OptionDescriptor.create(
          "MaxMispredictionCostIncreaseFactor",
          org.graalvm.compiler.options.OptionType.Expert,
          Double.class,
          "Abstract measure of the cost of branch misprediction. Higher values make generation of conditional moves more likely.",
          IfToSelectPhase.Options.class,
          "MaxMispredictionCostIncreaseFactor",
          IfToSelectPhase.Options.MaxMispredictionCostIncreaseFactor,
          false,
          "");
    }
    return null;
  }

  @Override
  public Iterator<org.graalvm.compiler.options.OptionDescriptor> iterator() {
    return new Iterator<org.graalvm.compiler.options.OptionDescriptor>() {
        int index = 0;

        @Override
        public boolean hasNext() {
          // The bound 1 must equal the number of cases in next, or iteration would skip
          // descriptors or throw early.
          return index < 1;
        }

        @Override
        public org.graalvm.compiler.options.OptionDescriptor next() {
          switch (index++) {
            case 0: return ConditionalOptions.this.get("MaxMispredictionCostIncreaseFactor");
          }
          // Reached once index has passed 0, that is whenever hasNext already returned false.
          throw new NoSuchElementException();
        }
      };
  }
}
// @formatter:on
