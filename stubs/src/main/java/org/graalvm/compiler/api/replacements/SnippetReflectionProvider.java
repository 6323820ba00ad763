/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.api.replacements;

import jdk.vm.ci.meta.JavaConstant;

/** Turns constants of the compiled program into objects of the compiler. */
public interface SnippetReflectionProvider {
    /** The object of the constant if it is an instance of the type, else null. */
    <T> T asObject(Class<T> type, JavaConstant constant);
}
