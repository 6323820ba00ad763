/*
 * Describes a counted loop whose exit test may use a different induction variable from the one
 * driving the body, and records the trip count limit alongside it. The constructor asserts that
 * the two variables agree in signedness unless the loop is uncounted or its limit is already
 * checked. When the body begin is the loop begin itself, the loop is treated as inverted, and that
 * changes how entry and the counted exit are judged.
 */
package com.oracle.graal.enterprise.loop;

import java.util.List;

import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.loop.CountedLoopInfo;
import org.graalvm.compiler.nodes.loop.InductionVariable;
import org.graalvm.compiler.nodes.loop.LoopEx;

/**
 * Slightly extended from {@link CountedLoopInfo}, this class keeps a separate body induction
 * variable and trip count limit.
 *
 * The method {@link #checkSignedness()} asserts that the limit checked induction variable has the
 * same signedness as the body induction variable.
 */
public class CheckedCountedLoopInfo extends CountedLoopInfo {
    /**
     * Induction variable used inside the body; it may be the same object as the inherited
     * limitCheckedIV, and then the signedness check passes at once.
     */
    private final InductionVariable bodyInductionVariable;
    private final ValueNode tripCountLimit;
    /**
     * The only field that can change after construction, through setLimitChecked.
     */
    private boolean limitChecked;

    protected CheckedCountedLoopInfo(LoopEx loop, InductionVariable iv, InductionVariable bodyInductionVariable, IfNode ifNode, ValueNode exitNode, ValueNode tripCountLimit,
                    boolean oneOff, AbstractBeginNode body,
                    boolean counted, boolean limitChecked) {
        super(loop, iv, ifNode, exitNode, oneOff, body, counted);
        this.bodyInductionVariable = bodyInductionVariable;
        this.tripCountLimit = tripCountLimit;
        this.limitChecked = limitChecked;
        // The check runs only for counted loops whose limit is not yet checked; checkSignedness
        // itself returns true, so this assert can only fail through the assertion inside it.
        assert !counted || limitChecked || checkSignedness();
    }

    public void setLimitChecked(boolean limitChecked) {
        this.limitChecked = limitChecked;
    }

    public boolean getLimitChecked() {
        return limitChecked;
    }

    private boolean checkSignedness() {
        if (bodyInductionVariable == limitCheckedIV) {
            return true;
        }
        ValueNode bodyInit = bodyInductionVariable.initNode();
        ValueNode limitInit = limitCheckedIV.initNode();
        IntegerStamp bodyStamp = (IntegerStamp) bodyInit.stamp(NodeView.DEFAULT);
        IntegerStamp limitStamp = (IntegerStamp) limitInit.stamp(NodeView.DEFAULT);
        // Only one direction is checked: a body variable whose init cannot be negative places no
        // constraint on the limit variable's init stamp.
        if (bodyStamp.canBeNegative()) {
            // body can be negative -> limit must also have same signedness
            assert limitStamp.canBeNegative() : "Limit Checked IV must have same signedness as body iv, body=" + bodyInductionVariable + " limit=" + limitCheckedIV;
        }
        return true;
    }

    @Override
    public InductionVariable getBodyIV() {
        return bodyInductionVariable;
    }

    public ValueNode getTripCountLimit() {
        return tripCountLimit;
    }

    @Override
    public boolean isInverted() {
        return body == loop.loopBegin();
    }

    @Override
    public boolean loopMightBeEntered() {
        // Entry is not ruled out for inverted loops, so the superclass test is used only for loops
        // that are not inverted.
        if (isInverted()) {
            // if it's inverted assume it might be entered
            return true;
        }
        return super.loopMightBeEntered();
    }

    @Override
    public AbstractBeginNode getCountedExit() {
        if (isInverted()) {
            AbstractBeginNode trueBegin = getLimitTest().trueSuccessor();
            boolean found = false;
            // In an inverted loop the true successor is not known to be the exit, so it is
            // searched for among the loop's exit blocks; if no exit block begins with it, the
            // false successor is returned as the exit.
            for (Block block : loop.loop().getLoopExits()) {
                if (block.getBeginNode() == trueBegin) {
                    found = true;
                    break;
                }
            }
            return found ? getLimitTest().trueSuccessor() : getLimitTest().falseSuccessor();
        } else {
            return super.getCountedExit();
        }
    }
}
