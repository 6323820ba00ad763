/*
 * Makes the single VectorizeAllocation option of AllocationVectorizationPhase.AllocationOptions
 * known to the options framework. Lookup by name builds its descriptor, and the iterator yields
 * that same descriptor by calling the lookup, so both paths always agree.
 */
package com.oracle.graal.enterprise.phases;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Checkstyle: stop

// @formatter:off
@SuppressWarnings("all")
public class AllocationOptionDescriptors implements org.graalvm.compiler.options.OptionDescriptors {
  /**
   * Only VectorizeAllocation is known; any other name returns null.
   */
  @Override
  public org.graalvm.compiler.options.OptionDescriptor get(String value) {
    switch (value) {
      // A new descriptor is built on every call, tying the name to the
      // AllocationOptions.VectorizeAllocation key as a Boolean debug option.
      case "VectorizeAllocation": return org.graalvm.compiler.options.OptionDescriptor.create(
          "VectorizeAllocation",
          org.graalvm.compiler.options.OptionType.Debug,
          Boolean.class,
          "Vectorize the filling of newly allocated arrays.",
          AllocationVectorizationPhase.AllocationOptions.class,
          "VectorizeAllocation",
          AllocationVectorizationPhase.AllocationOptions.VectorizeAllocation,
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
          // The bound 1 must equal the number of cases in next.
          return index < 1;
        }

        @Override
        public org.graalvm.compiler.options.OptionDescriptor next() {
          // The post-increment moves index past 0 on the first call, so a second call reaches the
          // exception.
          switch (index++) {
            case 0: return AllocationOptionDescriptors.this.get("VectorizeAllocation");
          }
          throw new NoSuchElementException();
        }
      };
  }
}
// @formatter:on
