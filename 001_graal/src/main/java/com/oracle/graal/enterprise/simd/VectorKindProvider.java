/*
 * Provides a default createVectorKind that keeps the given LIRKind but repeats its scalar AArch64
 * kind as an ASIMD kind with the requested element count.
 */
package com.oracle.graal.enterprise.simd;

import com.oracle.graal.enterprise.vectorplugins.VectorLirKindSource;

import jdk.vm.ci.aarch64.AArch64Kind;

import org.graalvm.compiler.asm.aarch64.ASIMDKind;
import org.graalvm.compiler.core.common.LIRKind;

public interface VectorKindProvider extends VectorLirKindSource {
    @Override
    default LIRKind createVectorKind(int elements, LIRKind result) {
        return result.repeat(ASIMDKind.getASIMDKind((AArch64Kind) result.getPlatformKind(), elements));
    }
}
