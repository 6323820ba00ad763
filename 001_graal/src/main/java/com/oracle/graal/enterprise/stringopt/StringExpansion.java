package com.oracle.graal.enterprise.stringopt;

import org.graalvm.compiler.nodes.ValueNode;

/**
 * Operations recorded for a string value during the expansion.
 */
public interface StringExpansion {

    /**
     * The kind of an appended value. isString covers both StringNullCheck and String; a
     * StringNullCheck value is folded only when it cannot be null.
     */
    enum ExpansionKind {
        StringNullCheck,
        String,
        Int,
        Char;

        /**
         * Throws IllegalArgumentException for an unknown name.
         */
        public static ExpansionKind fromName(String n) {
            return valueOf(ExpansionKind.class, n);
        }

        public boolean isString() {
            return this == String || this == StringNullCheck;
        }
    }

    /**
     * Records a value of the given kind for {@code node}.
     */
    void lowerCheck(AbstractMacroNode node, ExpansionKind kind, ValueNode checked);

    /**
     * @return a new emitter for the recorded operations
     */
    Emitter createNew();

    /**
     * Emits the expansion at {@code next}.
     */
    void finish(ValueNode next);
}
