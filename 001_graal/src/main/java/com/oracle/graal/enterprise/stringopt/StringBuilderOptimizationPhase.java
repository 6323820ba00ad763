/*
 * Folds StringBuilder and StringBuffer chains in a high-tier graph into direct string
 * construction, then turns any remaining StringBuilder macro nodes back into calls and inlines
 * them. A post-order walk over fixed nodes follows each builder allocation through the expandable
 * nodes that append to it, up to its toString, and keeps for every control-flow path the newest
 * AppendRecord of each builder. Other state splits, loop headers included, and records that differ
 * at a merge make a builder unfoldable. The surviving builders are checked for outside uses, and
 * nested builders and typed strings are absorbed into the builders that append them. Each builder
 * then becomes a ValueListNode, and at the end an array fill wrapped in a committed virtual
 * String. StringState objects, kept in one identity map keyed by node, let a later builder
 * recognise values that earlier expansions produced.
 */
package com.oracle.graal.enterprise.stringopt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.MapCursor;
import org.graalvm.compiler.debug.CounterKey;
import org.graalvm.compiler.debug.DebugCloseable;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.graph.NodeSourcePosition;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.FrameState;
import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.LogicConstantNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.PiNode;
import org.graalvm.compiler.nodes.StartNode;
import org.graalvm.compiler.nodes.StateSplit;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.ConditionalNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.calc.IsNullNode;
import org.graalvm.compiler.nodes.calc.LeftShiftNode;
import org.graalvm.compiler.nodes.calc.OrNode;
import org.graalvm.compiler.nodes.extended.FixedValueAnchorNode;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.compiler.nodes.java.NewArrayNode;
import org.graalvm.compiler.nodes.java.NewInstanceNode;
import org.graalvm.compiler.nodes.java.StoreFieldNode;
import org.graalvm.compiler.nodes.spi.DelegatingReplacements;
import org.graalvm.compiler.nodes.spi.Replacements;
import org.graalvm.compiler.nodes.type.StampTool;
import org.graalvm.compiler.nodes.util.GraphUtil;
import org.graalvm.compiler.nodes.virtual.AllocatedObjectNode;
import org.graalvm.compiler.nodes.virtual.CommitAllocationNode;
import org.graalvm.compiler.nodes.virtual.VirtualInstanceNode;
import org.graalvm.compiler.nodes.virtual.VirtualObjectNode;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.common.inlining.InliningPhase;
import org.graalvm.compiler.phases.common.inlining.policy.GreedyInliningPolicy;
import org.graalvm.compiler.phases.graph.MergeableState;
import org.graalvm.compiler.phases.graph.PostOrderNodeIterator;
import org.graalvm.compiler.phases.tiers.HighTierContext;
import org.graalvm.compiler.phases.util.Providers;
import org.graalvm.compiler.virtual.nodes.MaterializedObjectState;
import org.graalvm.compiler.virtual.nodes.VirtualObjectState;

import com.oracle.graal.enterprise.stringopt.StringExpansion.ExpansionKind;
import com.oracle.graal.phases.preciseinline.priorityinline.InvokeAllowList;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;

/**
 * High-tier phase: the folding pass runs only when the graph contains a StringBuilderToStringNode,
 * while the macro re-inlining pass runs on every graph.
 */
public class StringBuilderOptimizationPhase extends BasePhase<HighTierContext> {

    /**
     * Debug counters: runs counts folder applications, opportunities counts the builders left
     * after invalid ones are dropped, and performed counts the builders that reach the final
     * string construction.
     */
    private static final CounterKey runsCounter = DebugContext.counter("StringBuilderOptimization_Runs");
    private static final CounterKey opportunitiesCounter = DebugContext.counter("StringBuilderOptimization_Opportunities");
    private static final CounterKey performedCounter = DebugContext.counter("StringBuilderOptimization_Performed");

    @Override
    public float codeSizeIncrease() {
        return 100.0f;
    }

    @Override
    protected void run(StructuredGraph graph, HighTierContext context) {
        optimizeGraph(graph, context);
    }

    /**
     * Folding comes first, so macro nodes that it deletes as part of folded builders are no longer
     * found by the inlining scan that follows.
     */
    protected void optimizeGraph(StructuredGraph graph, HighTierContext context) {
        if (graph.getNodes(StringBuilderToStringNode.TYPE).isNotEmpty()) {
            new StringBuilderFolder(graph, context.getMetaAccess(), context.getConstantReflection()).apply();
        }
        inlineStringBuilders(graph, context);
    }

    /**
     * Method that inlines all the macro nodes related to StringBuilder back in case they weren't converted to
     * appends and forces a canonicalization to trigger additional optimizations.
     */
    private static void inlineStringBuilders(StructuredGraph root, HighTierContext context) {
        // Created lazily, so a graph without macro nodes allocates nothing and skips inlining
        // entirely.
        EconomicSet<AbstractMacroNode> macroNodes = null;

        for (Node node : root.getNodes()) {
            if (node instanceof AbstractMacroNode) {
                if (macroNodes == null) {
                    macroNodes = EconomicSet.create(root.getNodeCount() / 50);
                }
                macroNodes.add((AbstractMacroNode) node);
            }
        }

        if (macroNodes != null) {
            // Every macro node is replaced by an ordinary Invoke before inlining, and this list of
            // invokes is what both inliners below are handed, as allowed invokes or as root
            // invokes.
            final LinkedList<Invoke> invokes = new LinkedList<>();
            for (AbstractMacroNode macroNode : macroNodes) {
                Invoke invoke = macroNode.replaceWithInvoke();
                invokes.add(invoke);
            }

            // Returns the same list for every query; the guarantee rejects a query for any graph
            // other than root.
            InvokeAllowList allowList = new InvokeAllowList() {
                @Override
                public List<Invoke> getAllowedInvokes(StructuredGraph graph) {
                    GraalError.guarantee(graph == root, "Invoke allow list can only be used for the root graph.");
                    return invokes;
                }
            };

            // Inlining runs with a Replacements wrapper that holds the string concatenation
            // invocation plugins, so inline substitutions for methods that have such a plugin are
            // not taken from the wrapped Replacements.
            Providers copyWith = context.getProviders().copyWith(new PluginAwareReplacements(context.getReplacements()));
            HighTierContext hc = new HighTierContext(copyWith, context.getGraphBuilderSuite(), context.getOptimisticOptimizations());

            // The option chooses between the priority inliner, which reads the allow list, and the
            // greedy inliner seeded with the same invokes as its root invokes.
            if (PriorityInliningPhase.PriorityInliningOptions.UsePriorityInlining.getValue(root.getOptions())) {
                new PriorityInliningPhase(CanonicalizerPhase.create(), root.getOptions(), allowList).apply(root, hc);
            } else {
                InliningPhase inliningPhase = new InliningPhase(new GreedyInliningPolicy(null), CanonicalizerPhase.create());
                inliningPhase.setRootInvokes(invokes);
                inliningPhase.apply(root, hc);
            }
        }
    }

