/*
 * Registers BouncyCastle AES and block intrinsics on AMD64 targets that support both AES and AVX
 * and have the BouncyCastleIntrinsics option enabled. The AES registration receives the plugin
 * instances from VectorPlugins, while the block registration depends on the target's byte order.
 */
package com.oracle.graal.enterprise.intrinsics;

import com.oracle.graal.vector.replacements.BouncyCastleIntrinsics;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.Architecture;

import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import org.graalvm.compiler.nodes.spi.Replacements;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.replacements.TargetGraphBuilderPlugins;

public class VectorTargetPlugins implements TargetGraphBuilderPlugins {

    @Override
    public void register(GraphBuilderConfiguration.Plugins plugins, Replacements replacements, Architecture architecture, boolean explicitUnsafeNullChecks, boolean registerStubCallPlugins, OptionValues options) {

    }

    public static void registerBouncyCastlePlugins(GraphBuilderConfiguration.Plugins plugins, Replacements replacements, AMD64 architecture,
                                                   OptionValues options, GraalHotSpotVMConfig config) {
        // All three conditions must hold; if any one fails, nothing at all is registered.
        if (architecture.getFeatures().contains(AMD64.CPUFeature.AES) && architecture.getFeatures().contains(AMD64.CPUFeature.AVX) &&
            BouncyCastleIntrinsics.Options.BouncyCastleIntrinsics.getValue(options)) {
            // The six plugin instances are passed by position, so their order must match the
            // parameter order of registerAesPlugins; the oop encoding comes from the VM config.
            BouncyCastleIntrinsics.registerAesPlugins(plugins.getInvocationPlugins(), replacements, config.getOopEncoding(),
                    new VectorPlugins.XorPlugin(), new VectorPlugins.AesEncRoundPlugin(),
                    new VectorPlugins.AesEncLastPlugin(), new VectorPlugins.XorSnippetPlugin(),
                    new VectorPlugins.AesDecRoundPlugin(), new VectorPlugins.AesDecLastPlugin());
            BouncyCastleIntrinsics.registerBlockPlugins(plugins.getInvocationPlugins(), replacements, architecture.getByteOrder());
        }
    }
}
