/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot;

import org.graalvm.compiler.core.Instrumentation;

import jdk.vm.ci.code.TargetDescription;

/** The compiler's runtime in the VM: the VM's values, the target compiled for and its instrumentation. */
public class HotSpotGraalRuntimeProvider {
    private final GraalHotSpotVMConfig config;
    private final TargetDescription target;
    private Instrumentation instrumentation;

    public HotSpotGraalRuntimeProvider(GraalHotSpotVMConfig config, TargetDescription target) {
        this.config = config;
        this.target = target;
    }

    public GraalHotSpotVMConfig getVMConfig() {
        return config;
    }

    public TargetDescription getTarget() {
        return target;
    }

    /** The instrumentation the backend factory created for this runtime, or null. */
    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    void setInstrumentation(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }
}
