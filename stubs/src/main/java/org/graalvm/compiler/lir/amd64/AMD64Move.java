/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.amd64;

public class AMD64Move {
}
