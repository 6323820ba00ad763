/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.nodes.type;

import org.graalvm.compiler.core.common.CompressEncoding;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.spi.LIRKindTool;
import org.graalvm.compiler.core.common.type.AbstractObjectStamp;
import org.graalvm.compiler.core.common.type.ObjectStamp;
import org.graalvm.compiler.core.common.type.Stamp;

import jdk.vm.ci.meta.ResolvedJavaType;

/** The stamp of a compressed object reference, as it is held in memory. */
public class HotSpotNarrowOopStamp extends AbstractObjectStamp {
    private final CompressEncoding encoding;

    protected HotSpotNarrowOopStamp(ResolvedJavaType type, boolean exactType, boolean nonNull, boolean alwaysNull, boolean alwaysArray, CompressEncoding encoding) {
        super(type, exactType, nonNull, alwaysNull, alwaysArray);
        this.encoding = encoding;
    }

    /** The compressed form of an object stamp. */
    public static Stamp compressed(AbstractObjectStamp stamp, CompressEncoding encoding) {
        return new HotSpotNarrowOopStamp(stamp.type(), stamp.isExactType(), stamp.nonNull(), stamp.alwaysNull(), stamp.isAlwaysArray(), encoding);
    }

    /** The object stamp of the reference once it is uncompressed. */
    public ObjectStamp uncompressed() {
        return new ObjectStamp(type(), isExactType(), nonNull(), alwaysNull(), isAlwaysArray());
    }

    @Override
    protected AbstractObjectStamp copyWith(ResolvedJavaType newType, boolean newExactType, boolean newNonNull, boolean newAlwaysNull, boolean newAlwaysArray) {
        return new HotSpotNarrowOopStamp(newType, newExactType, newNonNull, newAlwaysNull, newAlwaysArray, encoding);
    }

    @Override
    public Stamp unrestricted() {
        return new HotSpotNarrowOopStamp(null, false, false, false, false, encoding);
    }

    @Override
    public LIRKind getLIRKind(LIRKindTool tool) {
        return tool.getNarrowOopKind();
    }
}
