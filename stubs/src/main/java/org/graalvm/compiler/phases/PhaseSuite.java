/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.graalvm.compiler.nodes.StructuredGraph;

/** An editable list of phases that runs them in order. */
public class PhaseSuite<C> extends BasePhase<C> {
    private final List<BasePhase<? super C>> phases;

    public PhaseSuite() {
        this.phases = new ArrayList<>();
    }

    public final void appendPhase(BasePhase<? super C> phase) {
        // This always adds; the host's suite refuses edits once it has been made immutable, a
        // state this stub lacks.
        phases.add(phase);
    }

    public final List<BasePhase<? super C>> getPhases() {
        return phases;
    }

    /** An iterator positioned right after the first phase of the class, or null if there is none. */
    public final ListIterator<BasePhase<? super C>> findPhase(Class<? extends BasePhase<? super C>> phaseClass) {
        return findPhase(phaseClass, false);
    }

    public final ListIterator<BasePhase<? super C>> findPhase(Class<? extends BasePhase<? super C>> phaseClass, boolean recursive) {
        ListIterator<BasePhase<? super C>> it = phases.listIterator();
        if (findNextPhase(it, phaseClass, recursive)) {
            return it;
        }
        return null;
    }

    public static <C> boolean findNextPhase(ListIterator<BasePhase<? super C>> it, Class<? extends BasePhase<? super C>> phaseClass) {
        return findNextPhase(it, phaseClass, false);
    }

    @SuppressWarnings("unchecked")
    public static <C> boolean findNextPhase(ListIterator<BasePhase<? super C>> it, Class<? extends BasePhase<? super C>> phaseClass, boolean recursive) {
        while (it.hasNext()) {
            BasePhase<? super C> phase = it.next();
            if (phaseClass.isInstance(phase)) {
                return true;
            } else if (recursive && phase instanceof PhaseSuite) {
                PhaseSuite<C> suite = (PhaseSuite<C>) phase;
                if (suite.findPhase(phaseClass, true) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An iterator positioned after the last phase. */
    public final ListIterator<BasePhase<? super C>> findLastPhase() {
        return phases.listIterator(phases.size());
    }

    /** Removes the first phase of the class; true if there was one. */
    public final boolean removePhase(Class<? extends BasePhase<? super C>> phaseClass) {
        ListIterator<BasePhase<? super C>> it = phases.listIterator();
        while (it.hasNext()) {
            if (phaseClass.isInstance(it.next())) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Replaces the first phase of the class; true if there was one. */
    public final boolean replacePhase(Class<? extends BasePhase<? super C>> phaseClass, BasePhase<? super C> newPhase) {
        ListIterator<BasePhase<? super C>> it = phases.listIterator();
        while (it.hasNext()) {
            if (phaseClass.isInstance(it.next())) {
                it.set(newPhase);
                return true;
            }
        }
        return false;
    }

    public boolean contains(Class<? extends BasePhase<?>> phaseClass) {
        for (BasePhase<? super C> phase : phases) {
            if (phaseClass.isInstance(phase)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void run(StructuredGraph graph, C context) {
        for (BasePhase<? super C> phase : phases) {
            phase.apply(graph, context);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (BasePhase<? super C> phase : phases) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(phase.getName());
        }
        return getName() + "[" + sb + "]";
    }
}
