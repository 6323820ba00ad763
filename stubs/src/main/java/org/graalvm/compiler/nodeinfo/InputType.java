/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodeinfo;

/** What an input edge carries. */
public enum InputType {
    Value,
    Memory,
    Condition,
    State,
    Guard,
    Anchor,
    Association,
    Extension,
    Unchecked
}