    /**
     * OptStringConcatDump forces graph dumps at rewrites and at failed builder lookups;
     * OptStringConcatDumpUnhandled forces dumps where a builder is given up.
     */
    static class StringConcatOptions {
        public static final OptionKey<Boolean> OptStringConcatDump = new OptionKey<>(false);

        public static final OptionKey<Boolean> OptStringConcatDumpUnhandled = new OptionKey<>(false);
    }

    /**
     * Reports why a builder could not be folded: with the unhandled-dump option it forces a graph
     * dump when basic logging or dumping for the method is on, and it logs the message whenever
     * basic logging is enabled.
     */
    private static void logStringConcat(StructuredGraph graph, String format, Object... args) {
        DebugContext debug = graph.getDebug();
        if (StringConcatOptions.OptStringConcatDumpUnhandled.getValue(graph.getOptions())) {
            if (debug.isLogEnabled(DebugContext.BASIC_LEVEL) || debug.isDumpEnabledForMethod()) {
                debug.forceDump(graph, format, args);
            }
        }
        if (debug.isLogEnabled(DebugContext.BASIC_LEVEL)) {
            debug.logv(format, args);
        }
    }

    /**
     * Post-order walker whose merge state maps each tracked builder to its newest AppendRecord on
     * the current path; it also acts as the ExpansionContext that expandable nodes call back into
     * while they are visited.
     */
    class StringBuilderFolder extends PostOrderNodeIterator<StringBuilderMergeState> implements ExpansionContext {

        /**
         * Every builder allocation seen, in visiting order; the later steps remove the entries
         * that can no longer be folded, so after filtering and merging it holds the builders to
         * build strings for.
         */
        final List<StringBuilderState> builders = new ArrayList<>();
        /**
         * All the builders which are currently mapped to the AppendStates.
         */
        final EconomicMap<Node, StringBuilderState> builderByNode = EconomicMap.create(Equivalence.IDENTITY);
        private final StructuredGraph graph;
        /**
         * StringBuilder and StringBuffer allocations are tracked the same way.
         */
        private final ResolvedJavaType stringBuilderType;
        private final ResolvedJavaType stringBufferType;

        /*
         * State of all the valid string like object immediately after they are created.
         */
        private final EconomicMap<ValueNode, StringState> stateByNode = EconomicMap.create(Equivalence.IDENTITY);
        /**
         * Reads lengths, chars and coders of constant strings, and supplies the String type, the
         * stamp, the array element type and the compact-strings layout flags used when the result
         * is built.
         */
        private final StringConstantReader constants;

        /**
         * Number of builders that finishStrings has turned into string allocations.
         */
        int finishedCount = 0;

        /**
         * The walk begins at the graph start with an empty merge state.
         */
        StringBuilderFolder(StructuredGraph graph, MetaAccessProvider metaAccess, ConstantReflectionProvider constantReflection) {
            super(graph.start(), new StringBuilderMergeState());
            this.graph = graph;
            this.stringBuilderType = metaAccess.lookupJavaType(StringBuilder.class);
            this.stringBufferType = metaAccess.lookupJavaType(java.lang.StringBuffer.class);
            constants = new StringConstantReader(metaAccess, constantReflection);
        }

        @Override
        public void apply() {
            runsCounter.increment(graph.getDebug());

            super.apply();

            // Drops builders that were invalidated on some path, that never reached a toString, or
            // that never saw their init node.
            removeInvalidBuilders();

            if (builders.size() == 0) {
                // nothing to optimize
                return;
            } else {
                // Counts the builders that are still foldable after the walk.
                opportunitiesCounter.add(graph.getDebug(), builders.size());
            }

            // Absorption runs before filtering: an absorbed builder is invalidated and has to be
            // dropped there, and the nodes it hands over must already belong to the builder that
            // uses it before escaping uses are checked.
            eliminateVirtualStrings();
            filterBuilders();

            assert assertAllValid();
            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after folding strings");

            /*
             * At this point each valid builder is ready to be transformed into a string computation.
             *
             * A ValueListNode is created for each StringBuilderState first, and the builders are only replaced once
             * all the nodes have been created.
             */
            createStrings();

            assert assertAllValid();
            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after create strings");

            // Merging works on the lists that createStrings produced and removes builders whose
            // list was spliced into another, so only outermost lists are built into arrays.
            mergeStrings();
            graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after merging strings");

            assert assertAllValid();
            finishStrings();
        }

        /**
         * Returns the map of the merge state at the walker's current position, so the entries seen
         * and written here depend on which path is being visited.
         */
        public EconomicMap<StringBuilderState, AppendRecord> getAppendStates() {
            return state.states;
        }

        /**
         * A value that a builder may consume: subclasses tell whether it is still live and whether
         * a given builder can take over its contents in place of the value itself.
         */
        abstract class StringState implements Emitter {
            /*
             * The values recorded for this string state.
             */
            protected List<ValueNode> values;

            public ExpansionKind getKind() {
                return ExpansionKind.String;
            }

            /**
             * Returns true when builder has taken the contents over; after that the state is no
             * longer live.
             */
            abstract boolean absorb(StringBuilderState builder);

            /*
             * Records a value produced by this state.
             */
            @Override
            public void finish(ValueNode newValue) {
                if (values == null) {
                    values = new ArrayList<>(1);
                }
                values.add(newValue);
                // Registering the state under the new value lets a later builder that appends this
                // value find it through stateByNode.
                stateByNode.put(newValue, this);
            }

            abstract boolean isLive();
        }

        /**
         * Tracks a copy of a string value.
         */
        class StringCopyState extends StringState {
            /**
             * node is the original value and copy the node the expansion produced; copy is set to
             * null once it has been replaced, which is what makes the state dead.
             */
            ValueNode node;
            ValueNode copy;

            StringCopyState(ValueNode node, ValueNode copy) {
                this.node = node;
                this.copy = copy;
            }

            @Override
            boolean isLive() {
                return copy != null;
            }

            @Override
            boolean absorb(StringBuilderState builder) {
                return false;
            }

