/*
 * Describes the six debug options held by SimdVectorizationPhase.VectorizationOptions so the
 * option system can find them by name or list them. get builds a descriptor for a known name
 * through OptionDescriptor.create on every call, with nothing cached. The iterator walks indexes 0
 * to 5 and asks get for each name in turn. The bound in hasNext, the cases in nextOption and the
 * names in get have to agree, so adding an option means updating all three.
 */
package com.oracle.graal.enterprise.cse;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

public class VectorizationOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // Names are matched exactly, case included; an unknown name falls through to the null
        // return.
        switch (value) {
            case "SIMDVectorizationDirectLoadStore": {
                return OptionDescriptor.create(
                        "SIMDVectorizationDirectLoadStore",
                        OptionType.Debug,
                        Boolean.class,
                        "Allow SIMDVectorization to vectorize load to store opportunities when there are no matching SIMD operations between lad and store",
                        SimdVectorizationPhase.VectorizationOptions.class,
                        "SIMDVectorizationDirectLoadStore",
                        SimdVectorizationPhase.VectorizationOptions.SIMDVectorizationDirectLoadStore,
                        false, "");
            }
            case "SIMDVectorizationSingletons": {
                return OptionDescriptor.create(
                        "SIMDVectorizationSingletons",
                        OptionType.Debug,
                        Boolean.class,
                        "Enable matching of singleton groups to increase corner-case matching",
                        SimdVectorizationPhase.VectorizationOptions.class,
                        "SIMDVectorizationSingletons",
                        SimdVectorizationPhase.VectorizationOptions.SIMDVectorizationSingletons,
                        false, "");
            }
            case "SIMDVectorizationVolatileLoads": {
                return OptionDescriptor.create(
                        "SIMDVectorizationVolatileLoads",
                        OptionType.Debug,
                        Boolean.class,
                        "Allow load grouping to include grouping of volatile loads",
                        SimdVectorizationPhase.VectorizationOptions.class,
                        "SIMDVectorizationVolatileLoads",
                        SimdVectorizationPhase.VectorizationOptions.SIMDVectorizationVolatileLoads,
                        false, "");
            }
            case "SIMDVectorizationVolatileWrites": {
                return OptionDescriptor.create(
                        "SIMDVectorizationVolatileWrites",
                        OptionType.Debug,
                        Boolean.class,
                        "Allow store grouping to include grouping of volatile writes",
                        SimdVectorizationPhase.VectorizationOptions.class,
                        "SIMDVectorizationVolatileWrites",
                        SimdVectorizationPhase.VectorizationOptions.SIMDVectorizationVolatileWrites,
                        false, "");
            }
            // The only option whose values are Integer; the other five are Boolean.
            case "SIMDVectorizationWindowSize": {
                return OptionDescriptor.create(
                        "SIMDVectorizationWindowSize",
                        OptionType.Debug,
                        Integer.class,
                        "Set the number of dominating and dominated blocks scanned per block",
                        SimdVectorizationPhase.VectorizationOptions.class,
                        "SIMDVectorizationWindowSize",
                        SimdVectorizationPhase.VectorizationOptions.SIMDVectorizationWindowSize,
                        false, "");
            }
            case "VectorizeSIMD": {
                return OptionDescriptor.create(
                        "VectorizeSIMD",
                        OptionType.Debug,
                        Boolean.class,
                        "Enable detection of SIMD patterns",
                        SimdVectorizationPhase.VectorizationOptions.class,
                        "VectorizeSIMD",
                        SimdVectorizationPhase.VectorizationOptions.VectorizeSIMD,
                        false, "");
            }
        }
        // Null tells the caller that this set does not declare the option.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Position of the next option; nextOption advances it before the switch, even on the
            // call that throws.
            int index = 0;

            @Override
            public boolean hasNext() {
                // Six matches the number of cases in nextOption.
                return index < 6;
            }

            // Maps each index to a name in the same order as the cases of get, then delegates to
            // get, so iteration and lookup build their descriptors the same way.
            public OptionDescriptor nextOption() {
                switch (index++) {
                    case 0: {
                        return get("SIMDVectorizationDirectLoadStore");
                    }
                    case 1: {
                        return get("SIMDVectorizationSingletons");
                    }
                    case 2: {
                        return get("SIMDVectorizationVolatileLoads");
                    }
                    case 3: {
                        return get("SIMDVectorizationVolatileWrites");
                    }
                    case 4: {
                        return get("SIMDVectorizationWindowSize");
                    }
                    case 5: {
                        return get("VectorizeSIMD");
                    }
                }
                // Reached once all six options have been handed out, as the Iterator contract
                // requires.
                throw new NoSuchElementException();
            }

            @Override
            public OptionDescriptor next() {
                return nextOption();
            }
        };
    }
}
