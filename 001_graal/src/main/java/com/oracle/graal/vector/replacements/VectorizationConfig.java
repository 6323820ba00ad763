/*
 * Declares five vectorization option keys with their defaults: two boolean switches that are on,
 * and three integer unroll limits. They sit in a class that cannot be instantiated. A value is
 * read through an OptionValues.
 */
package com.oracle.graal.vector.replacements;

import org.graalvm.compiler.options.OptionKey;

/**
 * Configuration of vectorization: the switch the tiers read and the limits named in
 * VectorOptionDescriptors.
 */
public final class VectorizationConfig {
    private VectorizationConfig() {
    }

    public static class VectorizationOptions {
        // @formatter:off
        public static final OptionKey<Integer> MaxVectorAlignmentUnroll = new OptionKey<>(8);
        /**
         * The default VectorUnroll of 2 lies below this default limit of 4, and
         * MaxVectorAlignmentUnroll defaults to 8.
         */
        public static final OptionKey<Integer> MaxVectorUnroll = new OptionKey<>(4);
        public static final OptionKey<Boolean> VectorIntrinsics = new OptionKey<>(true);
        public static final OptionKey<Integer> VectorUnroll = new OptionKey<>(2);
        public static final OptionKey<Boolean> Vectorization = new OptionKey<>(true);
        // @formatter:on
    }
}
