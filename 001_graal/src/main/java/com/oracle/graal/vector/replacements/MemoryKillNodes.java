/*
 * Defines four Graal IR node types that stand for bulk memory writes or copies whose exact targets
 * the graph does not track. Each is a void-stamped memory checkpoint that reports killing every
 * memory location, so it acts as a full memory barrier in the graph. The value variants take a
 * base and offset, and the address variants take source and target AddressNode inputs. All four
 * also carry a value and a length and implement Lowerable.
 */
package com.oracle.graal.vector.replacements;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.memory.AbstractMemoryCheckpoint;
import org.graalvm.compiler.nodes.memory.SingleMemoryKill;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.spi.Lowerable;
import org.graalvm.word.LocationIdentity;

public abstract class MemoryKillNodes {
	// @formatter:off

	public static interface MemoryNodeMarker {}

	@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
	public static class ValueStoreKill extends AbstractMemoryCheckpoint implements MemoryNodeMarker, SingleMemoryKill, Lowerable {
		public static final NodeClass<ValueStoreKill> TYPE = NodeClass.create(ValueStoreKill.class);

		@Input protected ValueNode base;
		@Input protected ValueNode offset;
		@Input protected ValueNode value;
		@Input protected ValueNode length;

		protected ValueStoreKill(ValueNode base, ValueNode offset, ValueNode value, ValueNode length) {
			// The void stamp means the node yields no value; its only effect is on memory.
			super(TYPE, StampFactory.forVoid());
			this.base = base;
			this.offset = offset;
			this.value = value;
			this.length = length;
		}

		@Override
		public LocationIdentity getKilledLocationIdentity() {
			return LocationIdentity.ANY_LOCATION;
		}
	}

	@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
	public static class ValueCopyKill extends AbstractMemoryCheckpoint implements MemoryNodeMarker, SingleMemoryKill, Lowerable {
		public static final NodeClass<ValueCopyKill> TYPE = NodeClass.create(ValueCopyKill.class);

		@Input protected ValueNode base;
		@Input protected ValueNode offset;
		@Input protected ValueNode value;
		@Input protected ValueNode length;

		/**
		 * Takes the same operands in the same order as ValueStoreKill.
		 */
		protected ValueCopyKill(ValueNode base, ValueNode offset, ValueNode value, ValueNode length) {
			super(TYPE, StampFactory.forVoid());
			this.base = base;
			this.offset = offset;
			this.value = value;
			this.length = length;
		}

		@Override
		public LocationIdentity getKilledLocationIdentity() {
			return LocationIdentity.ANY_LOCATION;
		}
	}

	@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
	public static class AddressStoreKill extends AbstractMemoryCheckpoint implements MemoryNodeMarker, SingleMemoryKill, Lowerable {
		public static final NodeClass<AddressStoreKill> TYPE = NodeClass.create(AddressStoreKill.class);

		/**
		 * Takes its operands as two AddressNode inputs instead of a base and an offset.
		 */
		@Input protected ValueNode value;
		@Input protected ValueNode length;
		@Input protected AddressNode sourceAddress;
		@Input protected AddressNode targetAddress;

		protected AddressStoreKill(ValueNode value, ValueNode length, AddressNode sourceAddress, AddressNode targetAddress) {
			super(TYPE, StampFactory.forVoid());
			this.value = value;
			this.length = length;
			this.sourceAddress = sourceAddress;
			this.targetAddress = targetAddress;
		}

		@Override
		public LocationIdentity getKilledLocationIdentity() {
			return LocationIdentity.ANY_LOCATION;
		}
	}

	@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
	public static class AddressCopyKill extends AbstractMemoryCheckpoint implements MemoryNodeMarker, SingleMemoryKill, Lowerable {
		public static final NodeClass<AddressCopyKill> TYPE = NodeClass.create(AddressCopyKill.class);

		@Input protected ValueNode value;
		@Input protected ValueNode length;
		@Input protected AddressNode sourceAddress;
		@Input protected AddressNode targetAddress;

		/**
		 * Has the same operand layout as AddressStoreKill; only the node class differs.
		 */
		protected AddressCopyKill(ValueNode value, ValueNode length, AddressNode sourceAddress, AddressNode targetAddress) {
			super(TYPE, StampFactory.forVoid());
			this.value = value;
			this.length = length;
			this.sourceAddress = sourceAddress;
			this.targetAddress = targetAddress;
		}

		@Override
		public LocationIdentity getKilledLocationIdentity() {
			// Like the other three nodes, it reports a kill of all memory.
			return LocationIdentity.ANY_LOCATION;
		}
	}

	// @formatter:on
}
