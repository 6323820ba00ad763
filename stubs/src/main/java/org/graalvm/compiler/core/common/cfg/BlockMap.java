/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.cfg;

/** A value per block of one control flow graph. */
public class BlockMap<T> {
    private final Object[] data;

    public BlockMap(AbstractControlFlowGraph<?> cfg) {
        data = new Object[cfg.getBlocks().length];
    }

    @SuppressWarnings("unchecked")
    public T get(AbstractBlockBase<?> block) {
        return (T) data[block.getId()];
    }

    public void put(AbstractBlockBase<?> block, T value) {
        data[block.getId()] = value;
    }
}
