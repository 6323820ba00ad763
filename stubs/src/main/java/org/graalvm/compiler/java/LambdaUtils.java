/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.java;

import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.hotspot.meta.HotSpotJITClassInitializationPlugin;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.util.Providers;

import jdk.vm.ci.meta.ResolvedJavaType;

/** Names of the classes the JDK spins for lambdas. */
public final class LambdaUtils {
    private static final String LAMBDA_CLASS_NAME_SUBSTRING = "$$Lambda";

    private LambdaUtils() {
    }

    public static boolean isLambdaType(ResolvedJavaType type) {
        return type.getName().contains(LAMBDA_CLASS_NAME_SUBSTRING);
    }

    /**
     * A name of the lambda class that stays the same from run to run, in descriptor form: the
     * name without the hidden-class suffix (after '/' or '+') that differs per run.
     */
    public static String findStableLambdaName(HotSpotJITClassInitializationPlugin cip, Providers providers, ResolvedJavaType lambdaType, OptionValues options, DebugContext debug,
                    Object ctx) {
        // Only trims the name, ignoring the other arguments; the real method builds it from a
        // digest of the methods the lambda invokes.
        String name = lambdaType.getName();
        int marker = name.indexOf(LAMBDA_CLASS_NAME_SUBSTRING);
        for (int i = marker; i >= 0 && i < name.length(); i++) {
            if (name.charAt(i) == '/' || name.charAt(i) == '+') {
                return name.substring(0, i) + ";";
            }
        }
        return name;
    }
}
