/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.loop;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.compiler.core.common.cfg.Loop;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;

/** The loops of a graph, computed from its control flow graph. */
public class LoopsData {
    private final ControlFlowGraph cfg;
    private final List<LoopEx> loops = new ArrayList<>();

    public LoopsData(StructuredGraph graph) {
        this.cfg = ControlFlowGraph.compute(graph, true, true, true, true);
        for (Loop<Block> loop : cfg.getLoops()) {
            loops.add(createLoop(loop));
        }
    }

    /** The loop analysis of one loop; a loops-data provider may hand out a subclass. */
    protected LoopEx createLoop(Loop<Block> loop) {
        return new LoopEx(loop, this);
    }

    public ControlFlowGraph getCFG() {
        return cfg;
    }

    public List<LoopEx> loops() {
        return loops;
    }

    public LoopEx loop(Loop<Block> loop) {
        for (LoopEx l : loops) {
            if (l.loop() == loop) {
                return l;
            }
        }
        return null;
    }

    /** Detects the counted form of every loop and returns the loops found counted. */
    public List<LoopEx> detectedCountedLoops() {
        List<LoopEx> counted = new ArrayList<>();
        for (LoopEx loop : loops) {
            if (loop.detectCounted()) {
                counted.add(loop);
            }
        }
        return counted;
    }

    public LoopEx loop(LoopBeginNode loopBegin) {
        return loop(cfg.blockFor(loopBegin).getLoop());
    }
}
