/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.aarch64;

public class AArch64AcrossVectorOp {
}