            /**
             * Redirects every user of the copy to replacement, then deletes the copy and every
             * other value recorded for this state, pruning inputs left unused.
             * eliminateVirtualStrings calls it with a builder's toString node when the copy is
             * that node's only usage.
             */
            public void replaceCopy(ValueNode replacement) {
                copy.replaceAtUsages(replacement);
                removeWithUnusedInputs(copy);
                if (values != null) {
                    for (ValueNode value : values) {
                        if (value != copy) {
                            removeWithUnusedInputs(value);
                        }
                    }
                }
                copy = null;
            }
        }

        /**
         * A string expressed by a replacement value of some expansion kind: a builder that appends
         * node can append replacement with this kind instead, provided nothing outside the builder
         * uses node.
         */
        class VirtualStringState extends StringState {
            ValueNode node;
            ExpansionKind kind;
            ValueNode replacement;
            boolean active;

            VirtualStringState(ValueNode node, ExpansionKind kind, ValueNode replacement) {
                this.kind = kind;
                this.replacement = replacement;
                this.node = node;
                this.active = true;
            }

            @Override
            public boolean isLive() {
                return active;
            }

            @Override
            public ExpansionKind getKind() {
                return kind;
            }

            @Override
            boolean absorb(StringBuilderState builder) {
                Node usage = findExternalUse(builder);
                if (usage != null) {
                    logStringConcat(graph, "External use of %s by %s", node, usage);
                    return false;
                }
                // Every occurrence of node in the appended list is swapped, so appending the same
                // value twice is handled; node then joins the builder's nodes so that materialize
                // deletes it with the rest.
                List<ValueNode> values = builder.getAppendedValues();
                for (int i = 0; i < values.size(); i++) {
                    if (values.get(i) == node) {
                        values.set(i, replacement);
                        builder.getAppendKinds().set(i, kind);
                    }
                }
                builder.addNode(node);

                // Deactivated so the fixed-point loop in eliminateVirtualStrings does not absorb
                // it a second time.
                active = false;
                return true;
            }

            /**
             * Returns the first usage of node that is neither one of builder's nodes nor node's
             * own frame state, or null when there is none.
             */
            private Node findExternalUse(StringBuilderState builder) {
                FrameState state = node instanceof StateSplit ? ((StateSplit) node).stateAfter() : null;
                for (Node n : node.usages()) {
                    if (!builder.nodes.contains(n) && n != state) {
                        return n;
                    }
                }
                return null;
            }

            @Override
            public String toString() {
                return getClass().getSimpleName() + "-" + node;
            }
        }

        /**
         * Stands for the toString result of another builder, and is created when that builder is
         * claimed; absorbing it moves the inner builder's appends into the outer builder.
         */
        class MaterializedStringState extends StringState {

            AppendRecord state;

            MaterializedStringState(AppendRecord state) {
                this.state = state;
            }

            private StringBuilderState getBuilder() {
                return state.builder;
            }

            private ValueNode getRoot() {
                return getBuilder().root;
            }

            @Override
            boolean isLive() {
                // Stays live until the inner builder is absorbed or otherwise invalidated.
                return getBuilder().isActive();
            }

            @Override
            boolean absorb(StringBuilderState builder) {
                // The inner toString result may be used only by nodes of the two builders; any
                // other user keeps it as a real string.
                Node usage = findConflict(builder);
                if (usage != null) {
                    logStringConcat(graph, "External use of %s by %s", getRoot(), usage);
                    return false;
                }
                // Splices the inner builder's values and kinds in place of each occurrence of its
                // root: an outer list [x, inner] with an inner list [a, b] becomes [x, a, b].
                List<ValueNode> values = builder.getAppendedValues();
                for (int i = 0; i < values.size(); i++) {
                    if (values.get(i) == getBuilder().root) {
                        List<ValueNode> previous = values.subList(i, i + 1);
                        previous.clear();
                        previous.addAll(getBuilder().getAppendedValues());

                        List<ExpansionKind> kinds = builder.getAppendKinds().subList(i, i + 1);
                        kinds.clear();
                        kinds.addAll(getBuilder().getAppendKinds());
                    }
                }
                graph.getDebug().log("Merged %s into %s", this, builder);
                // The outer builder takes the inner builder's nodes so they are deleted along with
                // it, and the inner builder is invalidated so filterBuilders drops it and it is
                // never materialized by itself.
                builder.nodes.addAll(getBuilder().nodes);
                getBuilder().invalidate(null);
                return true;
            }

            /**
             * Returns the first usage of the inner root that belongs to neither builder's node
             * set, or null when there is none.
             */
            private Node findConflict(StringBuilderState builder) {
                for (Node usage : getRoot().usages()) {
                    if ((getBuilder().nodes != null && getBuilder().nodes.contains(usage)) || (builder.nodes != null && builder.nodes.contains(usage))) {
                        continue;
                    }
                    return usage;
                }
                return null;
            }

            @Override
            public String toString() {
                return "MaterializedString-" + getBuilder().root;
            }
        }

        /**
         * Tracks one allocation from creation to toString: the nodes that make it up, the values
         * appended to it, and whether it can still be folded. Nothing sets active back to true
         * once it turns false.
         */
        class StringBuilderState {
            private boolean active;

            /**
             * The first recorded node of this builder, which must be its initialization.
             */
            private ValueNode firstNode;

            /**
             * The terminating toString node for this string object.
             */
            StringBuilderToStringNode root;

            /**
             * The allocation responsible for this StringBuilder.
             */
            Node creator;

            /**
             * All the nodes which are part of this StringBuilder.
             */
            EconomicSet<Node> nodes = EconomicSet.create();

            /**
             * The node which invalidated this builder.
             */
            Node blocker;

            /**
             * The values appended to this object.
             */
            private List<ValueNode> appendedValues;

            /**
             * Runs parallel to appendedValues: the expansion kind of the value at the same index.
             */
            private List<ExpansionKind> appendKinds;

            /**
             * True once a materialization has claimed this builder.
             */
            boolean claimed;
            /**
             * The ValueListNode that createStrings builds for this builder; mergeStrings may point
             * it at a merged list.
             */
            ValueListNode result;

            /**
             * The allocation node is the first member of nodes; the appended lists start empty and
             * are rebuilt by setRoot.
             */
            StringBuilderState(Node creator) {
                appendKinds = new ArrayList<>();
                appendedValues = new ArrayList<>();
                this.creator = creator;
                nodes.add(creator);
                this.active = true;
            }

            public List<ValueNode> getAppendedValues() {
                return appendedValues;
            }

            /**
             * Attempt to claim this builder by taking it's root append state and marking this as claimed. Fail if it's already
             * claimed.
             */
            public Emitter beginMaterialization(AppendRecord state) {
                // A second claim deactivates the builder, and the caller gets no emitter.
                if (claimed) {
                    this.active = false;
                    return null;
                }
                this.claimed = true;
                return new MaterializedStringState(state);
            }

