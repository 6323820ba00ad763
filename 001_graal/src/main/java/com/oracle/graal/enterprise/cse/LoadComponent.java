/*
 * A match recording one memory access as a load, together with the access's base value and its
 * decomposed MemoryAddress. It is built from an empty list and a one-element list holding the
 * access, under a placeholder load pattern.
 */
package com.oracle.graal.enterprise.cse;

import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.matching.Replacement;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;

import java.util.Collections;
import java.util.List;

import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.memory.AddressableMemoryAccess;

public class LoadComponent extends Match {
    
    private MemoryAddress location;
    
    private ValueNode base;
    
    public LoadComponent(int index, AddressableMemoryAccess access, ValueNode base, MemoryAddress location) {
        super(loadKind, index, Collections.emptyList(), Collections.singletonList((ValueNode) access));
        this.base = base;
        this.location = location;
    }
    
    public ValueNode getBase() {
        return base;
    }

    public MemoryAddress getLocation() {
        return location;
    }

    /**
     * Only labels load matches: matchComponent throws if called, matchGroup offers no replacement,
     * and the empty class array names no node class.
     */
    private static final Pattern<?> loadKind = new Pattern<Match>(Match.class) {
		@Override public Match matchComponent(Node node, VectorCostModel costModel) {throw GraalError.shouldNotReachHere();}
		@Override public Replacement matchGroup(List<? extends Match> components, VectorCostModel costModel) {return null;}
        private final NodeClass<?>[] nodeClasses = new NodeClass<?>[]{};
		@Override public NodeClass<?>[] getNodeClasses() {return nodeClasses;}
        @Override public String toString() {return "LOAD";}
    };
}
