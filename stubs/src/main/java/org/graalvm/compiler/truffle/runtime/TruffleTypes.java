/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.truffle.runtime;

/** Classes the host's language runtime hands the compiler to know about; found through ServiceLoader. */
public interface TruffleTypes {
    Class<?>[] getTypes();
}
