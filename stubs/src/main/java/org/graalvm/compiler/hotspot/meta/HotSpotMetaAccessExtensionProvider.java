/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.meta;

import org.graalvm.compiler.core.common.spi.MetaAccessExtensionProvider;

/** What the compiler asks about types and methods beyond JVMCI, answered for HotSpot. */
public class HotSpotMetaAccessExtensionProvider implements MetaAccessExtensionProvider {
}
