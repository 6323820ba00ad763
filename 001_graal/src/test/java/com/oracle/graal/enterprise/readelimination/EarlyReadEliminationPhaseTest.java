/*
 * Tests the early read elimination phase on hand-built graphs over one int field of a holder
 * object, plus one int array. The constructor makes a fresh graph with three parameters. Helpers
 * add reads and writes of the field, link fixed nodes in order, and apply the phase either
 * directly or as the instance the enterprise high tier holds. Each test wires a control-flow shape
 * (a straight line, an if with a merge, or a loop). It then asserts which reads are gone and
 * whether a stored value, a phi or a proxy took their place.
 */
package com.oracle.graal.enterprise.readelimination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.ListIterator;
import java.util.function.Function;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.core.common.type.TypeReference;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.EndNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.MergeNode;
import org.graalvm.compiler.nodes.NamedLocationIdentity;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.ValueProxyNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess.BarrierType;
import org.graalvm.compiler.nodes.memory.ReadNode;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.IndexAddressNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.tiers.HighTierContext;
import org.graalvm.compiler.phases.util.Providers;
import org.graalvm.word.LocationIdentity;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.loops.EnterpriseHighTier;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.runtime.JVMCI;
import jdk.vm.ci.runtime.JVMCIBackend;

class EarlyReadEliminationPhaseTest {

    /**
     * Gives the accesses a real instance field, so they use the offset the VM assigns to f.
     */
    static final class Holder {
        int f;
    }

    private static final JVMCIBackend BACKEND = JVMCI.getRuntime().getHostJVMCIBackend();
    private static final MetaAccessProvider META_ACCESS = BACKEND.getMetaAccess();
    /**
     * Only meta access, code cache and constant reflection are given. The other providers are
     * null, so a phase that reaches for any of them fails here.
     */
    private static final Providers PROVIDERS = new Providers(META_ACCESS, BACKEND.getCodeCache(), BACKEND.getConstantReflection(), null, null, null, null, null, null, null, null);
    private static final ResolvedJavaType HOLDER = META_ACCESS.lookupJavaType(Holder.class);
    /**
     * Every field read and write carries this one location, so the tests tell objects apart only
     * by the address base.
     */
    private static final LocationIdentity F = NamedLocationIdentity.mutable("Holder.f");

    private final StructuredGraph graph;
    private final ParameterNode object;
    private final ParameterNode x;
    private final ParameterNode y;

