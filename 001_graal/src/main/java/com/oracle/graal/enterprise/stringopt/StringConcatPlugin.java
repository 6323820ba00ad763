/*
 * Intercepts calls on StringBuilder, StringBuffer, String and Integer while graphs are built, and
 * swaps each for a macro node that the expansion later rewrites. registerPlugins binds one plugin
 * instance per method, each with its kind. The graph builder calls the apply overload that matches
 * the call's arity, and the kind picks the node to create. Calls that return a value (append,
 * toString, Integer.toString) push their node as the result, while constructors only add theirs.
 */
package com.oracle.graal.enterprise.stringopt;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.nodes.CallTargetNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.compiler.replacements.nodes.MacroNode;

public class StringConcatPlugin implements InvocationPlugin {

    /**
     * Kinds are fixed by the registrations below; fromName uses Enum.valueOf, so an unknown name
     * throws IllegalArgumentException.
     */
    enum PluginKind {
        STRINGINIT,
        STRINGBUILDERINIT,
        APPEND,
        INTEGERTOSTRING,
        TOSTRING;

        public static PluginKind fromName(String n) {
            return valueOf(PluginKind.class, n);
        }
    }

    private final PluginKind kind;

    public StringConcatPlugin(PluginKind k) {
        kind = k;
    }

    /**
     * One-argument form. append keeps the receiver and the argument and pushes an Object result,
     * the builder, so chained appends can flow on. Integer.toString is static, so only the
     * argument is passed and the invoke kind is Static. TOSTRING has no one-argument method, so it
     * ends in an internal error here.
     */
    public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode arg1) {
        if (kind == PluginKind.APPEND) {
            b.addPush(JavaKind.Object, new TypedValueMacroNode(MacroNode.MacroParams.of(b, CallTargetNode.InvokeKind.Special, targetMethod, receiver.get(), arg1)));
            return true;
        } else if (kind == PluginKind.STRINGBUILDERINIT) {
            b.add(new StringBuilderInitNode(MacroNode.MacroParams.of(b, CallTargetNode.InvokeKind.Special, targetMethod, receiver.get(), arg1)));
            return true;
        } else if (kind == PluginKind.INTEGERTOSTRING) {
            b.addPush(JavaKind.Object, new FirstArgumentNode(MacroNode.MacroParams.of(b, CallTargetNode.InvokeKind.Static, targetMethod, arg1)));
            return true;
        } else if (kind == PluginKind.STRINGINIT) {
            b.add(new StringInitNode(MacroNode.MacroParams.of(b, CallTargetNode.InvokeKind.Special, targetMethod, receiver.get(), arg1)));
            return true;
        }
        throw GraalError.shouldNotReachHere();
    }

    /**
     * Always reports true, marking every plugin of this class as inline-only to the graph builder.
     */
    public boolean inlineOnly() {
        return true;
    }

    /**
     * Receiver-only form, used for toString and the no-argument constructor. The constructor path
     * builds the macro parameters field by field, from the builder's method, bci and return stamp,
     * with only the receiver as an argument. Other kinds return false, which leaves the call to
     * the graph builder.
     */
    public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver) {
        if (kind == PluginKind.TOSTRING) {
            b.addPush(JavaKind.Object, new StringBuilderToStringNode(MacroNode.MacroParams.of(b, CallTargetNode.InvokeKind.Special, targetMethod, receiver.get())));
            return true;
        } else if (kind == PluginKind.STRINGBUILDERINIT) {
            b.add(new StringBuilderInitNode(MacroNode.MacroParams.of(CallTargetNode.InvokeKind.Special, b.getMethod(), targetMethod, b.bci(), b.getInvokeReturnStamp(b.getAssumptions()), receiver.get())));
            return true;
        }
        return false;
    }

    /**
     * Registers the plugins for methods of {@link StringBuilder}, {@link StringBuffer},
     * {@link String} and {@link Integer}.
     */
    public static void registerPlugins(InvocationPlugins plugins) {
        // StringBuilder and StringBuffer get the same seven bindings: constructors taking a
        // String, an int or nothing, append of a String, int or char, and toString. register1 and
        // register2 count the receiver as a parameter.
        InvocationPlugins.Registration sbRegistration = new InvocationPlugins.Registration(plugins, StringBuilder.class);
        sbRegistration.register2("<init>", Receiver.class, String.class, new StringConcatPlugin(PluginKind.STRINGBUILDERINIT));
        sbRegistration.register2("<init>", Receiver.class, Integer.TYPE, new StringConcatPlugin(PluginKind.STRINGBUILDERINIT));
        sbRegistration.register1("<init>", Receiver.class, new StringConcatPlugin(PluginKind.STRINGBUILDERINIT));
        sbRegistration.register2("append", Receiver.class, String.class, new StringConcatPlugin(PluginKind.APPEND));
        sbRegistration.register2("append", Receiver.class, Integer.TYPE, new StringConcatPlugin(PluginKind.APPEND));
        sbRegistration.register2("append", Receiver.class, Character.TYPE, new StringConcatPlugin(PluginKind.APPEND));
        sbRegistration.register1("toString", Receiver.class, new StringConcatPlugin(PluginKind.TOSTRING));

        InvocationPlugins.Registration stringBufferRegistration = new InvocationPlugins.Registration(plugins, StringBuffer.class);
        stringBufferRegistration.register2("<init>", Receiver.class, String.class, new StringConcatPlugin(PluginKind.STRINGBUILDERINIT));
        stringBufferRegistration.register2("<init>", Receiver.class, Integer.TYPE, new StringConcatPlugin(PluginKind.STRINGBUILDERINIT));
        stringBufferRegistration.register1("<init>", Receiver.class, new StringConcatPlugin(PluginKind.STRINGBUILDERINIT));
        stringBufferRegistration.register2("append", Receiver.class, String.class, new StringConcatPlugin(PluginKind.APPEND));
        stringBufferRegistration.register2("append", Receiver.class, Integer.TYPE, new StringConcatPlugin(PluginKind.APPEND));
        stringBufferRegistration.register2("append", Receiver.class, Character.TYPE, new StringConcatPlugin(PluginKind.APPEND));
        stringBufferRegistration.register1("toString", Receiver.class, new StringConcatPlugin(PluginKind.TOSTRING));

        // String gets only its copy constructor, and Integer only the static toString(int), whose
        // plugin has no receiver.
        InvocationPlugins.Registration sRegistration = new InvocationPlugins.Registration(plugins, String.class);
        sRegistration.register2("<init>", Receiver.class, String.class, new StringConcatPlugin(PluginKind.STRINGINIT));

        InvocationPlugins.Registration iRegistration = new InvocationPlugins.Registration(plugins, Integer.class);
        iRegistration.register1("toString", Integer.TYPE, new StringConcatPlugin(PluginKind.INTEGERTOSTRING));
    }
}
