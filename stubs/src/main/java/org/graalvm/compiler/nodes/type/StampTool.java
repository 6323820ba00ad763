/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.type;

import org.graalvm.compiler.core.common.type.AbstractObjectStamp;
import org.graalvm.compiler.core.common.type.AbstractPointerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

/** Questions about stamps. */
public final class StampTool {
    private StampTool() {
    }

    /** True if the value is a pointer known not to be null. */
    public static boolean isPointerNonNull(ValueNode node) {
        // Unlike the host, this stub does not check whether the stamp is empty before using it.
        return isPointerNonNull(node.stamp(NodeView.DEFAULT));
    }

    public static boolean isPointerNonNull(Stamp stamp) {
        return stamp instanceof AbstractPointerStamp && ((AbstractPointerStamp) stamp).nonNull();
    }

    /** True if the value is a pointer known to be null. */
    public static boolean isPointerAlwaysNull(ValueNode node) {
        Stamp stamp = node.stamp(NodeView.DEFAULT);
        return stamp instanceof AbstractPointerStamp && ((AbstractPointerStamp) stamp).alwaysNull();
    }

    /** True if the object stamp names the exact type of the value. */
    public static boolean isExactType(Stamp stamp) {
        return stamp instanceof AbstractObjectStamp && ((AbstractObjectStamp) stamp).type() != null && ((AbstractObjectStamp) stamp).isExactType();
    }

    public static boolean isExactType(ValueNode node) {
        return isExactType(node.stamp(NodeView.DEFAULT));
    }

    /** The type an object stamp names, or null. */
    public static ResolvedJavaType typeOrNull(Stamp stamp) {
        // An empty object stamp still yields its type here, whereas the host gives null for a
        // stamp that admits no values.
        return stamp instanceof AbstractObjectStamp ? ((AbstractObjectStamp) stamp).type() : null;
    }

    public static ResolvedJavaType typeOrNull(ValueNode node) {
        return typeOrNull(node.stamp(NodeView.DEFAULT));
    }

    /** The type an object stamp names; for a stamp without a type, Object. */
    public static ResolvedJavaType typeOrNull(ValueNode node, MetaAccessProvider metaAccess) {
        ResolvedJavaType type = typeOrNull(node);
        if (type == null && node.stamp(NodeView.DEFAULT) instanceof AbstractObjectStamp) {
            return metaAccess.lookupJavaType(Object.class);
        }
        return type;
    }
}
