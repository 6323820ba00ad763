/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

/** An allocation that escape analysis may remove. */
public interface VirtualizableAllocation {
}
