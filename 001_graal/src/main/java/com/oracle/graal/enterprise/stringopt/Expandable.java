package com.oracle.graal.enterprise.stringopt;

/**
 * Implemented by nodes that the concatenation expansion replaces with emitted code.
 */
public interface Expandable {
    /**
     * Expands this node using the given context.
     */
    void expand(ExpansionContext context);

}