            /**
             * Record the result of this append. If the first recorded node isn't a StringBuilderInitNode the builder is
             * invalidated immediately. Also, if this object has been invalidated attempts to recording results of appends are
             * ignored since they can't be optimized.
             */
            public void addAppend(ValueNode node, AppendRecord state) {
                if (firstNode == null) {
                    if (!(node instanceof StringBuilderInitNode)) {
                        invalidate(node);
                        return;
                    }
                    firstNode = node;
                }

                // An inactive builder no longer records nodes but stays in builders until
                // removeInvalidBuilders. The record becomes this builder's entry in the merge
                // state of the path currently being walked.
                if (active) {
                    getAppendStates().put(this, state);
                    builderByNode.put(node, state.builder);
                    addNode(node);
                }
            }

            void addNode(Node x) {
                // Only a newly added node brings its frame state along, so each state is added
                // once.
                if (nodes.add(x)) {
                    // this may be a node that splits state, so add the state too.
                    FrameState stateAfter = x instanceof StateSplit ? ((StateSplit) x).stateAfter() : null;
                    if (stateAfter != null) {
                        nodes.add(stateAfter);
                    }
                }
            }

            public boolean isActive() {
                return active;
            }

            /**
             * Foldable only if the builder was never invalidated, a toString root was marked, and
             * an init node was seen first.
             */
            public boolean isMaterializable() {
                return active && root != null && firstNode != null;
            }

            public List<ExpansionKind> getAppendKinds() {
                return appendKinds;
            }

            /**
             * blocker is read by the logging in filterBuilders, where null is reported as a
             * missing toString call.
             */
            public void invalidate(Node blocker) {
                active = false;
                this.blocker = blocker;
            }

            /**
             * Set the terminating node for this state. Linearize the append states into a list which can be iterated in
             * ascending order.
             */
            public void setRoot(StringBuilderToStringNode root, AppendRecord state) {
                assert claimed;
                assert this.root == null;
                this.root = root;
                this.appendedValues = new ArrayList<>();
                this.appendKinds = new ArrayList<>();

                // Walks from the newest record back through previous; the allocation's record has
                // no value and adds nothing. Appending "a", x and "" gives the records "", x, "a":
                // the empty constant is dropped, "a" becomes the Char constant 'a', and reversing
                // yields ['a', x].
                AppendRecord current = state;
                while (current != null) {
                    ValueNode value = current.value;
                    if (value != null) {
                        if (current.kind.isString() && value.isJavaConstant()) {
                            JavaConstant c = value.asJavaConstant();
                            int length = constants.getLength(c);
                            if (length == 0) {
                                current = current.previous;
                                continue;
                            } else if (length == 1) {
                                char[] chars = constants.readChars(c);
                                appendedValues.add(ConstantNode.forChar(chars[0], root.graph()));
                                appendKinds.add(ExpansionKind.Char);
                                current = current.previous;
                                continue;
                            }
                        }

                        appendedValues.add(value);
                        appendKinds.add(current.kind);
                    }
                    current = current.previous;
                }
                Collections.reverse(appendedValues);
                Collections.reverse(appendKinds);
            }

            boolean checkNodesUnused() {
                for (Node node : this.nodes) {
                    assert node.hasNoUsages() : String.format("%1s should be unused", node);
                }
                return true;
            }

            /**
             * Inserts values before the toString node, hands it the toString's users, and then
             * tears down every node of the builder. Frame states are removed through the nodes
             * that own them. createStrings must have added values to the graph first.
             */
            public void materialize(ValueListNode values) {
                graph.addBeforeFixed(root, values);
                root.replaceAtUsages(values);

                for (Node node : this.nodes) {
                    if (node.isDeleted()) {
                        continue;
                    }
                    if (node instanceof FrameState) {
                        // handled below
                        continue;
                    }
                    if (node instanceof StateSplit) {
                        FrameState state = ((StateSplit) node).stateAfter();
                        // The state is detached before it is killed; the assertion expects its
                        // owner to have been its only user.
                        if (state != null) {
                            ((StateSplit) node).setStateAfter(null);
                            assert state.hasNoUsages();
                            GraphUtil.killWithUnusedFloatingInputs(state);
                        }
                    }
                    // Usages and inputs are snapshotted because clearing inputs and deleting
                    // usages change those lists while they are being iterated.
                    List<Node> usages = node.usages().snapshot();
                    List<Node> inputs = node.inputs().snapshot();
                    node.clearInputs();

                    for (Node usage : usages) {
                        // An IsNull test on a builder node is replaced by a constant false before
                        // the node goes away.
                        if (usage instanceof IsNullNode) {
                            usage.replaceAtUsages(LogicConstantNode.contradiction(graph));
                            usage.safeDelete();
                        }
                    }

                    // Former inputs that this left without usages are removed.
                    for (Node n : inputs) {
                        if (n.isAlive()) {
                            GraphUtil.tryKillUnused(n);
                        }
                    }
                }

                graph.getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, graph, "after killing FrameStates for %s", values);

                // Check that no remaining usage lies inside this builder's nodes
                for (Node node : this.nodes) {
                    for (Node usage : node.usages()) {
                        GraalError.guarantee(!nodes.contains(usage), "external usage ", usage);
                    }
                }

                // Fixed nodes are unlinked from control flow; floating ones are deleted outright.
                for (Node node : this.nodes) {
                    if (node.isDeleted()) {
                        continue;
                    }
                    if (node instanceof FixedWithNextNode) {
                        assert node.hasNoUsages();
                        graph.removeFixed((FixedWithNextNode) node);
                    } else {
                        node.safeDelete();
                    }
                }

                // The string state registered for the toString node moves to the new list, so
                // stateByNode lookups on the result keep working.
                StringState removed = stateByNode.get(root);
                stateByNode.removeKey(root);
                stateByNode.put(values, removed);

                assert checkNodesUnused();

                DebugContext debug = graph.getDebug();
                if (StringConcatOptions.OptStringConcatDump.getValue(values.getOptions())) {
                    debug.forceDump(graph, "Created %1s", values);
                }
                debug.log("Created %s %1s", graph, values);
            }

            @Override
            public String toString() {
                return String.format("StringBuilderState[%s]", appendedValues);
            }

        }

