/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.graphbuilderconf;

import java.lang.annotation.Annotation;

/** A generated plugin for a node intrinsic; it overrides {@link #execute}. */
public abstract class GeneratedNodeIntrinsicInvocationPlugin implements InvocationPlugin {
    /** The annotation the plugin was generated from. */
    public abstract Class<? extends Annotation> getSource();
}
