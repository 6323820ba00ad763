/*
 * Replaces a group of matched scalar loads with a single vector load. lower walks the components,
 * collecting each load's stamp, location identity, guards, barrier type and null-check state, and
 * moves a shared insertion point to the latest node any load depends on. The collected guards are
 * then merged and the finish callback is invoked. The result is a reinterpretation for a single
 * float load, a floating read when every load floats and shares one location identity, or
 * otherwise a fixed read inserted after the insertion point. Each variant reads at the first
 * component's address.
 */
package com.oracle.graal.enterprise.simd2;

import com.oracle.graal.enterprise.cse.BlockAnalysis;
import com.oracle.graal.enterprise.memory.GuardedAccess;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.graalvm.collections.EconomicSet;
import org.graalvm.compiler.core.common.cfg.AbstractControlFlowGraph;
import org.graalvm.compiler.core.common.type.FloatStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeFlood;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.FrameState;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.ReinterpretNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.extended.GuardingNode;
import org.graalvm.compiler.nodes.extended.MultiGuardNode;
import org.graalvm.compiler.nodes.memory.AddressableMemoryAccess;
import org.graalvm.compiler.nodes.memory.FloatingReadNode;
import org.graalvm.compiler.nodes.memory.MemoryKill;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess;
import org.graalvm.compiler.nodes.memory.ReadNode;
import org.graalvm.compiler.nodes.memory.VolatileReadNode;
import org.graalvm.word.LocationIdentity;

@NodeInfo()
public final class LoadGroupNode extends SimdGroup<ComponentNode> implements SimdGroupOwner {
    public static final NodeClass<LoadGroupNode> TYPE = NodeClass.create(LoadGroupNode.class);

    /**
     * Invoked with this group once per lower, after the components have been examined and before
     * the vector node is built.
     */
    protected final Consumer<LoadGroupNode> finishCallback;

    /**
     * Extra guards from addGuard; lower copies them into a local set, so lowering leaves this set
     * unchanged.
     */
    protected final EconomicSet<GuardingNode> guards;

    public LoadGroupNode(Consumer<LoadGroupNode> finishCallback) {
        super(TYPE);
        this.finishCallback = finishCallback;
        guards = EconomicSet.create();
    }

    public void addGuard(GuardingNode guard) {
        guards.add(guard);
    }

    @Override
    public SimdGroup<ComponentNode> getGroup() {
        return this;
    }

    /**
     * Picks a fixed anchor in block loc: node itself if it is fixed, otherwise a memory access's
     * last location access when that is a fixed node in loc, else loc's begin node.
     */
    private static FixedWithNextNode beginNodeFor(BlockAnalysis an, Block loc, ValueNode node) {
        if (node instanceof FixedWithNextNode) {
            return (FixedWithNextNode) node;
        }
        if (node instanceof AddressableMemoryAccess) {
            MemoryKill s = ((AddressableMemoryAccess) node).getLastLocationAccess();
            if (s instanceof FixedWithNextNode && an.blockOf((Node) s) == loc) {
                return (FixedWithNextNode) s;
            } else {
                return loc.getBeginNode();
            }
        } else {
            return loc.getBeginNode();
        }
    }

    /**
     * Returns the later of two anchors: a null value leaves insertion as it is, and a null
     * insertion becomes value's own anchor.
     */
    private static FixedWithNextNode commonInsertionPoint(BlockAnalysis an, FixedWithNextNode insertion, ValueNode value) {
        if (value == null) {
            return insertion;
        }
        Block valueLocation = an.blockOf(value);
        if (insertion == null) {
            return beginNodeFor(an, valueLocation, value);
        }
        Block insertionLocation = an.blockOf(insertion);
        // In the same block, a fixed value is located by walking the block's fixed chain from its
        // begin node, and whichever of the two appears second is returned; for begin, X, Y with
        // insertion X and value Y, X is seen first and Y is returned.
        if (insertionLocation == valueLocation) {
            if (value instanceof FixedWithNextNode) {
                boolean foundInsertion = false;
                boolean foundValue = false;
                FixedWithNextNode pos = insertionLocation.getBeginNode();
                while (pos != null && an.blockOf(pos) == insertionLocation) {
                    if (pos == value) {
                        if (foundInsertion) {
                            return (FixedWithNextNode) value;
                        }
                        foundValue = true;
                    }
                    if (pos == insertion) {
                        if (foundValue) {
                            return insertion;
                        }
                        foundInsertion = true;
                    }
                    pos = pos.next() instanceof FixedWithNextNode ? (FixedWithNextNode) pos.next() : null;
                }
            }
            // A floating value, or a fixed one not reached on the walk, leaves the insertion point
            // unchanged.
            return insertion;
        }
        // Across blocks the later of the two is returned: value's position if the insertion
        // point's block dominates, the insertion point if value's block dominates, else the common
        // dominator's begin node.
        Block dominator = (Block) AbstractControlFlowGraph.commonDominator(insertionLocation, valueLocation);
        if (dominator == insertionLocation) {
            return beginNodeFor(an, valueLocation, value);
        } else if (dominator == valueLocation) {
            return insertion;
        } else {
            return dominator.getBeginNode();
        }
    }

