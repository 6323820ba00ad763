/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.amd64.vector;

public class AMD64VectorShuffle {
    public static class ConstShuffleBytesOp {
    }
    public static class Extract128Op {
    }
    public static class Extract256Op {
    }
    public static class ExtractByteOp {
    }
    public static class ExtractIntOp {
    }
    public static class ExtractLongOp {
    }
    public static class ExtractShortOp {
    }
    public static class Insert128Op {
    }
    public static class IntToVectorOp {
    }
    public static class LongToVectorOp {
    }
    public static class ShuffleFloatOp {
    }
    public static class ShuffleWordOp {
    }
}
