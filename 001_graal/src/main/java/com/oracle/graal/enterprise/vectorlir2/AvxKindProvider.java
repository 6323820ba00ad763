/*
 * Builds a vector LIR kind for AMD64 by looking up the AVX kind for the element's platform kind
 * and lane count, then repeating the element kind with it; that platform kind must be an AMD64Kind
 * for the cast to succeed.
 */
package com.oracle.graal.enterprise.vectorlir2;

import com.oracle.graal.enterprise.vectorplugins.VectorLirKindSource;

import jdk.vm.ci.amd64.AMD64Kind;

import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.core.common.LIRKind;

public interface AvxKindProvider extends VectorLirKindSource {
    @Override
    default LIRKind createVectorKind(int lanes, LIRKind elementKind) {
        return elementKind.repeat(AVXKind.getAVXKind((AMD64Kind) elementKind.getPlatformKind(), lanes));
    }
}
