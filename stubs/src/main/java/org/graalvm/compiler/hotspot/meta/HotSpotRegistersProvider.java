/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.meta;

import jdk.vm.ci.code.Register;

/** The registers the VM reserves for compiled code. */
public class HotSpotRegistersProvider {
    /**
     * The host's registers also give the thread and stack pointer registers; this one holds only
     * the heap base.
     */
    private final Register heapBaseRegister;

    public HotSpotRegistersProvider(Register heapBaseRegister) {
        this.heapBaseRegister = heapBaseRegister;
    }

    /** The register that holds the base of the heap for compressed references. */
    public Register getHeapBaseRegister() {
        return heapBaseRegister;
    }
}
