/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.spi;

/** Knows the foreign calls a target offers. */
public interface ForeignCallsProvider {
}
