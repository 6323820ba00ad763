/*
 * Represents a primitive-typed raw memory copy between two word addresses as a fixed graph node
 * that RawMemoryCopyLIRGenerator turns directly into machine code. Calls to the static
 * copyRawMemory stub become this node through the plugin registered in RawMemoryCopyPluginFactory.
 * The node reads and kills one memory location identity, by default the array location of its
 * element kind. It records the preceding memory kill so the memory graph can order it against
 * other accesses.
 */
package com.oracle.graal.enterprise.intrinsics;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.LIRGenerator;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.NamedLocationIdentity;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.memory.MemoryAccess;
import org.graalvm.compiler.nodes.memory.MemoryKill;
import org.graalvm.compiler.nodes.memory.SingleMemoryKill;
import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;
import org.graalvm.compiler.word.Word;
import org.graalvm.word.LocationIdentity;

@NodeInfo(
        size = NodeSize.SIZE_256,
        cycles = NodeCycles.CYCLES_UNKNOWN,
        allowedUsageTypes = InputType.Memory
)
public class RawMemoryCopyIntrinsicNode extends FixedWithNextNode  implements MemoryAccess, SingleMemoryKill, LIRLowerable {
    public static final NodeClass<RawMemoryCopyIntrinsicNode> TYPE = NodeClass.create(RawMemoryCopyIntrinsicNode.class);

    /**
     * Element kind and overlap flag are fixed at construction and passed unchanged to the LIR
     * generator.
     */
    private final JavaKind kind;
    private final boolean disjoint;

    @Input
    private ValueNode srcAddress;

    @Input
    private ValueNode dstAddress;

    @Input
    private ValueNode length;

    /**
     * Memory-graph predecessor; it starts out null and is filled in later through
     * setLastLocationAccess.
     */
    @OptionalInput(value = InputType.Memory)
    private MemoryKill lastAccess;

    private LocationIdentity locationIdentity;

    public RawMemoryCopyIntrinsicNode(
            @ConstantNodeParameter JavaKind kind,
            @ConstantNodeParameter boolean disjoint,
            ValueNode srcAddress,
            ValueNode dstAddress,
            ValueNode length) {
        // Without an explicit identity the copy is treated as touching the array location for
        // kind, for example the int-array location when kind is Int.
        this(kind, disjoint, srcAddress, dstAddress, length, NamedLocationIdentity.getArrayLocation(kind));
    }

    public RawMemoryCopyIntrinsicNode(
            @ConstantNodeParameter JavaKind kind,
            @ConstantNodeParameter boolean disjoint,
            ValueNode srcAddress,
            ValueNode dstAddress,
            ValueNode length,
            LocationIdentity locationIdentity) {
        // A void stamp, since the node yields no value and is only usable as a memory input.
        super(TYPE, StampFactory.forVoid());
        assert kind.isPrimitive() : "this node can only deal with primitive types";
        this.kind = kind;
        this.disjoint = disjoint;
        this.srcAddress = srcAddress;
        this.dstAddress = dstAddress;
        this.length = length;
        this.lastAccess = null;
        this.locationIdentity = locationIdentity;
    }

    @Override
    public void generate(NodeLIRBuilderTool gen) {
        LIRGeneratorTool lirGen = gen.getLIRGeneratorTool();
        // The cast assumes the tool is a concrete LIRGenerator, which the copy generator takes.
        LIRGenerator generator = (LIRGenerator) lirGen;
        RawMemoryCopyLIRGenerator rmcGen = new RawMemoryCopyLIRGenerator(kind, disjoint, generator);
        rmcGen.emitCopy(gen.operand(srcAddress), gen.operand(dstAddress), gen.operand(length));
    }

    /**
     * Both constant parameters must be compile-time constants at every call site so they can
     * become constructor arguments of the node.
     */
    @NodeIntrinsic
    public static native void copyRawMemory(@ConstantNodeParameter JavaKind kind,
                                            @ConstantNodeParameter boolean disjoint,
                                            Word src,
                                            Word dst,
                                            Word len);

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return locationIdentity;
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        return locationIdentity;
    }

    @Override
    public MemoryKill getLastLocationAccess() {
        return lastAccess;
    }

    @Override
    public void setLastLocationAccess(MemoryKill lastAccess) {
        // Usage edges move from the old predecessor to the new one before the field changes,
        // keeping the graph's usage lists consistent.
        updateUsagesInterface(this.lastAccess, lastAccess);
        this.lastAccess = lastAccess;
    }
}
