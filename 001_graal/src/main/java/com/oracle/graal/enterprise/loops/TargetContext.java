/*
 * Gives lowering code access to the target machine, and keeps the option keys that switch bulk
 * allocation and its profiling.
 */
package com.oracle.graal.enterprise.loops;

import org.graalvm.compiler.options.OptionKey;

import jdk.vm.ci.code.TargetDescription;

/**
 * Gives the target machine to lowering code that depends on its features, and holds the bulk
 * allocation switches named in BulkAllocationOptionDescriptors.
 */
public interface TargetContext {

    TargetDescription getTarget();

    class BulkAllocationOptions {
        /**
         * On by default; its profiling variant is off by default.
         */
        public static final OptionKey<Boolean> OptBulkAllocation = new OptionKey<>(true);
        public static final OptionKey<Boolean> ProfileOptBulkAllocation = new OptionKey<>(false);
    }
}
