/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.core.common.spi.ConstantFieldProvider;
import org.graalvm.compiler.core.common.spi.ForeignCallsProvider;
import org.graalvm.compiler.core.common.spi.MetaAccessExtensionProvider;

import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.MetaAccessProvider;

/** The providers a phase works with. */
public interface CoreProviders {
    MetaAccessProvider getMetaAccess();

    ConstantReflectionProvider getConstantReflection();

    ConstantFieldProvider getConstantFieldProvider();

    LoweringProvider getLowerer();

    Replacements getReplacements();

    StampProvider getStampProvider();

    ForeignCallsProvider getForeignCalls();

    PlatformConfigurationProvider getPlatformConfigurationProvider();

    MetaAccessExtensionProvider getMetaAccessExtensionProvider();

    LoopsDataProvider getLoopsDataProvider();
}
