/*
 * Keeps profiling counters as 64-bit slots in direct, native-order byte buffers of 0x20000 slots
 * each, created on demand. allocateCounter splits a global counter index into a buffer number and
 * a slot within that buffer, and gives compiled code the buffer's raw base address as a long
 * constant. readCounter splits the index the same way and reads the slot back through a long view.
 */
package com.oracle.graal.enterprise.hotspot.shared;

import com.oracle.graal.enterprise.instrumentation.ProfileStore;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.graalvm.compiler.core.common.spi.ForeignCallsProvider;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;
import org.graalvm.compiler.nodes.extended.ForeignCallNode;
import org.graalvm.compiler.serviceprovider.GraalUnsafeAccess;

import sun.misc.Unsafe;

final class CounterStore extends ProfileStore {

    private static final Unsafe UNSAFE = GraalUnsafeAccess.getUnsafe();

    private static final int BUFFER_SIZE = 0x20000;
    /**
     * Offset of the private address field in java.nio.Buffer, read once through Unsafe; class
     * initialization fails with IllegalStateException if the field is missing.
     */
    private static final long ADDRESS_OFFSET;

    static {
        try {
            Field addressField = Buffer.class.getDeclaredField("address");
            ADDRESS_OFFSET = UNSAFE.objectFieldOffset(addressField);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Only grows; buffer n holds counter indices n*0x20000 through n*0x20000+0x1FFFF.
     */
    private final List<ByteBuffer> buffers = new ArrayList<>();

    CounterStore(InstrumentationSupport profiles) {
        super(profiles);
    }

    @Override
    public synchronized FloatingNode allocateCounter(int[] index) {
        // index is in-out: on return index[0] holds the slot within its buffer. For 0x20005,
        // bufferIndex is 1 and index[0] becomes 5, and at least two buffers exist afterwards.
        int bufferIndex = index[0] / BUFFER_SIZE;
        index[0] = index[0] % BUFFER_SIZE;
        while (bufferIndex >= buffers.size()) {
            // 0x20000 << 3 bytes gives room for 0x20000 longs.
            ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE << 3).order(ByteOrder.nativeOrder());
            buffers.add(buffer);
        }
        ByteBuffer buffer = buffers.get(bufferIndex);
        long address = UNSAFE.getLong(buffer, ADDRESS_OFFSET);
        return ConstantNode.forLong(address);
    }

    @Override
    public ForeignCallNode foreignCallAt(StructuredGraph graph, ValueNode value, int constantHash, ForeignCallsProvider foreignCalls) {
        return null;
    }

    @Override
    public ForeignCallNode foreignCall(StructuredGraph graph, ValueNode value, ForeignCallsProvider foreignCalls) {
        return null;
    }

    long readCounter(int index) {
        int bufferIndex = index / BUFFER_SIZE;
        index %= BUFFER_SIZE;

        // The buffer must already exist from an allocateCounter call, or List.get throws
        // IndexOutOfBoundsException.
        ByteBuffer buffer = buffers.get(bufferIndex);
        return buffer.asLongBuffer().get(index);
    }

}
