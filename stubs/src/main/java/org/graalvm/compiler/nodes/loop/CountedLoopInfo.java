/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.loop;

import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.ValueNode;

/** What makes a loop counted: an induction variable tested against a limit by the exit test. */
public class CountedLoopInfo {
    protected final LoopEx loop;
    protected final InductionVariable limitCheckedIV;
    protected final IfNode ifNode;
    protected final AbstractBeginNode body;

    protected CountedLoopInfo(LoopEx loop, InductionVariable limitCheckedIV, IfNode ifNode, ValueNode end, boolean oneOff, AbstractBeginNode body, boolean counted) {
        this.loop = loop;
        this.limitCheckedIV = limitCheckedIV;
        this.ifNode = ifNode;
        this.body = body;
    }

    public InductionVariable getLimitCheckedIV() {
        return limitCheckedIV;
    }

    public InductionVariable getBodyIV() {
        return limitCheckedIV;
    }

    public IfNode getLimitTest() {
        return ifNode;
    }

    /** Where the loop body begins: the successor of the limit test that stays in the loop. */
    public AbstractBeginNode getBody() {
        return body;
    }

    public boolean isInverted() {
        // Fixed to false in this stub; Graal reports whether the loop is in inverted form.
        return false;
    }

    public boolean loopMightBeEntered() {
        // Fixed to true in this stub; Graal compares the initial value with the limit.
        return true;
    }

    /** The successor of the limit test that leaves the loop. */
    public AbstractBeginNode getCountedExit() {
        return ifNode.trueSuccessor() == body ? ifNode.falseSuccessor() : ifNode.trueSuccessor();
    }
}
