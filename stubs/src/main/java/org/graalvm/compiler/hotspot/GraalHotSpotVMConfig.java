/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot;

import org.graalvm.compiler.core.common.CompressEncoding;

import jdk.vm.ci.hotspot.HotSpotVMConfigAccess;
import jdk.vm.ci.hotspot.HotSpotVMConfigStore;

/** The values of the running VM that the compiler reads. */
public class GraalHotSpotVMConfig {
    /** The alignment of objects in the heap, in bytes. */
    public final int objectAlignment;
    /** The largest vector the VM lets compiled code use, in bytes. */
    public final int maxVectorSize;
    /** The VM collects with the serial or the parallel collector, whose write barriers mark cards. */
    public final boolean useCardTableBarriers;
    private final CompressEncoding oopEncoding;

    public GraalHotSpotVMConfig(HotSpotVMConfigStore store) {
        HotSpotVMConfigAccess access = new HotSpotVMConfigAccess(store);
        objectAlignment = access.getFlag("ObjectAlignmentInBytes", Integer.class);
        maxVectorSize = access.getFlag("MaxVectorSize", Integer.class);
        useCardTableBarriers = access.getFlag("UseSerialGC", Boolean.class) || access.getFlag("UseParallelGC", Boolean.class);
        oopEncoding = new CompressEncoding(access.getFieldValue("CompilerToVM::Data::Universe_narrow_oop_base", Long.class, "address"),
                        access.getFieldValue("CompilerToVM::Data::Universe_narrow_oop_shift", Integer.class, "int"));
    }

    /** How the VM compresses object references. */
    public CompressEncoding getOopEncoding() {
        return oopEncoding;
    }
}
