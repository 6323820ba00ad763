/*
 * Exercises the HotSpot instrumentation support: profiling points registered under string keys,
 * counters in raw memory that compiled code increments, and the JSON dump read back as PGO
 * profiles. add mimics compiled code: it asks the counter store for the base address of a slot's
 * buffer and writes at the slot's index within that buffer. All tests share the single instance
 * from InstrumentationSupport.instance(), so points and counters registered by one test stay for
 * the others, and each test uses its own keys. Results are checked by parsing the dump with
 * Jackson and PGOProfiles.fromJson.
 */
package com.oracle.graal.enterprise.hotspot.shared;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Arrays;

import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.serviceprovider.GraalUnsafeAccess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.ConditionalProfilingPoint;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.HotnessProfilingPoint;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.InvokeProfilingPoint;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.PGOProfiles;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.runtime.JVMCI;
import sun.misc.Unsafe;

class HotSpotInstrumentationSupportTest {
    /**
     * Resolves JDK methods and types so the support can assign them the ids used in keys and in
     * the dump.
     */
    private static final MetaAccessProvider META_ACCESS = JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess();
    private static final Unsafe UNSAFE = GraalUnsafeAccess.getUnsafe();

    private static HotSpotInstrumentationSupport support() {
        // The cast succeeds only if the installed instance is the HotSpot implementation.
        // Otherwise every test fails with ClassCastException.
        return (HotSpotInstrumentationSupport) InstrumentationSupport.instance();
    }

    /** Adds to a slot as compiled code does: at the storage address plus the slot's index there. */
    private static void add(int slot, long value) {
        // allocateCounter takes the slot in a one-element array and rewrites it to the index
        // within its buffer. It returns a constant node holding that buffer's base address; for
        // example, slot 0x20003 comes back as index 3.
        int[] index = {slot};
        long address = ((JavaConstant) ((ConstantNode) support().getCounters().allocateCounter(index)).getValue()).asLong();
        // Slots are 8-byte longs, so the slot lies at base plus 8 times its index. The value is
        // read, increased and written back.
        UNSAFE.putLong(address + 8L * index[0], UNSAFE.getLong(address + 8L * index[0]) + value);
    }

    private static PGOProfiles.PointEntry find(PGOProfiles.PointEntry[] points, String methodBciList) {
        // Points are dumped under their "id@bci" keys. A key that was not dumped makes orElseThrow
        // fail the test.
        return Arrays.stream(points).filter(p -> p.methodBciList.equals(methodBciList)).findFirst().orElseThrow();
    }

    @Test
    void countersOfAMethodAreDumpedToAFileAndReadBack(@TempDir Path dir) throws Exception {
        HotSpotInstrumentationSupport support = support();
        // The method's id is the first half of every key below, for example "<id>@0" for the
        // hotness point at bci 0.
        int method = support.getMethodID(META_ACCESS.lookupJavaMethod(String.class.getMethod("indexOf", int.class)));
        HotnessProfilingPoint hotness = new HotnessProfilingPoint();
        // Each target is paired with the value at the same position in the second array. The dump
        // writes one triple per target: the target, its paired value and its count.
        ConditionalProfilingPoint branch = new ConditionalProfilingPoint(new int[]{7, 12}, new int[]{0, 1});
        support.getHotnessPoints().put(method + "@0", hotness);
        support.getConditionalPoints().put(method + "@3", branch);
        // Hotness ends at 5. Target 12 gets 2 + 1 = 3. Target 7 is never touched and stays 0.
        add(hotness.counter(), 5);
        add(branch.counterFor(12), 2);
        add(branch.counterFor(12), 1);

        Path file = dir.resolve("profile.iprof");
        // dumpToFile is expected to return null here, and the file it wrote is then parsed.
        assertNull(support.dumpToFile(file));
        PGOProfiles read = PGOProfiles.fromJson(new ObjectMapper().readValue(file.toFile(), Object.class));

        assertArrayEquals(new long[]{5}, find(read.hotnessPoints, method + "@0").records);
        // Two triples: target 7 with paired value 0 and count 0, then target 12 with paired value
        // 1 and count 3.
        assertArrayEquals(new long[]{7, 0, 0, 12, 1, 3}, find(read.conditionalPoints, method + "@3").records);
        // The method table in the dump maps the numeric id back to the method name.
        assertEquals("indexOf", read.methods.stream().filter(m -> m.id == method).findFirst().orElseThrow().methodName);
    }

    @Test
    void receiverTypesOfAnInvokeAreDumpedUpToTheFirstEmptySlot() throws Exception {
        HotSpotInstrumentationSupport support = support();
        int first = support.getTypeID(META_ACCESS.lookupJavaType(Integer.class));
        int second = support.getTypeID(META_ACCESS.lookupJavaType(Long.class));
        // Compiled code stores type ids in slots that start as 0, so no type may have id 0.
        support.typeEntries(true).forEach(type -> assertNotEquals(0, type.id, type.typeName));

        InvokeProfilingPoint invoke = new InvokeProfilingPoint();
        support.getInvokePoints().put("invoke@9", invoke);
        // An invoke point's range holds MAX_PROFILED_TYPES type-id slots followed by the same
        // number of count slots, so type slot i has its count at offset + MAX_PROFILED_TYPES + i.
        add(invoke.offset, first);
        add(invoke.offset + InvokeProfilingPoint.MAX_PROFILED_TYPES, 4);
        add(invoke.offset + 1, second);
        add(invoke.offset + InvokeProfilingPoint.MAX_PROFILED_TYPES + 1, 2);

        // dump() gives the JSON without a file, and it is parsed the same way as the file.
        PGOProfiles read = PGOProfiles.fromJson(new ObjectMapper().readValue(support.dump(), Object.class));
        // Records alternate type id and count. They stop at the first type slot still 0, so the
        // unused slots add nothing.
        assertArrayEquals(new long[]{first, 4, second, 2}, find(read.invokePoints, "invoke@9").records);
    }

    @Test
    void slotsArePlacedInConsecutiveRangesAndSpreadOverBuffers() {
        InvokeProfilingPoint invoke = new InvokeProfilingPoint();
        // Constructing a point reserves the next consecutive range. The invoke point takes 2 *
        // MAX_PROFILED_TYPES slots, so the hotness point made next starts right after it.
        assertEquals(invoke.offset + 2 * InvokeProfilingPoint.MAX_PROFILED_TYPES, new HotnessProfilingPoint().offset);

        // A buffer holds 0x20000 slots; slot 0x20003 is slot 3 of the second buffer.
        int[] index = {0x20003};
        support().getCounters().allocateCounter(index);
        // The one-element array now holds the index within the buffer.
        assertEquals(3, index[0]);
        CounterStore store = (CounterStore) support().getCounters();
        // Reading slot 3 before the add shows that the add to slot 0x20003 leaves the first buffer
        // untouched.
        long firstBufferSlot = store.readCounter(3);
        add(0x20003, 6);
        // readCounter takes the global slot number and finds the buffer and index itself.
        assertEquals(6, store.readCounter(0x20003));
        assertEquals(firstBufferSlot, store.readCounter(3));
    }
}
