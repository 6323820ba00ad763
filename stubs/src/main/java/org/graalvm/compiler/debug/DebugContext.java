/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.debug;

import org.graalvm.compiler.options.OptionValues;

/**
 * Counters, logging and dumping for one compilation. The stand-in keeps no counts, prints log lines only
 * when the system property {@code debug.log} is set, and dumps nothing.
 */
public class DebugContext {
    public static final int BASIC_LEVEL = 1;
    public static final int INFO_LEVEL = 2;
    public static final int VERBOSE_LEVEL = 3;
    public static final int DETAILED_LEVEL = 4;
    public static final int VERY_DETAILED_LEVEL = 5;

    private static final boolean LOG = Boolean.getBoolean("debug.log");

    public DebugContext(OptionValues options) {
    }

    public static DebugContext forOptions(OptionValues options) {
        return new DebugContext(options);
    }

    public static CounterKey counter(String name) {
        return new CounterKey(name);
    }

    public static TimerKey timer(String name) {
        return new TimerKey();
    }

    public boolean isLogEnabled() {
        return LOG;
    }

    /**
     * The level is ignored, so every level is on when debug.log is set; Graal compares it with the
     * current scope's log level.
     */
    public boolean isLogEnabled(int level) {
        return LOG;
    }

    public boolean isDumpEnabledForMethod() {
        return false;
    }

    public void log(String format, Object... args) {
        if (LOG) {
            System.out.println(args.length == 0 ? format : String.format(format, args));
        }
    }

    public void log(int level, String format, Object... args) {
        log(format, args);
    }

    public void logv(String format, Object... args) {
        log(format, args);
    }

    public void dump(int level, Object object, String format, Object... args) {
    }

    public void forceDump(Object object, String format, Object... args) {
    }

    public Scope scope(Object name, Object... context) {
        return () -> {
        };
    }

    public RuntimeException handle(Throwable e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        throw new GraalError(e);
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    public static class Builder {
        private final OptionValues options;

        public Builder(OptionValues options, Iterable<DebugHandlersFactory> factories) {
            this.options = options;
        }

        public DebugContext build() {
            return new DebugContext(options);
        }
    }
}
