/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.debug;

public class GraalError extends Error {
    private static final long serialVersionUID = 1L;

    public GraalError(String msg, Object... args) {
        super(args.length == 0 ? msg : String.format(msg, args));
    }

    public GraalError(Throwable cause) {
        super(cause);
    }

    public static RuntimeException shouldNotReachHere() {
        throw new GraalError("should not reach here");
    }

    public static RuntimeException shouldNotReachHere(String msg) {
        throw new GraalError("should not reach here: " + msg);
    }

    public static RuntimeException unimplemented() {
        throw new GraalError("unimplemented");
    }

    public static RuntimeException unimplemented(String msg) {
        throw new GraalError("unimplemented: " + msg);
    }

    public static void guarantee(boolean condition, String msg, Object... args) {
        if (!condition) {
            throw new GraalError("failed guarantee: " + msg, args);
        }
    }
}
