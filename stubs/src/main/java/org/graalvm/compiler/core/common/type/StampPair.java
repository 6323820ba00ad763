/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.type;

/** A stamp with the more trusted stamp that a check may give it. */
public final class StampPair {
    private final Stamp trustedStamp;
    private final Stamp uncheckedStamp;

    private StampPair(Stamp trustedStamp, Stamp uncheckedStamp) {
        this.trustedStamp = trustedStamp;
        this.uncheckedStamp = uncheckedStamp;
    }

    public static StampPair createSingle(Stamp stamp) {
        return new StampPair(stamp, null);
    }

    public Stamp getTrustedStamp() {
        return trustedStamp;
    }

    public Stamp getStamp() {
        return trustedStamp;
    }

    @Override
    public String toString() {
        return uncheckedStamp == null ? trustedStamp.toString() : trustedStamp + " (unchecked=" + uncheckedStamp + ")";
    }
}