    /**
     * Finds the anchor a floating load needs by flooding from it through floating inputs inside
     * its own block and keeping the latest fixed node reached.
     */
    private static FixedWithNextNode floatingInsertionPoint(BlockAnalysis an, StructuredGraph graph, FixedWithNextNode insertion, ValueNode value) {
        // A fixed ReadNode is its own anchor, so it goes straight to commonInsertionPoint.
        if (value instanceof ReadNode) {
            return commonInsertionPoint(an, insertion, value);
        }
        Block valueLocation = an.blockOf(value);
        NodeFlood f = new NodeFlood(graph);
        f.add(value);
        FixedWithNextNode valueInsertionPt = null;
        for (Node n : f) {
            // Nodes outside the value's block are neither anchors nor expanded, and fixed nodes
            // that are not FixedWithNextNode are skipped as well.
            if (an.blockOf(n) == valueLocation) {
                if (n instanceof FixedWithNextNode) {
                    if (valueInsertionPt == null) {
                        valueInsertionPt = (FixedWithNextNode) n;
                    } else {
                        valueInsertionPt = commonInsertionPoint(an, valueInsertionPt, (FixedWithNextNode) n);
                    }
                } else if (!(n instanceof FixedNode)) {
                    // Adding to the flood while iterating it extends the walk to this floating
                    // node's inputs.
                    f.addAll(n.inputs());
                }
            }
        }
        // Nothing fixed in the block feeds the value, so the block's begin node serves as its
        // anchor.
        if (valueInsertionPt == null) {
            valueInsertionPt = valueLocation.getBeginNode();
        }
        return commonInsertionPoint(an, insertion, valueInsertionPt);
    }

    /**
     * Unwraps at most one InputWrapperNode; anything else must already be a ComponentNode.
     */
    private static ComponentNode asComponent(SimdComponent input) {
        SimdComponent out = input;
        if (out instanceof InputWrapperNode) {
            out = ((InputWrapperNode) out).getInput();
        }
        assert out instanceof ComponentNode : "Expected matched simd component";
        return (ComponentNode) out;
    }

