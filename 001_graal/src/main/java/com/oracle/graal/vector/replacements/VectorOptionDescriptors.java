/*
 * Describes the five debug options declared in VectorizationOptions, giving each its value type,
 * help text, declaring class, field name and option key. get maps an exact option name to a
 * freshly created descriptor and returns null for any other name. The iterator walks the same five
 * names in a fixed order by calling get.
 */
package com.oracle.graal.vector.replacements;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

import com.oracle.graal.vector.replacements.VectorizationConfig.VectorizationOptions;

public class VectorOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // Matching is exact and case-sensitive, so for example "vectorization" falls through to
        // the default case.
        switch (value) {
            case "MaxVectorAlignmentUnroll": return OptionDescriptor.create("MaxVectorAlignmentUnroll", OptionType.Debug, Integer.class, "Maximum number of unrolled alignment instructions", VectorizationOptions.class, "MaxVectorAlignmentUnroll", VectorizationOptions.MaxVectorAlignmentUnroll, false, "");
            case "MaxVectorUnroll": return OptionDescriptor.create("MaxVectorUnroll", OptionType.Debug, Integer.class, "Maximum length of linear-code vector operations", VectorizationOptions.class, "MaxVectorUnroll", VectorizationOptions.MaxVectorUnroll, false, "");
            case "VectorIntrinsics": return OptionDescriptor.create("VectorIntrinsics", OptionType.Debug, Boolean.class, "Enable vectorized array copy intrinsics", VectorizationOptions.class, "VectorIntrinsics", VectorizationOptions.VectorIntrinsics, false, "");
            case "VectorUnroll": return OptionDescriptor.create("VectorUnroll", OptionType.Debug, Integer.class, "Unroll vectorized loops", VectorizationOptions.class, "VectorUnroll", VectorizationOptions.VectorUnroll, false, "");
            case "Vectorization": return OptionDescriptor.create("Vectorization", OptionType.Debug, Boolean.class, "Enable vectorization.", VectorizationOptions.class, "Vectorization", VectorizationOptions.Vectorization, false, "");
            // Unknown names yield null rather than an exception, so callers must check the result.
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Each call returns a new iterator with its own index starting at zero.
        return new Iterator<OptionDescriptor>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                // The bound of 5 has to stay in step with the cases in nextDescriptor and the
                // names handled by get.
                return index < 5;
            }

            @Override
            public OptionDescriptor next() {
                return nextDescriptor();
            }

            public OptionDescriptor nextDescriptor() {
                // Post-increment returns the descriptor for the current index and then advances
                // it; for example index 0 yields MaxVectorAlignmentUnroll and leaves index at 1.
                // After five calls hasNext is false, and a sixth call throws
                // NoSuchElementException.
                switch(index++) {
                    case 0: return VectorOptionDescriptors.this.get("MaxVectorAlignmentUnroll");
                    case 1: return VectorOptionDescriptors.this.get("MaxVectorUnroll");
                    case 2: return VectorOptionDescriptors.this.get("VectorIntrinsics");
                    case 3: return VectorOptionDescriptors.this.get("VectorUnroll");
                    case 4: return VectorOptionDescriptors.this.get("Vectorization");
                    default: throw new  NoSuchElementException();
                }
            }
        };
    }
}
