/*
 * Registers crypto intrinsics for AArch64 targets when the CPU and options allow it. The register
 * method required by TargetGraphBuilderPlugins adds nothing, so all registration goes through the
 * static registerCryptoIntrinsics. That method checks that the CPU has both the AES and ASIMD
 * features and that the BouncyCastleIntrinsics option is on. Only then does it pass six plugin
 * instances from CryptoPlugins, and after them the block plugins, to BouncyCastleIntrinsics.
 */
package com.oracle.graal.enterprise.aarch642;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.code.Architecture;

import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.compiler.nodes.spi.Replacements;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.replacements.TargetGraphBuilderPlugins;

import com.oracle.graal.vector.replacements.BouncyCastleIntrinsics;

public class AArch64Plugins implements TargetGraphBuilderPlugins {
    /**
     * Leaves the plugin configuration unchanged for every architecture and option setting.
     */
    @Override
    public void register(GraphBuilderConfiguration.Plugins plugins, Replacements replacements, Architecture arch, boolean b, boolean registerForeignCallMath, OptionValues config) {

    }

    public static void registerCryptoIntrinsics(GraphBuilderConfiguration.Plugins plugins, Replacements replacements, AArch64 arch, OptionValues options, GraalHotSpotVMConfig config) {
        // If either CPU feature is missing, nothing is registered and the option is not read at
        // all.
        if (arch.getFeatures().contains(AArch64.CPUFeature.AES)
                && arch.getFeatures().contains(AArch64.CPUFeature.ASIMD)) {
            if (BouncyCastleIntrinsics.Options.BouncyCastleIntrinsics.getValue(options)) {
                InvocationPlugins invocationPlugins = plugins.getInvocationPlugins();
                // The six plugins are positional arguments, so their order decides which
                // registerAesPlugins parameter receives each one; reordering them swaps behaviour.
                BouncyCastleIntrinsics.registerAesPlugins(invocationPlugins, replacements, config.getOopEncoding(),
                        // aarch64
                        new CryptoPlugins.BinaryPlugin(),
                        new CryptoPlugins.UnaryBinaryPlugin(),
                        new CryptoPlugins.XorPlugin(),
                        new CryptoPlugins.WrapPlugin(),
                        new CryptoPlugins.UnaryWrapPlugin(),
                        new CryptoPlugins.XorWrapPlugin());

                // Block plugins go onto the same invocation plugins after the AES ones and receive
                // the target's byte order.
                BouncyCastleIntrinsics.registerBlockPlugins(invocationPlugins, replacements, arch.getByteOrder());
            }
        }
    }
}
