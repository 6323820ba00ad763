/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.aarch64;

public class AArch64HotSpotMoveFactory {
}
