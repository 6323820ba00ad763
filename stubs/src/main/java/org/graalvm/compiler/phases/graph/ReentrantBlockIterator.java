/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.compiler.core.common.cfg.Loop;
import org.graalvm.compiler.nodes.AbstractEndNode;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.EndNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.cfg.Block;

/**
 * Hands a state from block to block over the graph, or over one loop: the closure turns the state
 * at a block's start into the state at its end, merges the states of a merge's forward ends (in the
 * merge's end order), gets a copy for each further successor of a split, and stands in for a whole
 * inner loop by giving the states at its exits. A merge is entered once all its forward ends are.
 */
public final class ReentrantBlockIterator {

    private ReentrantBlockIterator() {
    }

    public static class LoopInfo<StateT> {
        /** The states at the loop ends, in the order of the loop begin's loop ends. */
        public final List<StateT> endStates = new ArrayList<>();
        /** The states at the loop exits, in the order of the loop's exit blocks. */
        public final List<StateT> exitStates = new ArrayList<>();
    }

    public abstract static class BlockIteratorClosure<StateT> {
        protected abstract StateT getInitialState();

        protected abstract StateT processBlock(Block block, StateT currentState);

        protected abstract StateT merge(Block merge, List<StateT> states);

        protected abstract StateT cloneState(StateT oldState);

        /** Handles an inner loop whose header the walk reached; returns its exit states. */
        protected abstract List<StateT> processLoop(Loop<Block> loop, StateT initialState);
    }

    /** Walks the whole graph from the start block with the closure's initial state. */
    public static <StateT> void apply(BlockIteratorClosure<StateT> closure, Block start) {
        new Walk<>(closure, null).run(start, closure.getInitialState());
    }

    /** Walks the blocks of one loop, starting at its header with the given state. */
    public static <StateT> LoopInfo<StateT> processLoop(BlockIteratorClosure<StateT> closure, Loop<Block> loop, StateT initialState) {
        Walk<StateT> walk = new Walk<>(closure, loop);
        walk.run(loop.getHeader(), initialState);
        LoopInfo<StateT> info = new LoopInfo<>();
        for (LoopEndNode end : ((LoopBeginNode) loop.getHeader().getBeginNode()).loopEnds()) {
            info.endStates.add(walk.endStates.get(end));
        }
        for (Block exit : loop.getLoopExits()) {
            info.exitStates.add(walk.exitStates.get(exit));
        }
        return info;
    }

    private static final class Walk<StateT> {
        final BlockIteratorClosure<StateT> closure;
        final Loop<Block> loop;
        final Map<AbstractEndNode, StateT> endStates = new HashMap<>();
        final Map<Block, StateT> exitStates = new HashMap<>();
        final Map<Block, StateT> entryStates = new HashMap<>();
        final Deque<Block> work = new ArrayDeque<>();

        Walk(BlockIteratorClosure<StateT> closure, Loop<Block> loop) {
            this.closure = closure;
            this.loop = loop;
        }

        void run(Block start, StateT initialState) {
            entryStates.put(start, initialState);
            work.add(start);
            while (!work.isEmpty()) {
                Block block = work.removeFirst();
                StateT state = entryStates.remove(block);
                if (block.isLoopHeader() && (loop == null || block != loop.getHeader())) {
                    Loop<Block> inner = block.getLoop();
                    List<StateT> exits = closure.processLoop(inner, state);
                    for (int i = 0; i < inner.getLoopExits().size(); i++) {
                        enter(inner.getLoopExits().get(i), exits.get(i));
                    }
                    continue;
                }
                state = closure.processBlock(block, state);
                FixedNode end = block.getEndNode();
                if (end instanceof LoopEndNode) {
                    endStates.put((LoopEndNode) end, state);
                } else if (end instanceof EndNode) {
                    endStates.put((EndNode) end, state);
                    Block mergeBlock = block.getFirstSuccessor();
                    AbstractMergeNode merge = (AbstractMergeNode) mergeBlock.getBeginNode();
                    if (merge instanceof LoopBeginNode) {
                        enter(mergeBlock, state);
                    } else if (allEndsReached(merge)) {
                        List<StateT> states = new ArrayList<>();
                        for (EndNode forwardEnd : merge.forwardEnds()) {
                            states.add(endStates.get(forwardEnd));
                        }
                        enter(mergeBlock, closure.merge(mergeBlock, states));
                    }
                } else {
                    Block[] successors = block.getSuccessors();
                    for (int i = 0; i < successors.length; i++) {
                        // The last successor keeps the state and the others get copies, all queued
                        // first-in first-out. Graal's iterator instead gives the first successor
                        // the state and walks it straight away, queueing copies for the rest at
                        // the front.
                        enter(successors[i], i == successors.length - 1 ? state : closure.cloneState(state));
                    }
                }
            }
        }

        private boolean allEndsReached(AbstractMergeNode merge) {
            for (EndNode forwardEnd : merge.forwardEnds()) {
                if (!endStates.containsKey(forwardEnd)) {
                    return false;
                }
            }
            return true;
        }

        /** A block outside the walked loop is one of its exits: its state is kept, not walked. */
        private void enter(Block block, StateT state) {
            if (loop != null && !loop.getBlocks().contains(block)) {
                exitStates.put(block, state);
            } else {
                entryStates.put(block, state);
                work.add(block);
            }
        }
    }
}