    /**
     * JUnit Jupiter makes a new instance for each test method by default, so each test gets a
     * graph and parameters of its own.
     */
    EarlyReadEliminationPhaseTest() {
        OptionValues options = new OptionValues(OptionValues.newOptionMap());
        graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).name("reads").build();
        // Parameter 0 is a non-null Holder, and parameters 1 and 2 are 32-bit ints; the tests use
        // them as o, x and y.
        object = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.objectNonNull(TypeReference.createTrustedWithoutAssumptions(HOLDER)))));
        x = graph.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(StampFactory.forInteger(32))));
        y = graph.addWithoutUnique(new ParameterNode(2, StampPair.createSingle(StampFactory.forInteger(32))));
    }

    /**
     * Scans Holder's instance fields for f and returns the offset the VM assigned it. Every read
     * and write calls it to build its address.
     */
    private static long fieldOffset() {
        for (ResolvedJavaField field : HOLDER.getInstanceFields(false)) {
            if (field.getName().equals("f")) {
                return field.getOffset();
            }
        }
        // Reached only if Holder has no field named f.
        throw new AssertionError("no field f");
    }

    /** Each access gets an address node of its own, as a graph builder makes them. */
    private WriteNode write(ValueNode base, LocationIdentity location, ValueNode value) {
        // The address is always f's offset from base, whatever location is passed. So the
        // any-location write in one test still addresses o.f.
        return graph.add(new WriteNode(graph.add(new OffsetAddressNode(base, ConstantNode.forLong(fieldOffset(), graph))), location, value, BarrierType.FIELD));
    }

    private WriteNode write(LocationIdentity location, ValueNode value) {
        return write(object, location, value);
    }

    /**
     * A second non-null Holder at index 3 that may be the same object as o. Stores through it can
     * therefore hit o.f.
     */
    private ParameterNode otherHolder() {
        return graph.addWithoutUnique(new ParameterNode(3, StampPair.createSingle(StampFactory.objectNonNull(TypeReference.createTrustedWithoutAssumptions(HOLDER)))));
    }

    /**
     * Reads o.f as a 32-bit int at location F. Each call adds a new read node, which the phase
     * then keeps or replaces.
     */
    private ReadNode read() {
        return graph.add(new ReadNode(graph.add(new OffsetAddressNode(object, ConstantNode.forLong(fieldOffset(), graph))), F, StampFactory.forInteger(32), BarrierType.FIELD));
    }

    /**
     * Links first to each node of rest in turn and returns the last one so the caller can attach a
     * successor. With no rest it returns first. For example, chain(start, w, r).setNext(ret) gives
     * start, w, r, ret in control order.
     */
    private static FixedWithNextNode chain(FixedWithNextNode first, FixedWithNextNode... rest) {
        FixedWithNextNode last = first;
        for (FixedWithNextNode node : rest) {
            last.setNext(node);
            last = node;
        }
        return last;
    }

    /**
     * Runs the phase directly with a fresh canonicalizer and both boolean arguments true.
     */
    private void run() {
        new EarlyReadEliminationPhase(CanonicalizerPhase.create(), true, true).apply(graph, PROVIDERS);
    }

    /** Runs the early read elimination that the high tier holds. */
    private void runThroughHighTier() {
        // The iterator findPhase returns stands past the match, so previous() yields the phase
        // instance with the settings the high tier gave it.
        ListIterator<BasePhase<? super HighTierContext>> it = new EnterpriseHighTier(graph.getOptions()).findPhase(EarlyReadEliminationPhase.class, true);
        // Only the providers are supplied; the context's other two arguments are null.
        it.previous().apply(graph, new HighTierContext(PROVIDERS, null, null));
    }

    @Test
    void storeThenReadOfAFieldAndRepeatedReadOfAnArrayElementAreReplaced() {
        // o.f = x; r1 = o.f; r2 = a[x]; r3 = a[x]; return r1 + r2 + r3
        LocationIdentity intArray = NamedLocationIdentity.getArrayLocation(JavaKind.Int);
        // An untyped non-null array at index 3, read as ints at index x.
        ParameterNode array = graph.addWithoutUnique(new ParameterNode(3, StampPair.createSingle(StampFactory.objectNonNull())));
        ReadNode r1 = read();
        // r2 and r3 get distinct address nodes over the same array and index. The assertions
        // expect r3 to go and r2 to stay.
        ReadNode r2 = graph.add(new ReadNode(graph.add(new IndexAddressNode(array, x, JavaKind.Int, JavaKind.Int)), intArray, StampFactory.forInteger(32), BarrierType.ARRAY));
        ReadNode r3 = graph.add(new ReadNode(graph.add(new IndexAddressNode(array, x, JavaKind.Int, JavaKind.Int)), intArray, StampFactory.forInteger(32), BarrierType.ARRAY));
        AddNode sum = graph.addWithoutUnique(new AddNode(graph.addWithoutUnique(new AddNode(r1, r2)), r3));
        // Control order is start, then o.f = x, r1, r2, r3, and the return of the sum.
        chain(graph.start(), write(F, x), r1, r2, r3).setNext(graph.add(new ReturnNode(sum)));

        runThroughHighTier();

        // r2 is the only read left: r1 is replaced by the stored x and r3 by r2.
        assertEquals(List.of(r2), graph.getNodes(ReadNode.TYPE).snapshot());
        // The sum is (r1 + r2) + r3. After the phase its outer right operand is r2 in place of r3,
        // and its inner left operand is x in place of r1.
        assertSame(r2, sum.getY());
        assertSame(x, ((AddNode) sum.getX()).getX());
    }

    @Test
    void storeToTheFieldOfAnotherObjectKeepsTheRead() {
        // o.f = x; q.f = y; return o.f, where q may be o
        ReadNode r = read();
        // q.f = y may write o.f, so o.f is not known to be x at r, and r must stay.
        chain(graph.start(), write(F, x), write(otherHolder(), F, y), r).setNext(graph.add(new ReturnNode(r)));
        run();
        assertTrue(r.isAlive());
    }

    @Test
    void differentStoresOnTwoBranchesGiveAPhiAtTheMerge() {
        // if (x < y) o.f = x; else o.f = y; return o.f
        BeginNode thenBranch = graph.add(new BeginNode());
        BeginNode elseBranch = graph.add(new BeginNode());
        EndNode thenEnd = graph.add(new EndNode());
        EndNode elseEnd = graph.add(new EndNode());
        chain(thenBranch, write(F, x)).setNext(thenEnd);
        chain(elseBranch, write(F, y)).setNext(elseEnd);
        // The condition is x < y with probability 0.5. The then branch stores x and the else
        // branch stores y, and both end in the merge below.
        graph.start().setNext(graph.add(new IfNode(graph.addOrUnique(new IntegerLessThanNode(x, y)), thenBranch, elseBranch, 0.5)));
        MergeNode merge = graph.add(new MergeNode());
        // The order of the forward ends fixes the phi's input order: then first, else second. That
        // is why the values expected below are x and y in that order.
        merge.addForwardEnd(thenEnd);
        merge.addForwardEnd(elseEnd);
        ReadNode afterMerge = read();
        ReturnNode result = graph.add(new ReturnNode(afterMerge));
        chain(merge, afterMerge).setNext(result);

        run();

        // The read after the merge is replaced by a phi over the two stored values.
        ValuePhiNode phi = assertInstanceOf(ValuePhiNode.class, result.result());
        assertSame(merge, phi.merge());
        assertEquals(List.of(x, y), phi.values().snapshot());
    }

    /**
     * o.f = x (unless storeBefore is off); while (x < y) { body }; return o.f, with the body built
     * on the loop body's begin node and returning the node to end it with.
     */
    private ReturnNode loop(boolean storeBefore, Function<BeginNode, FixedWithNextNode> body) {
        // Wires start (and the optional store) to a forward end into the loop begin. The loop
        // begin goes to an if on x < y with probability 0.9, whose true successor is the body and
        // false successor is the exit. The exit flows into a read of o.f and a return, and the
        // return node is handed back so tests can inspect what it returns.
        LoopBeginNode loopBegin = graph.add(new LoopBeginNode());
        EndNode entry = graph.add(new EndNode());
        (storeBefore ? chain(graph.start(), write(F, x)) : graph.start()).setNext(entry);
        loopBegin.addForwardEnd(entry);
        BeginNode bodyBegin = graph.add(new BeginNode());
        // The lambda gets the body begin and returns the body's last fixed node, whose successor
        // becomes the loop end. So the lambda must leave that successor unset.
        body.apply(bodyBegin).setNext(graph.add(new LoopEndNode(loopBegin)));
        LoopExitNode exit = graph.add(new LoopExitNode(loopBegin));
        ReadNode afterLoop = read();
        ReturnNode result = graph.add(new ReturnNode(afterLoop));
        chain(exit, afterLoop).setNext(result);
        // The if is wired last, once both its successors exist.
        loopBegin.setNext(graph.add(new IfNode(graph.addOrUnique(new IntegerLessThanNode(x, y)), bodyBegin, exit, 0.9)));
        return result;
    }

    @Test
    void loopThatWritesTheLocationOnOnePathKeepsTheRead() {
        // The body writes o.f on one path only: no store survives its merge.
        ReturnNode conditional = loop(true, bodyBegin -> {
            BeginNode writes = graph.add(new BeginNode());
            BeginNode skips = graph.add(new BeginNode());
            EndNode writesEnd = graph.add(new EndNode());
            EndNode skipsEnd = graph.add(new EndNode());
            chain(writes, write(F, y)).setNext(writesEnd);
            skips.setNext(skipsEnd);
            bodyBegin.setNext(graph.add(new IfNode(graph.addOrUnique(new IntegerLessThanNode(y, x)), writes, skips, 0.5)));
            MergeNode merge = graph.add(new MergeNode());
            merge.addForwardEnd(writesEnd);
            merge.addForwardEnd(skipsEnd);
            return merge;
        });
        run();
        assertInstanceOf(ReadNode.class, conditional.result());
    }

    @Test
    void loopThatOnlyInvalidatesKeepsTheRead() {
        // A write to any location stores nothing the summary can keep.
        ReturnNode invalidating = loop(true, bodyBegin -> chain(bodyBegin, write(LocationIdentity.any(), y)));
        run();
        assertInstanceOf(ReadNode.class, invalidating.result());
    }

    @Test
    void loopWritingOnEveryIterationGivesALoopPhi() {
        // while (x < y) { o.f = x; o.f = y; } return o.f
        ReturnNode result = loop(true, bodyBegin -> chain(bodyBegin, write(F, x), write(F, y)));
        run();
        ValuePhiNode phi = assertInstanceOf(ValuePhiNode.class, result.result());
        assertInstanceOf(LoopBeginNode.class, phi.merge());
        assertEquals(List.of(x, y), phi.values().snapshot());
        // No ReadNode is left anywhere: the read after the exit was replaced as well.
        assertTrue(graph.getNodes(ReadNode.TYPE).isEmpty());
    }

    @Test
    void loopValueLeavesThroughAProxyWhereTheGraphHasProxies() {
        ReturnNode result = loop(true, bodyBegin -> chain(bodyBegin, write(F, y)));
        // The return's predecessor is the read after the loop, and that read's predecessor is the
        // exit.
        LoopExitNode exit = (LoopExitNode) result.predecessor().predecessor();
        // This proxy of y gives the graph proxies but is itself unused. The value read after the
        // loop must then leave through a new proxy on the same exit.
        graph.addWithoutUnique(new ValueProxyNode(y, exit));
        run();
        ValueProxyNode proxy = assertInstanceOf(ValueProxyNode.class, result.result());
        assertSame(exit, proxy.proxyPoint());
        // The new proxy carries the loop phi, not y.
        assertInstanceOf(ValuePhiNode.class, proxy.value());
    }

    @Test
    void loopWritingALocationUnknownBeforeKeepsTheRead() {
        // while (x < y) { o.f = y; } return o.f: the summary's phi has no value for the entry.
        ReturnNode result = loop(false, bodyBegin -> chain(bodyBegin, write(F, y)));
        run();
        assertInstanceOf(ReadNode.class, result.result());
    }

    @Test
    void loopStoringToAnotherObjectAfterTheFieldKeepsTheRead() {
        // o.f = x; while (x < y) { o.f = x; q.f = y; } return o.f: only the last store is sure.
        ParameterNode other = otherHolder();
        // The store through q comes after o.f = x in the body, so o.f may hold y at the back edge.
        ReturnNode result = loop(true, bodyBegin -> chain(bodyBegin, write(F, x), write(other, F, y)));
        run();
        assertInstanceOf(ReadNode.class, result.result());
    }
}
