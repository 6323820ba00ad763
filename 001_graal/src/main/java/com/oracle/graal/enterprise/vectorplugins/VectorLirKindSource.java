/*
 * Extends LIRKindTool with a way to make a vector LIR kind from a lane count and element kind.
 */
package com.oracle.graal.enterprise.vectorplugins;

import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.spi.LIRKindTool;

public interface VectorLirKindSource extends LIRKindTool {

    LIRKind createVectorKind(int lanes, LIRKind kind);
}
