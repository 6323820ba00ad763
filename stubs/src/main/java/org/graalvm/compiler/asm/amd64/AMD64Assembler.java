/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.amd64;

public class AMD64Assembler {
    public static class VexFloatCompareOp {
    }
    public static class VexMROp {
    }
    public static class VexMoveOp {
    }
    public static class VexRMIOp {
    }
    public static class VexRMOp {
    }
    public static class VexRVMIOp {
    }
    public static class VexRVMOp {
    }
    public static class VexRVMROp {
    }
}
