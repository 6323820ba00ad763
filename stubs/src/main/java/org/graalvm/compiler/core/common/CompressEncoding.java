/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common;

/** How compressed references are widened: shifted left, then added to the base. */
public class CompressEncoding {
    private final long base;
    private final int shift;

    public CompressEncoding(long base, int shift) {
        this.base = base;
        this.shift = shift;
    }

    public boolean hasBase() {
        return base != 0;
    }

    public boolean hasShift() {
        return shift != 0;
    }
}
