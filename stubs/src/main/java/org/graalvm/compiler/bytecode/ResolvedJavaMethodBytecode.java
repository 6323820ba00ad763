/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.bytecode;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** The bytecode of a resolved method, as the VM holds it. */
public class ResolvedJavaMethodBytecode {
    private final ResolvedJavaMethod method;

    public ResolvedJavaMethodBytecode(ResolvedJavaMethod method) {
        this.method = method;
    }

    public byte[] getCode() {
        return method.getCode();
    }
}
