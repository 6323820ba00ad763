/*
 * Gives AArch64 LIR kind selection the vector kind support declared by VectorKindProvider.
 */
package com.oracle.graal.enterprise.aarch643;

import com.oracle.graal.enterprise.simd.VectorKindProvider;

import org.graalvm.compiler.core.aarch64.AArch64LIRKindTool;

public class AArch64KindTool extends AArch64LIRKindTool implements VectorKindProvider {}