        /**
         * Called for each fixed node in post order, with the merge state of the current path.
         */
        @Override
        protected void node(FixedNode node) {
            if (node instanceof StartNode) {
                return;
            }
            // Virtualized builder allocations show up as AllocatedObjectNodes of a commit, and
            // each one of StringBuilder or StringBuffer type starts a new builder, as a
            // NewInstanceNode does. Expandable nodes get this folder as the ExpansionContext
            // through which they report their effect.
            if (node instanceof CommitAllocationNode) {
                for (AllocatedObjectNode allocated : ((CommitAllocationNode) node).usages().filter(AllocatedObjectNode.class)) {
                    trackAllocation(allocated.getVirtualObject().type(), allocated);
                }
            } else if (node instanceof NewInstanceNode) {
                trackAllocation(((NewInstanceNode) node).instanceClass(), node);
            } else if (node instanceof Expandable) {
                ((Expandable) node).expand(this);
            } else if (node instanceof StateSplit) {
                // Any other state split while builders are tracked on this path invalidates all of
                // them, and the path stops tracking. A loop header is logged quietly, while other
                // splits go through the unhandled-concat report.
                if (getAppendStates().isEmpty()) {
                    return;
                }
                DebugContext debug = node.getDebug();
                if (node instanceof LoopBeginNode) {
                    debug.log("Stopping %s for %s", getAppendStates().size(), node);
                } else {
                    logStringConcat(graph, "Unhandled state split %1s in the middle of StringBuilder", node);
                }
                for (StringBuilderState builder : getAppendStates().getKeys()) {
                    builder.invalidate(node);
                }
                getAppendStates().clear();
            }
        }

        /**
         * Starts tracking a new StringBuilder or StringBuffer allocation.
         */
        private void trackAllocation(ResolvedJavaType type, Node node) {
            // Each builder starts with an AppendRecord that has no value, which is the base of its
            // append chain and the record that lowerCheck requires to receive the init.
            if (type.equals(stringBuilderType) || type.equals(stringBufferType)) {
                StringBuilderState builder = new StringBuilderState(node);
                builders.add(builder);
                AppendRecord record = new AppendRecord(builder);
                getAppendStates().put(builder, record);
                builderByNode.put(node, builder);
            }
        }

        private void removeInvalidBuilders() {
            Iterator<StringBuilderState> i = builders.iterator();
            while (i.hasNext()) {
                StringBuilderState builder = i.next();
                if (!builder.isMaterializable()) {
                    i.remove();
                }
            }
        }

