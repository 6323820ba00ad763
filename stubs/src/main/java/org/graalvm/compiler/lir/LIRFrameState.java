/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir;

/** The debug information of an instruction that may deoptimize; the stand-in keeps none. */
public class LIRFrameState {
}
