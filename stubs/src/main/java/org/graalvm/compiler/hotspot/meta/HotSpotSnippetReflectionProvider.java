/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.meta;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;

import jdk.vm.ci.hotspot.HotSpotObjectConstant;
import jdk.vm.ci.meta.JavaConstant;

/** Turns HotSpot's object constants into the objects they are. */
public class HotSpotSnippetReflectionProvider implements SnippetReflectionProvider {
    @Override
    public <T> T asObject(Class<T> type, JavaConstant constant) {
        if (constant instanceof HotSpotObjectConstant) {
            return ((HotSpotObjectConstant) constant).asObject(type);
        }
        return null;
    }
}