        /**
         * For each foldable builder, first short-circuits a string copy of its toString result,
         * then absorbs appended values that are live string states until none is left.
         */
        private void eliminateVirtualStrings() {
            DebugContext debug = graph.getDebug();
            for (StringBuilderState builder : builders) {
                if (!builder.isMaterializable()) {
                    continue;
                }
                /*
                 * First check for copied strings and use the original's value directly.
                 */
                ValueNode value = builder.root;
                // A copy is replaced only when it is the sole usage of root; the copy's users then
                // read root directly.
                if (value.hasExactlyOneUsage()) {
                    Node usage = value.usages().first();
                    if (usage instanceof ValueNode) {
                        StringState removed = stateByNode.get((ValueNode) usage);
                        if (removed instanceof StringCopyState && removed.isLive()) {
                            ((StringCopyState) removed).replaceCopy(value);
                            if (StringConcatOptions.OptStringConcatDump.getValue(value.getOptions())) {
                                debug.forceDump(graph, "removed string copy %1s", removed);
                            }
                            debug.log("removed string copy %1s", removed);
                        }
                    }
                }

                /*
                 * Absorb virtual strings appended to this builder, repeating the scan until a fixed point is reached.
                 */
                boolean changed = true;
                // A successful absorb changes the appended list, so the scan starts over instead
                // of continuing over the modified list; the loop ends because each absorbed state
                // stops being live.
                while (changed) {
                    changed = false;
                    for (ValueNode appended : builder.getAppendedValues()) {
                        StringState removed = stateByNode.get(appended);
                        if (removed != null && removed.isLive()) {
                            if (removed.absorb(builder)) {
                                if (StringConcatOptions.OptStringConcatDump.getValue(value.getOptions())) {
                                    debug.forceDump(graph, "eliminated virtual string %1s", removed);
                                }
                                debug.log("eliminated virtual string %1s in %s", removed, value);
                                value = builder.root;
                                /*
                                 * Restart the processing.
                                 */
                                changed = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Drops builders that are no longer foldable and those whose nodes, apart from the
         * toString root, are used outside the builder.
         */
        private void filterBuilders() {
            OptionValues options = graph.getOptions();
            DebugContext debug = graph.getDebug();
            Iterator<StringBuilderState> i = builders.iterator();
            builders: while (i.hasNext()) {
                StringBuilderState builder = i.next();
                if (!builder.isMaterializable()) {
                    i.remove();
                    if (StringConcatOptions.OptStringConcatDumpUnhandled.getValue(options)) {
                        // Blockers at loop headers and field stores are not dumped; any other
                        // blocker is.
                        if (!(builder.blocker instanceof LoopBeginNode) && !(builder.blocker instanceof StoreFieldNode)) {
                            debug.forceDump(graph, "unexpected %s %1s", builder.creator, builder.blocker);
                        }
                    }
                    if (builder.blocker != null) {
                        debug.log("unexpected use: %s %1s", builder.creator, builder.blocker);
                    } else {
                        debug.log("didn't find toString call: %s", builder.creator);
                    }
                    continue;
                }
                /*
                 * The builder is still being tracked so now verify there are no unexpected uses of the values created.
                 */
                if (builder.creator instanceof AllocatedObjectNode) {
                    // MaterializedObjectState users of an allocated builder are taken into its
                    // nodes, so they are not counted as outside uses.
                    for (Node usage : builder.creator.usages()) {
                        if (usage instanceof MaterializedObjectState) {
                            builder.nodes.add(usage);
                        }
                    }
                }

                // The usages of the root node are not checked.
                for (Node node : builder.nodes) {
                    if (node == builder.root) {
                        continue;
                    }
                    for (Node usage : node.usages()) {
                        if (!builder.nodes.contains(usage)) {
                            // Pi and logic users are tolerated; a VirtualObjectState counts as an
                            // escape only if one of its own users lies outside the builder.
                            if (usage instanceof PiNode || usage instanceof LogicNode) {
                                continue;
                            }
                            Node exposedUsage = null;
                            if (usage instanceof VirtualObjectState) {
                                // Look for a usage of the virtual object state outside this builder
                                for (Node usage2 : usage.usages()) {
                                    if (!builder.nodes.contains(usage2)) {
                                        exposedUsage = usage2;
                                        break;
                                    }
                                }
                                if (exposedUsage == null) {
                                    continue;
                                }
                            } else {
                                exposedUsage = usage;
                            }

                            logStringConcat(graph, "Unhandled use of %s by %s", exposedUsage, node);
                            // The usage is kept as blocker, and the labeled continue leaves both
                            // loops to go on with the next builder.
                            builder.invalidate(usage);
                            i.remove();
                            continue builders;
                        }
                    }
                }
            }

            for (StringBuilderState builder : builders) {
                assert builder.isMaterializable() : builder;
            }
        }

        private boolean assertAllValid() {
            // Assert that all remaining builders are still valid.
            for (StringBuilderState builder : builders) {
                assert builder.isMaterializable();
            }
            return true;
        }

        private void createStrings() {
            assert assertAllValid();
            if (builders.size() == 0) {
                // nothing to optimize
                return;
            }

            graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "Before createStrings");

            // Every list is added before any builder is materialized, so a list can take another
            // builder's toString node as input and have it redirected when that builder's
            // materialize replaces its usages.
            for (StringBuilderState builder : builders) {
                assert builder.isActive();
                // The new list takes the toString node's source position.
                try (DebugCloseable nsp = builder.root.withNodeSourcePosition()) {
                    ValueListNode node = new ValueListNode(builder.getAppendedValues(), builder.getAppendKinds(), constants.getStringStamp());

                    builder.result = graph.add(node);
                }
            }

            for (StringBuilderState builder : builders) {
                assert builder.isActive();
                builder.materialize(builder.result);
            }
        }

        /**
         * Lists reach here only after materialize, so a list that fed another builder's toString
         * is now an input of that builder's list.
         */
        private void mergeStrings() {
            ListIterator<StringBuilderState> i = builders.listIterator();
            while (i.hasNext()) {
                StringBuilderState builder = i.next();
                assert builder.isActive();
                ValueListNode node = builder.result;
                // A list used only by another list is spliced into it: an inner list [a, b] inside
                // an outer list [x, inner, y] gives the merged list [x, a, b, y], with the kinds
                // spliced the same way.
                if (node.hasExactlyOneUsage() && node.singleUsage() instanceof ValueListNode) {
                    ValueListNode next = (ValueListNode) node.singleUsage();
                    List<ValueNode> inputs = new ArrayList<>();
                    List<ExpansionKind> kinds = new ArrayList<>();
                    NodeInputList<ValueNode> values = next.getValues();
                    List<ExpansionKind> kindList = next.getValueTypes();
                    for (int j = 0; j < values.count(); j++) {
                        if (values.get(j) == node) {
                            inputs.addAll(node.getValues());
                            kinds.addAll(node.getValueTypes());
                        } else {
                            inputs.add(values.get(j));
                            kinds.add(kindList.get(j));
                        }
                    }
                    try (DebugCloseable nsp = next.withNodeSourcePosition()) {
                        ValueListNode merged = new ValueListNode(inputs, kinds, constants.getStringStamp());
                        builder.result = graph.add(merged);
                        graph.getDebug().log("Merged %s and %s into %s", node, next, merged);

                        // The merged list replaces the outer one in control flow, and the inner
                        // one is removed with inputs left unused; any builder whose result was the
                        // outer list now points at the merged list.
                        graph.replaceFixedWithFixed(next, merged);
                        GraphUtil.removeFixedWithUnusedInputs(node);
                        for (StringBuilderState b : builders) {
                            if (b.result == next) {
                                b.result = merged;
                            }
                        }
                    }
                    // This builder's content now lives in the merged list, so it is dropped from
                    // builders and not built on its own.
                    builder.invalidate(null);
                    i.remove();
                }
            }
        }

        /**
         * Builds the string nodes for each builder still in the list, after all merging is done.
         */
        void finishStrings() {
            performedCounter.add(this.graph.getDebug(), builders.size());
            for (StringBuilderState builder : builders) {
                assert builder.isActive();
                ValueListNode values = builder.result;
                buildStringNodes(values, values.getValues(), values.getValueTypes());
                finishedCount++;
            }
        }

        /**
         * Convert a ValueListNode into the nodes computing the string: a new array filled by a chain of writes, wrapped in
         * a virtual String instance committed by a CommitAllocationNode.
         *
         * @param oldNode the ValueListNode being transformed
         * @param values the list of values to append
         * @param types the types of each value
         */
        private void buildStringNodes(ValueListNode oldNode, NodeInputList<ValueNode> values, List<ExpansionKind> types) {
            try (DebugCloseable nsp = oldNode.withNodeSourcePosition()) {
                int count = values.count();
                ConstantNode intZero = ConstantNode.forInt(0, graph);
                ConstantNode intOne = ConstantNode.forInt(1, graph);
                // lengths holds each value's length in chars, and codersEarly holds its coder bit,
                // or null when the value contributes none.
                ValueNode[] lengths = new ValueNode[values.count()];

                ValueNode[] codersEarly = new ValueNode[values.count()];
                // The combined coder starts Latin-1, or UTF16 where the layout has a coder but
                // compact strings are off, since then every string is UTF16.
                ValueNode totalMask = constants.isCompact() && !constants.isCompactStrings() ? intOne : intZero;
                for (int i = 0; i < count; i++) {
                    ValueNode mask = null;
                    ValueNode valueLength;
                    ExpansionKind kind = types.get(i);
                    ValueNode value = values.get(i);
                    // A char has length 1; with compact strings its bit is 1 exactly when the char
                    // is above 0xFF, so 0x41 gives 0 and 0x100 gives 1.
                    if (kind == ExpansionKind.Char) {
                        valueLength = intOne;

                        if (constants.isCompactStrings()) {
                            LogicNode beyondLatin1 = (LogicNode) graph.addWithoutUniqueWithInputs(IntegerLessThanNode.create(ConstantNode.forInt(0xFF, graph), value, NodeView.DEFAULT));
                            mask = graph.maybeAddOrUnique(ConditionalNode.create(beyondLatin1, intOne, intZero, NodeView.DEFAULT));
                        }
                    } else {
                        // Other kinds get their length node from StringLengthNode; a fixed one is
                        // placed before the list so that it runs first.
                        ValueNode lengthNode = StringLengthNode.lengthOf(values.get(i), kind, constants);
                        valueLength = graph.addOrUniqueWithInputs(lengthNode);

                        if (valueLength instanceof FixedWithNextNode) {
                            graph.addBeforeFixed(oldNode, (FixedWithNextNode) valueLength);
                        }

                        // For string kinds the bit is the coder, read at compile time from a
                        // constant, or otherwise loaded from the value by a node placed before the
                        // list.
                        if (constants.isCompactStrings() && kind.isString()) {
                            if (value.isJavaConstant()) {
                                mask = constants.getCoder(value.asJavaConstant()) == 0 ? intZero : intOne;
                            } else {
                                FieldLoadNode coderLoad = graph.add(new FieldLoadNode(value));
                                graph.addBeforeFixed(oldNode, coderLoad);
                                mask = coderLoad;
                            }
                        }

                    }

                    if (mask != null) {
                        /*
                         * The combined coder is the OR of the coders of all values, so the result is Latin-1 only if every
                         * coder is 0.
                         */
                        totalMask = graph.addOrUniqueWithInputs(OrNode.create(totalMask, mask, NodeView.DEFAULT));
                    }
                    // A constant length is never negative.
                    assert !valueLength.isJavaConstant() || valueLength.asJavaConstant().asInt() >= 0;
                    lengths[i] = valueLength;
                    codersEarly[i] = mask;
                }

                // The length is the sum of the char lengths shifted left by the combined coder:
                // "ab" plus char 0xE9 gives 3 << 0 = 3, while with char 0x100 instead it gives 3
                // << 1 = 6. With no values it is a constant 0.
                ValueNode length;
                if (lengths.length == 0) {
                    length = intZero;
                } else {
                    length = lengths[0];
                    for (int i = 1; i < count; i++) {
                        length = graph.addOrUniqueWithInputs(AddNode.create(length, lengths[i], NodeView.DEFAULT));
                    }

                    length = graph.addOrUniqueWithInputs(LeftShiftNode.create(length, totalMask, NodeView.DEFAULT));
                }

                // The array is allocated before the list node. Each write node gets the previous
                // write as its starting position, the first one constant 0, so the values are
                // written in list order.
                FixedWithNextNode tmp1 = graph.add(new NewArrayNode(constants.getElementType(), length, false));
                graph.addBeforeFixed(oldNode, tmp1);
                ValueNode startingWrite = intZero;
                for (int i = 0; i < count; i++) {
                    VirtualArrayWriteNode writeValue = graph.add(new VirtualArrayWriteNode(startingWrite, tmp1, values.get(i), lengths[i], codersEarly[i], totalMask, types.get(i)));
                    graph.addBeforeFixed(oldNode, writeValue);
                    startingWrite = writeValue;
                }

                // The anchor fixes the filled array in control flow after the last write, before
                // it is stored into the String.
                FixedWithNextNode value = graph.add(new FixedValueAnchorNode(tmp1));
                graph.addBeforeFixed(oldNode, value);

                // Replace the ValueListNode by a virtual String committed by a CommitAllocationNode
                CommitAllocationNode commit = oldNode.graph().add(new CommitAllocationNode());
                graph.addBeforeFixed(oldNode, commit);
                VirtualObjectNode ec = (VirtualObjectNode) oldNode.graph().add(new VirtualInstanceNode(constants.getStringType(), true));
                // The commit holds only this one virtual object, so its id is 0.
                ec.setObjectId(0);
                AllocatedObjectNode recursive = oldNode.graph().addWithoutUnique(new AllocatedObjectNode(ec));
                commit.getVirtualObjects().add(ec);
                recursive.setCommit(commit);
                List<ValueNode> entries = commit.getValues();
                // Field values follow the order returned by getInstanceFields: coder gets the
                // combined coder, value gets the anchored array, and every other field gets its
                // kind's default.
                for (ResolvedJavaField f : constants.getStringType().getInstanceFields(true)) {
                    if (f.getName().equals("coder")) {
                        entries.add(totalMask);
                    } else if (f.getName().equals("value")) {
                        entries.add(value);
                    } else {
                        entries.add(ConstantNode.defaultForKind(f.getJavaKind(), oldNode.graph()));
                    }
                }
                // The single object has no locks and is not forced to stay virtual.
                commit.addLocks(Collections.emptyList());
                commit.getEnsureVirtual().add(false);
                assert commit.verify();

                // Users of the list now see the committed String, and the list leaves control
                // flow.
                oldNode.replaceAtUsages(recursive);
                graph.removeFixed(oldNode);
            }
        }

        @Override
        public StringExpansion getInfo(ValueNode value) {
            // Walk through macro node receivers and pi nodes to find the builder for this value.
            ValueNode base = value;
            StringBuilderState state = builderByNode.get(base);
            while (state == null) {
                if (base instanceof AbstractMacroNode) {
                    base = ((AbstractMacroNode) base).getReceiver();
                    state = builderByNode.get(base);
                } else if (base instanceof PiNode) {
                    base = ((PiNode) base).getOriginalNode();
                    state = builderByNode.get(base);
                } else {
                    break;
                }
            }

            // A failed lookup is only logged, and dumped if requested; it invalidates nothing by
            // itself.
            if (state == null) {
                DebugContext debug = graph.getDebug();
                if (StringConcatOptions.OptStringConcatDump.getValue(value.getOptions())) {
                    debug.forceDump(graph, "findStringBuilder failed for %1s", value);
                }
                debug.log("findStringBuilder failed for %1s", value);
            }
            // An active builder without a record on this path, for example after its toString or
            // on a branch it was not allocated on, is invalidated. Null is returned in that case
            // and whenever no active builder is found.
            if (state != null && state.isActive()) {
                AppendRecord appendState = getAppendStates().get(state);
                if (appendState == null) {
                    state.invalidate(value);
                }
                return appendState;
            }
            return null;
        }

        @Override
        public Emitter createEmitter(ValueNode oldValue, ValueNode copy) {
            // This state is what a later builder finds when its toString result feeds the copy.
            StringBuilderFolder.StringCopyState removed = new StringBuilderFolder.StringCopyState(oldValue, copy);
            /*
             * The copy state is keyed by the copy, not by the old value.
             */
            stateByNode.put(copy, removed);
            return removed;
        }

        @Override
        public Emitter createTypedEmitter(ValueNode oldValue, ExpansionKind kind, ValueNode value) {
            // Keyed by the original value, because that is what a builder appends and what absorb
            // looks for.
            StringBuilderFolder.VirtualStringState removed = new StringBuilderFolder.VirtualStringState(oldValue, kind, value);
            stateByNode.put(oldValue, removed);
            return removed;
        }

        @Override
        public void emitTo(ValueNode newValue, Emitter emitter) {
            // A claimed builder's emitter receives its toString node, and markRoot builds the
            // builder's appended list from its record chain.
            if (emitter instanceof StringBuilderFolder.MaterializedStringState) {
                AppendRecord state = ((StringBuilderFolder.MaterializedStringState) emitter).state;
                state.markRoot(newValue);

                // The builder must still have a record on this path when its toString arrives.
                assert getAppendStates().get(state.builder) != null;
                /*
                 * Once we see the toString, we no longer need to track appends. We retain the invalidation
                 * data, so any appends we see in the future will be stopped.
                 */
                getAppendStates().removeKey(state.builder);
            }
            // Every emitter is registered under the value it produced; a MaterializedStringState
            // sits under the toString node until materialize moves it to the list.
            stateByNode.put(newValue, (StringBuilderFolder.StringState) emitter);
        }
    }

    /**
     * Merge state of one path: each builder mapped to its newest AppendRecord. Copies share the
     * records, so a record left unchanged on every path remains the very same object.
     */
    class StringBuilderMergeState extends MergeableState<StringBuilderMergeState> implements Cloneable {

        final EconomicMap<StringBuilderFolder.StringBuilderState, AppendRecord> states;

        StringBuilderMergeState(EconomicMap<StringBuilderFolder.StringBuilderState, AppendRecord> copyStates) {
            states = EconomicMap.create(copyStates);
        }

        StringBuilderMergeState() {
            states = EconomicMap.create();
        }

        public StringBuilderMergeState copyStates() {
            return new StringBuilderMergeState(states);
        }

        /**
         * A builder survives a merge only if every incoming state holds the identical record;
         * otherwise it is invalidated and dropped. Builders missing from this state are not added,
         * so a builder that appends on one branch only is given up.
         */
        @Override
        public boolean merge(AbstractMergeNode merge, List<StringBuilderMergeState> withStates) {
            MapCursor<StringBuilderFolder.StringBuilderState, AppendRecord> entries = states.getEntries();
            while (entries.advance()) {

                AppendRecord appendState = entries.getValue();
                for (StringBuilderMergeState aggregationState : withStates) {
                    AppendRecord other = aggregationState.states.get(entries.getKey());
                    // Identity comparison; a predecessor without an entry yields null, which also
                    // counts as differing.
                    if (appendState != other) {
                        entries.getKey().invalidate(appendState.value);
                        entries.remove();
                        logStringConcat(merge.graph(), "Merging with differing append states %s %s", appendState, other);
                        break;
                    }
                }
            }
            return true;
        }

        @Override
        public StringBuilderMergeState clone() {
            return copyStates();
        }
    }

    /**
     * One link of a builder's append chain: the builder, the appended value with its kind, and the
     * record before it. The value-less record from trackAllocation starts each chain.
     */
    class AppendRecord implements StringExpansion {
        StringBuilderFolder.StringBuilderState builder;
        private ExpansionKind kind;
        private ValueNode value;
        private AppendRecord previous;

        AppendRecord(StringBuilderFolder.StringBuilderState builder, ExpansionKind kind, ValueNode value, AppendRecord previous) {
            this.builder = builder;
            this.kind = kind;
            this.value = value;
            this.previous = previous;
        }

        AppendRecord(StringBuilderFolder.StringBuilderState builder) {
            this.builder = builder;
        }

        /**
         * Called on the builder's current record; for an append it creates a record linked to this
         * one, which becomes current through addAppend.
         */
        @Override
        public void lowerCheck(AbstractMacroNode node, ExpansionKind kind, ValueNode value) {
            // An append that arrives after the builder was claimed deactivates it.
            if (builder.claimed) {
                builder.active = false;
            } else {
                if (builder.firstNode == null) {
                    // The init must come directly on the allocation's record; otherwise the
                    // builder is given up.
                    if (!(node instanceof StringBuilderInitNode) || this.previous != null) {
                        builder.invalidate(node);
                        return;
                    }
                    builder.firstNode = node;
                }
                // new StringBuilder(null) throws NullPointerException, which a folded string
                // cannot do, so an argument that may be null leaves the builder unfolded.
                if (kind == ExpansionKind.StringNullCheck && !StampTool.isPointerNonNull(value)) {
                    builder.invalidate(node);
                    return;
                }

                // A new record is made only while the builder is active; an inactive builder keeps
                // its current record.
                if (builder.active) {
                    AppendRecord state = new AppendRecord(builder, kind, value, this);
                    builder.addAppend(node, state);
                }
            }
        }

        /**
         * Claims the builder for materialization; returns null if it was already claimed.
         */
        @Override
        public Emitter createNew() {
            return builder.beginMaterialization(this);
        }

        /**
         * Records node as a member of the builder without adding a value, so the current record
         * stays the same.
         */
        @Override
        public void finish(ValueNode node) {
            recordNode(node);
        }

        /**
         * Records the toString node and builds the appended list from this record backwards;
         * setRoot asserts that the builder was claimed first.
         */
        public void markRoot(ValueNode node) {
            assert node instanceof StringBuilderToStringNode;
            builder.addAppend(node, this);
            builder.setRoot((StringBuilderToStringNode) node, this);
        }

        public void recordNode(ValueNode node) {
            builder.addAppend(node, this);
        }
    }

    /**
     * Fixed nodes are unlinked from control flow and floating ones are killed, each together with
     * inputs left unused.
     */
    private static void removeWithUnusedInputs(ValueNode node) {
        if (node instanceof FixedWithNextNode) {
            // Can cast to FixedWithNextNode here because unwrapped values should be either Fixed or Floating
            GraphUtil.removeFixedWithUnusedInputs((FixedWithNextNode) node);
        } else {
            assert node instanceof FloatingNode;
            GraphUtil.killWithUnusedFloatingInputs(node);
        }
    }

    /**
     * Replacements delegate that returns no inline substitution for methods the string
     * concatenation plugins handle and forwards every other request.
     */
    public static final class PluginAwareReplacements extends DelegatingReplacements {

        private final InvocationPlugins invocationPlugins = new InvocationPlugins();

        protected PluginAwareReplacements(Replacements replacements) {
            super(replacements);
            // The plugins are registered into this private InvocationPlugins, which is used only
            // for the lookup in hasInvocationPlugin.
            StringConcatPlugin.registerPlugins(invocationPlugins);
        }

        @Override
        public StructuredGraph getInlineSubstitution(ResolvedJavaMethod method, int invokeBci, Invoke.InlineControl inlineControl, boolean trackNodeSourcePosition, NodeSourcePosition replaceePosition,
                        StructuredGraph.AllowAssumptions allowAssumptions, OptionValues options) {
            if (!hasInvocationPlugin(method)) {
                return delegate.getInlineSubstitution(method, invokeBci, inlineControl, trackNodeSourcePosition, replaceePosition, allowAssumptions, options);
            }
            return null;
        }

        private boolean hasInvocationPlugin(ResolvedJavaMethod method) {
            return invocationPlugins.lookupInvocation(method) != null;
        }

    }
}