    @Override
    public ValueNode lower(BlockAnalysis an, StructuredGraph graph, Function<SimdGroup<?>, ValueNode> lowering, BiConsumer<SimdGroup<?>, ValueNode> register) {
        // One stamp per component, in component order, forms the lanes of the VectorStamp.
        Stamp[] stamps = new Stamp[getComponents().size()];
        FixedWithNextNode insertionPoint = null;
        OnHeapMemoryAccess.BarrierType barrierType = null;
        EconomicSet<GuardingNode> guards = EconomicSet.create();
        guards.addAll(this.guards);
        EconomicSet<LocationIdentity> locations = EconomicSet.create();
        FrameState stateBefore = null;
        boolean anyVolatile = false;
        // Set once any component is a fixed ReadNode, which rules out the floating-read result.
        boolean wrongAddress = false;
        int ix = 0;
        // the address of the first component is used for the whole group
        AddressableMemoryAccess addressCower = (AddressableMemoryAccess) asComponent(getComponents().get(0)).getValue();
        // Memory state of the first component's load after its guarded accesses are skipped; only
        // the floating-read result uses it.
        MemoryKill lastLocation = null;
        for (SimdComponent cmpn : getComponents()) {
            ComponentNode component = asComponent(cmpn);

            stamps[ix++] = ((ValueNode) component.getValue()).stamp(NodeView.DEFAULT);
            if (component.getValue() instanceof ReadNode) {
                ReadNode read = (ReadNode) component.getValue();
                locations.add(read.getLocationIdentity());
                wrongAddress = true;
                insertionPoint = floatingInsertionPoint(an, graph, insertionPoint, read);
                if (read.getGuard() != null) {
                    guards.add(read.getGuard());
                }
                MemoryKill loc = read.getLastLocationAccess();
                // Steps back past guarded accesses to the memory kill before them, adding each
                // non-null guard so the vector load is guarded by everything the scalar load
                // depended on.
                while (loc instanceof GuardedAccess) {
                    GuardedAccess ga = (GuardedAccess) loc;
                    if (ga.getGuard() != null) {
                        guards.add(ga.getGuard());
                    }
                    loc = ga.getPrevious();
                }
                anyVolatile |= read instanceof VolatileReadNode;
                // All loads must share one barrier type, and that type is used for the vector
                // read.
                assert barrierType == null || read.getBarrierType() == barrierType : "Mismatched load group barrier types";
                barrierType = read.getBarrierType();
                // Only null-checking reads contribute a frame state, and all of them must share
                // the same one.
                if (read.getNullCheck()) {
                    assert stateBefore == null || read.stateBefore() == stateBefore : "Inconsistent null check exception state";
                    stateBefore = read.stateBefore();
                }
                if (addressCower == component.getValue()) {
                    lastLocation = loc;
                }
            } else if (component.getValue() instanceof FloatingReadNode) {
                FloatingReadNode read = (FloatingReadNode) component.getValue();
                locations.add(read.getLocationIdentity());
                insertionPoint = floatingInsertionPoint(an, graph, insertionPoint, read);
                if (read.getGuard() != null) {
                    guards.add(read.getGuard());
                }
                MemoryKill loc = read.getLastLocationAccess();
                while (loc instanceof GuardedAccess) {
                    GuardedAccess ga = (GuardedAccess) loc;
                    if (ga.getGuard() != null) {
                        guards.add(ga.getGuard());
                    }
                    loc = ga.getPrevious();
                }
                assert barrierType == null || read.getBarrierType() == barrierType : "Mismatched load group barrier types";
                barrierType = read.getBarrierType();
                if (addressCower == component.getValue()) {
                    lastLocation = loc;
                }
            } else {
                // Loads of any other kind stop compilation with an error.
                throw GraalError.shouldNotReachHere("Unrecognized component of load group " + component.getValue().getClass());
            }
        }
        assert barrierType != null : "A barrier type must have been set";
        FixedWithNextNode replacedNode = insertionPoint;
        // The fixed read may be inserted directly after this node, so the node is removed from the
        // guard set when it is itself a guard.
        if (replacedNode instanceof GuardingNode) {
            guards.remove((GuardingNode) replacedNode);
        }
        // A MultiGuardNode is created only for two or more guards; with none, merged stays null
        // and the read has no guard.
        GuardingNode merged = guards.size() > 1 ? (GuardingNode) graph.addWithoutUnique(new MultiGuardNode()) : null;
        for (GuardingNode guard : guards) {
            merged = MultiGuardNode.addGuard(merged, guard);
        }
        ValueNode lowered;
        finishCallback.accept(this);
        // With one component, a float load is reinterpreted as a one-lane vector instead of being
        // reloaded; an integer load stops compilation with an error.
        if (getComponents().size() == 1) {
            ValueNode val = (ValueNode) asComponent(getComponents().get(0)).getValue();
            Stamp stamp = val.stamp(NodeView.DEFAULT);
            if (stamp instanceof FloatStamp) {
                lowered = graph.addOrUniqueWithInputs(ReinterpretNode.create(new VectorStamp(new Stamp[]{stamp}), val, NodeView.DEFAULT));
            } else {
                throw GraalError.shouldNotReachHere("Support for single element integer vector loads is not currently supported");
            }
        } else if (!wrongAddress && locations.size() == 1) {
            lowered = (ValueNode) graph.addOrUniqueWithInputs(
                            new FloatingReadNode(
                                            addressCower.getAddress(),
                                            addressCower.getLocationIdentity(),
                                            lastLocation,
                                            new VectorStamp(stamps),
                                            merged));
        } else {
            // Otherwise a fixed read is emitted, volatile if any scalar load was, and at any
            // location because the loads span several identities or include fixed reads.
            ValueNode replacement = anyVolatile
                            ? new VolatileReadNode(addressCower.getAddress(), new VectorStamp(stamps), barrierType)
                            : new ReadNode(addressCower.getAddress(), LocationIdentity.any(), new VectorStamp(stamps), barrierType);
            ReadNode read = (ReadNode) graph.add(replacement);
            read.setGuard(merged);
            // Carries over the null check and its frame state from the scalar reads that had one.
            if (stateBefore != null) {
                read.setNullCheck(true);
                read.setStateBefore(stateBefore);
            }
            // Placed right after the insertion point, which was moved past the anchor of each
            // load.
            graph.addAfterFixed(replacedNode, read);
            lowered = read;
        }
        // Records the new node in the insertion point's block so the block analysis can place it.
        an.recordBlock(lowered, an.blockOf(replacedNode));
        return lowered;
    }

    @Override
    public Node asNode() {
        return getGroup();
    }
}
