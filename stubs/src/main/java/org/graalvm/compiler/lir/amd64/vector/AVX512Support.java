/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.amd64.vector;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;

/** An AVX-512 instruction that may run under an opmask register. */
public interface AVX512Support {
    /** The opmask operand, or an illegal value for none. */
    AllocatableValue getOpmask();

    /** The opmask register; k0 encodes "no mask". */
    default Register getOpmaskRegister() {
        AllocatableValue opmask = getOpmask();
        return opmask == null || ValueUtil.isIllegal(opmask) ? AMD64.k0 : ValueUtil.asRegister(opmask);
    }
}
