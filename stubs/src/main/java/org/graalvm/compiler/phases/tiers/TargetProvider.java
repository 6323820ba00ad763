/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.tiers;

import jdk.vm.ci.code.TargetDescription;

public interface TargetProvider {
    TargetDescription getTarget();
}
