/*
 * Publishes the nine option keys declared in EnterpriseHighTier.Options to the option system. The
 * iterator steps an index from 0 to 8 and asks get for the descriptor whose name matches each
 * index, so the iterator's names and get's switch cases must stay in step. For each name, get
 * builds a Debug-type Boolean descriptor with the option's help text, declaring class, field name
 * and key.
 */
package com.oracle.graal.enterprise.loops;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

public class EnterpriseOptionDescriptors implements OptionDescriptors {

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {

            // Position of the next descriptor; it advances on every next call, including a call
            // that throws.
            private int index = 0;

            @Override
            public boolean hasNext() {
                // Nine matches the number of cases in nextDescriptor; adding an option means
                // raising this bound and adding a case both here and in get.
                return index < 9;
            }

            private OptionDescriptor nextDescriptor() {
                // Names come out in alphabetical order for indexes 0 through 8; any later index
                // falls through the switch to the exception.
                switch (index++) {
                    case 0:
                        return get("EnterpriseCloneReadElimination");
                    case 1:
                        return get("EnterpriseEarlyReadElimination");
                    case 2:
                        return get("FullUnrollAsPEACleanup");
                    case 3:
                        return get("LoopBoundOptimizationPhase");
                    case 4:
                        return get("OptConditionalMoves");
                    case 5:
                        return get("OptDuplication");
                    case 6:
                        return get("OptLoopPhiStamps");
                    case 7:
                        return get("OptPullThroughPhi");
                    case 8:
                        return get("SpeculativeStoreCheck");
                }
                // Reached when next is called after hasNext has returned false, as the Iterator
                // contract requires.
                throw new NoSuchElementException();
            }

            @Override
            public OptionDescriptor next() {
                return nextDescriptor();
            }
        };
    }

    @Override
    public OptionDescriptor get(String value) {
        // Each case repeats the same string as the descriptor name and the field name in
        // EnterpriseHighTier.Options, next to the matching key, so a rename has to touch all
        // three.
        switch (value) {
            case "EnterpriseCloneReadElimination":
                return OptionDescriptor.create("EnterpriseCloneReadElimination", OptionType.Debug, Boolean.class, "Try to eliminate array clone operations by handling clone operations in early read elimination.", EnterpriseHighTier.Options.class, "EnterpriseCloneReadElimination", EnterpriseHighTier.Options.EnterpriseCloneReadElimination, false, "");
            case "EnterpriseEarlyReadElimination":
                return OptionDescriptor.create("EnterpriseEarlyReadElimination", OptionType.Debug, Boolean.class, "Run more read eliminations early in the compilation pipeline.", EnterpriseHighTier.Options.class, "EnterpriseEarlyReadElimination", EnterpriseHighTier.Options.EnterpriseEarlyReadElimination, false, "");
            case "FullUnrollAsPEACleanup":
                return OptionDescriptor.create("FullUnrollAsPEACleanup", OptionType.Debug, Boolean.class, "Perform full unrolling as a Partial Escape Analysis Cleanup", EnterpriseHighTier.Options.class, "FullUnrollAsPEACleanup", EnterpriseHighTier.Options.FullUnrollAsPEACleanup, false, "");
            case "LoopBoundOptimizationPhase":
                return OptionDescriptor.create("LoopBoundOptimizationPhase", OptionType.Debug, Boolean.class, "Try to improve counted loop detection by finding more precise loop bounds.", EnterpriseHighTier.Options.class, "LoopBoundOptimizationPhase", EnterpriseHighTier.Options.LoopBoundOptimizationPhase, false, "");
            case "OptConditionalMoves":
                return OptionDescriptor.create("OptConditionalMoves", OptionType.Debug, Boolean.class, "Optimize simple if branches with conditional moves", EnterpriseHighTier.Options.class, "OptConditionalMoves", EnterpriseHighTier.Options.OptConditionalMoves, false, "");
            case "OptDuplication":
                return OptionDescriptor.create("OptDuplication", OptionType.Debug, Boolean.class, "", EnterpriseHighTier.Options.class, "OptDuplication", EnterpriseHighTier.Options.OptDuplication, false, "");
            case "OptLoopPhiStamps":
                return OptionDescriptor.create("OptLoopPhiStamps", OptionType.Debug, Boolean.class, "Inject stamps on induction variables.", EnterpriseHighTier.Options.class, "OptLoopPhiStamps", EnterpriseHighTier.Options.OptLoopPhiStamps, false, "");
            case "OptPullThroughPhi":
                return OptionDescriptor.create("OptPullThroughPhi", OptionType.Debug, Boolean.class, "", EnterpriseHighTier.Options.class, "OptPullThroughPhi", EnterpriseHighTier.Options.OptPullThroughPhi, false, "");
            case "SpeculativeStoreCheck":
                return OptionDescriptor.create("SpeculativeStoreCheck", OptionType.Debug, Boolean.class, "Speculates that arrays have exact type to optimize store checks", EnterpriseHighTier.Options.class, "SpeculativeStoreCheck", EnterpriseHighTier.Options.SpeculativeStoreCheck, false, "");
        }
        // A name outside the nine cases yields null rather than an exception.
        return null;
    }
}
