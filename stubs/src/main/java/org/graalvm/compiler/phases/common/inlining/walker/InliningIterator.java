/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common.inlining.walker;

public class InliningIterator {
}
