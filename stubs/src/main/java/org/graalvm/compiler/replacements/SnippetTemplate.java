/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.replacements;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.api.replacements.SnippetTemplateCache;
import org.graalvm.compiler.debug.DebugHandlersFactory;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.util.Providers;

import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.Local;
import jdk.vm.ci.meta.LocalVariableTable;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * The graph of a snippet method, copied in place of a node it lowers. The snippet's graph is the
 * one the replacements hand out for the method (graphs are built by hand, not parsed).
 */
public class SnippetTemplate {

    /** A snippet method. */
    public static class SnippetInfo {
        private final ResolvedJavaMethod method;

        SnippetInfo(ResolvedJavaMethod method) {
            this.method = method;
        }

        /** The name of parameter index, or null where the class file keeps no names. */
        String parameterName(int index) {
            int slot = method.isStatic() ? 0 : 1;
            for (int i = 0; i < index; i++) {
                slot += method.getSignature().getParameterKind(i).getSlotCount();
            }
            LocalVariableTable table = method.getLocalVariableTable();
            Local local = table == null ? null : table.getLocal(slot, 0);
            return local == null ? null : local.getName();
        }
    }

    /** The values of a snippet's parameters, added in the order of the parameters. */
    public static class Arguments {
        private final SnippetInfo info;
        private final List<ValueNode> values = new ArrayList<>();

        /**
         * Both stages are ignored here, whereas Graal uses them in the key that picks a template.
         */
        public Arguments(SnippetInfo info, StructuredGraph.GuardsStage guardsStage, LoweringTool.LoweringStage loweringStage) {
            this.info = info;
        }

        /** Binds the next parameter, which must have the name where the class file keeps names. */
        public Arguments add(String name, Object value) {
            int index = values.size();
            if (index >= info.method.getSignature().getParameterCount(false)) {
                throw new IllegalArgumentException("too many arguments for snippet " + info.method.getName());
            }
            String expected = info.parameterName(index);
            if (expected != null && !expected.equals(name)) {
                throw new IllegalArgumentException("argument " + name + " given for parameter " + expected + " of snippet " + info.method.getName());
            }
            // The name check runs on every call here, whereas Graal checks it only under
            // assertions. Values must be nodes here, while Graal also accepts plain constants.
            values.add((ValueNode) value);
            return this;
        }
    }

    /** Moves the usages of the replaced node to the value the snippet returns. */
    public interface UsageReplacer {
        void replace(ValueNode oldNode, ValueNode newNode);
    }

    public static final UsageReplacer DEFAULT_REPLACER = (oldNode, newNode) -> {
        // A null result leaves the old node's usages in place, whereas Graal asserts there are
        // none.
        if (newNode != null) {
            oldNode.replaceAtUsages(newNode);
        }
    };

    /** The snippets of one class, with the providers that find their graphs. */
    public abstract static class AbstractTemplates implements SnippetTemplateCache {
        protected final OptionValues options;
        protected final Providers providers;

        protected AbstractTemplates(OptionValues options, Iterable<DebugHandlersFactory> factories, Providers providers, SnippetReflectionProvider snippetReflection, TargetDescription target) {
            this.options = options;
            this.providers = providers;
        }

        /** The snippet method of the name declared by the class. */
        protected SnippetInfo snippet(Class<?> declaringClass, String methodName) {
            for (Method method : declaringClass.getDeclaredMethods()) {
                // The first method with that name is taken, whereas Graal asserts that the name
                // occurs only once in the class.
                if (method.getName().equals(methodName)) {
                    return new SnippetInfo(providers.getMetaAccess().lookupJavaMethod(method));
                }
            }
            throw new IllegalArgumentException("no snippet " + methodName + " in " + declaringClass.getName());
        }

        /** The template of the snippet the arguments are for. */
        protected SnippetTemplate template(ValueNode replacee, Arguments args) {
            ResolvedJavaMethod method = args.info.method;
            // Each call builds a fresh template, whereas Graal caches templates per argument key
            // and specializes them on constant arguments.
            StructuredGraph snippet = providers.getReplacements().getInlineSubstitution(method, 0, Invoke.InlineControl.Normal, false, null, StructuredGraph.AllowAssumptions.NO, options);
            if (snippet == null) {
                throw new IllegalStateException("no graph for snippet " + method.getName());
            }
            return new SnippetTemplate(snippet);
        }
    }

    private final StructuredGraph snippet;

    SnippetTemplate(StructuredGraph snippet) {
        this.snippet = snippet;
    }

    /**
     * Copies the snippet's body in place of the fixed node replacee, its parameters bound to the
     * arguments, and hands the replacee's usages to the returned value. Returns the map from the
     * snippet's nodes to their copies.
     */
    public UnmodifiableEconomicMap<Node, Node> instantiate(MetaAccessProvider metaAccess, FixedNode replacee, UsageReplacer replacer, Arguments args) {
        StructuredGraph graph = replacee.graph();
        EconomicMap<Node, Node> outside = EconomicMap.create(Equivalence.IDENTITY);
        outside.put(snippet.start(), AbstractBeginNode.prevBegin(replacee));
        List<Node> body = new ArrayList<>();
        ReturnNode returnNode = null;
        for (Node node : snippet.getNodes()) {
            if (node instanceof ParameterNode) {
                outside.put(node, args.values.get(((ParameterNode) node).index()));
            } else if (node != snippet.start()) {
                body.add(node);
                if (node instanceof ReturnNode) {
                    returnNode = (ReturnNode) node;
                }
            }
        }
        UnmodifiableEconomicMap<Node, Node> copies = graph.addDuplicates(body, snippet, body.size(), outside::get);
        FixedWithNextNode fixed = (FixedWithNextNode) replacee;
        FixedNode next = fixed.next();
        fixed.setNext(null);
        fixed.replaceAtPredecessor(copies.get(snippet.start().next()));
        // Exactly one return is used here, whereas Graal merges several returns into one and also
        // accepts a snippet that has none.
        ReturnNode returnCopy = (ReturnNode) copies.get(returnNode);
        ValueNode result = returnCopy.result();
        returnCopy.replaceAtPredecessor(next);
        returnCopy.safeDelete();
        replacer.replace(fixed, result);
        fixed.safeDelete();
        return copies;
    }
}
