/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.graphbuilderconf;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin.Receiver;
import org.graalvm.compiler.nodes.spi.Replacements;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.Signature;

/**
 * The invocation plugins of a graph builder, found by declaring class, method name and parameter
 * types. A registration whose first parameter type is {@link Receiver} is for an instance method.
 */
public class InvocationPlugins {

    /** Registers plugins for the methods of one class. */
    public static class Registration {
        private final InvocationPlugins plugins;
        private final String declaringClass;

        public Registration(InvocationPlugins plugins, Type declaringType) {
            this(plugins, declaringType.getTypeName(), null);
        }

        /**
         * This stub drops the replacements argument. Graal's Registration keeps it so that it can
         * register method substitutions for the class.
         */
        public Registration(InvocationPlugins plugins, String declaringClassName, Replacements replacements) {
            this.plugins = plugins;
            this.declaringClass = declaringClassName;
        }

        public void register1(String name, Type arg1, InvocationPlugin plugin) {
            plugins.register(plugin, declaringClass, name, arg1);
        }

        public void register2(String name, Type arg1, Type arg2, InvocationPlugin plugin) {
            plugins.register(plugin, declaringClass, name, arg1, arg2);
        }

        public void register3(String name, Type arg1, Type arg2, Type arg3, InvocationPlugin plugin) {
            plugins.register(plugin, declaringClass, name, arg1, arg2, arg3);
        }

        /** Like register2, for a method the class may not declare. */
        public void registerOptional2(String name, Type arg1, Type arg2, InvocationPlugin plugin) {
            register2(name, arg1, arg2, plugin);
        }

        public void registerOptional3(String name, Type arg1, Type arg2, Type arg3, InvocationPlugin plugin) {
            register3(name, arg1, arg2, arg3, plugin);
        }

        public void registerOptional6(String name, Type arg1, Type arg2, Type arg3, Type arg4, Type arg5, Type arg6, InvocationPlugin plugin) {
            plugins.register(plugin, declaringClass, name, arg1, arg2, arg3, arg4, arg5, arg6);
        }
    }

    private final Map<String, InvocationPlugin> registrations = new HashMap<>();
    private final List<Predicate<ResolvedJavaType>> intrinsificationPredicates = new ArrayList<>();

    public void register(InvocationPlugin plugin, Type declaringClass, String name, Type... argumentTypes) {
        register(plugin, declaringClass.getTypeName(), name, argumentTypes);
    }

    private void register(InvocationPlugin plugin, String declaringClass, String name, Type... argumentTypes) {
        boolean hasReceiver = argumentTypes.length > 0 && argumentTypes[0] == Receiver.class;
        StringBuilder key = new StringBuilder(declaringClass).append('.').append(name).append('(');
        for (int i = hasReceiver ? 1 : 0; i < argumentTypes.length; i++) {
            key.append(argumentTypes[i].getTypeName()).append(';');
        }
        registrations.put(key.append(')').toString(), plugin);
    }

    /** The plugin registered for the method, or null. */
    public InvocationPlugin lookupInvocation(ResolvedJavaMethod method) {
        Signature signature = method.getSignature();
        StringBuilder key = new StringBuilder(method.getDeclaringClass().toJavaName()).append('.').append(method.getName()).append('(');
        for (int i = 0; i < signature.getParameterCount(false); i++) {
            key.append(signature.getParameterType(i, null).toJavaName()).append(';');
        }
        return registrations.get(key.append(')').toString());
    }

    /** The registered plugins by method, written as declaring class, name and parameter types, in name order. */
    public SortedMap<String, InvocationPlugin> getRegistrations() {
        return Collections.unmodifiableSortedMap(new TreeMap<>(registrations));
    }

    /** Limits intrinsification of the registered methods to the types the predicate accepts. */
    public void registerIntrinsificationPredicate(Predicate<ResolvedJavaType> predicate) {
        // This stub only stores the predicate and never reads it, so lookupInvocation returns a
        // registered plugin whatever the declaring type. Graal consults these predicates when it
        // decides whether a registered method may be intrinsified.
        intrinsificationPredicates.add(predicate);
    }
}
