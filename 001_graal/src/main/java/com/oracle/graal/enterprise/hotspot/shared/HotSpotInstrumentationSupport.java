/*
 * Assigns profile ids to types and methods and keeps the entries the profile dump is built from.
 * One lock guards both id maps and both counters. getMethodID calls getTypeID while holding that
 * lock, which works because Java monitors are reentrant, and the two calls touch different maps.
 * The entry lists are synchronized lists: code that appends gets the live list, and readers get
 * snapshots. Counter values are read from the CounterStore, which is also exposed as this object's
 * ProfileStore.
 */
package com.oracle.graal.enterprise.hotspot.shared;

import com.oracle.graal.enterprise.instrumentation.ProfileStore;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.runtime.JVMCI;

import org.graalvm.compiler.api.runtime.GraalJVMCICompiler;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.hotspot.meta.HotSpotJITClassInitializationPlugin;
import org.graalvm.compiler.java.LambdaUtils;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.util.Providers;
import org.graalvm.compiler.runtime.RuntimeProvider;

/**
 * Hands out dense ids for types and methods in the order they are first asked for, and records one
 * entry per id for the profile dump. Method ids start at 0, type ids at 1: compiled code stores type
 * ids in counter slots, where 0 marks a slot no type has taken yet.
 */
public final class HotSpotInstrumentationSupport extends InstrumentationSupport {

    /**
     * Guards typeCounter, typeIds, methodCounter and methodIds.
     */
    private final Object lock = new Object();
    private int typeCounter = 1;
    /**
     * Keyed by class name, so two types with the same name share one id.
     */
    private final Map<String, Integer> typeIds = new HashMap<>();
    private int methodCounter;
    private final Map<ResolvedJavaMethod, Integer> methodIds = new HashMap<>();
    /**
     * Appended to under lock, but typeEntries(true) reads it without that lock, so the list
     * carries its own monitor.
     */
    private final List<PGOProfiles.TypeEntry> typeEntries = Collections.synchronizedList(new ArrayList<>());
    private final List<PGOProfiles.MethodEntry> methodEntries = Collections.synchronizedList(new ArrayList<>());
    private final CounterStore counters = new CounterStore(this);

    @Override
    protected long readCounters(int index) {
        return counters.readCounter(index);
    }

    @Override
    public int getTypeID(ResolvedJavaType type) {
        synchronized (lock) {
            // A new id is taken only for a name not yet mapped. The map key stays the plain class
            // name even when the recorded entry uses a stable lambda name.
            return typeIds.computeIfAbsent(type.toClassName(), new Function<String, Integer>() {
                @Override
                public Integer apply(String name) {
                    int id = typeCounter++;
                    if (LambdaUtils.isLambdaType(type)) {
                        OptionValues options = new OptionValues(OptionValues.newOptionMap());
                        DebugContext debug = new DebugContext.Builder(options, Collections.emptyList()).build();
                        Providers providers = ((GraalJVMCICompiler) JVMCI.getRuntime().getCompiler()).getGraalRuntime().getCapability(RuntimeProvider.class).getHostBackend().getProviders();
                        // Lambda classes are named by LambdaUtils.findStableLambdaName, called
                        // with fresh default options, a new debug context and the host backend's
                        // providers.
                        name = LambdaUtils.findStableLambdaName(new HotSpotJITClassInitializationPlugin(), providers, type, options, debug, this);
                        assert name.startsWith("L") && name.endsWith(";");
                        // Turns the returned descriptor into a dotted class name, e.g. Lcom/x/Foo;
                        // becomes com.x.Foo.
                        name = name.substring(1, name.length() - 1).replace('/', '.');
                    }
                    PGOProfiles.TypeEntry entry = new PGOProfiles.TypeEntry(id, name);
                    typeEntries(false).add(entry);
                    return id;
                }
            });
        }
    }

    @Override
    public int getMethodID(ResolvedJavaMethod method) {
        synchronized (lock) {
            return methodIds.computeIfAbsent(method, new Function<ResolvedJavaMethod, Integer>() {
                @Override
                public Integer apply(ResolvedJavaMethod m) {
                    // Parameter, return and declaring types are resolved against the declaring
                    // class and registered through getTypeID, so every type a method entry refers
                    // to also has a type entry.
                    ResolvedJavaType type = method.getDeclaringClass();
                    int id = methodCounter++;
                    JavaType[] parType = method.getSignature().toParameterTypes(null);
                    int[] types = new int[parType.length];
                    for (int i = 0; i < types.length; i++) {
                        types[i] = getTypeID(parType[i].resolve(type));
                    }
                    JavaType retType = method.getSignature().getReturnType(type);
                    int retId = getTypeID(retType.resolve(type));
                    // Entry holds the method id, name, declaring type id, return type id and
                    // parameter type ids.
                    PGOProfiles.MethodEntry entry = new PGOProfiles.MethodEntry(id, method.getName(), getTypeID(type), retId, types);
                    methodEntries(false).add(entry);
                    return id;
                }
            });
        }
    }

    @Override
    public List<PGOProfiles.TypeEntry> typeEntries(boolean toCopy) {
        if (toCopy) {
            // Copying while holding the list's own monitor keeps appends from other threads out
            // during the traversal, as Collections.synchronizedList requires.
            synchronized (typeEntries) {
                return new ArrayList<>(typeEntries);
            }
        }
        // With toCopy false the live list is returned; getTypeID and getMethodID append through
        // this path.
        return typeEntries;
    }

    @Override
    public List<PGOProfiles.MethodEntry> methodEntries(boolean toCopy) {
        if (toCopy) {
            synchronized (methodEntries) {
                return new ArrayList<>(methodEntries);
            }
        }
        return methodEntries;
    }

    public ProfileStore getCounters() {
        return counters;
    }
}
