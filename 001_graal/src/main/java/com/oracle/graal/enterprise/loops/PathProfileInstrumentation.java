/*
 * Sets up path-profile counting for compilations and writes the collected data to a file when the
 * VM shuts down. When path profiling is off, the constructor leaves both shared structures null.
 * Otherwise it creates the counter table and the per-graph compilation map and registers a
 * shutdown hook. createPathProfiler hands those same two structures to a counting or a plain
 * profiler. At exit the hook's PathProfileDumper checks the target path, writes everything into a
 * temporary file in the target's directory, and then moves that file over the target.
 */
package com.oracle.graal.enterprise.loops;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.graalvm.collections.MapCursor;
import org.graalvm.collections.Pair;
import org.graalvm.compiler.core.Instrumentation;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.options.OptionValues;

import com.oracle.graal.enterprise.pathprofile.CompilationPathInfo;
import com.oracle.graal.enterprise.pathprofile.CountingPathProfiler;
import com.oracle.graal.enterprise.pathprofile.PathEntryInfo;
import com.oracle.graal.enterprise.pathprofile.PathProfileHandler;
import com.oracle.graal.enterprise.pathprofile.PlainPathProfiler;
import com.oracle.graal.enterprise.counters.CounterStorage;
import com.oracle.graal.enterprise.counters.CounterTable;
import com.oracle.graal.enterprise.counters.HashCounterStorage;

/**
 * Provides an {@link Instrumentation instrumentation} for path profiles.
 *
 * The {@link PathProfileInstrumentation} provides implementations for counters and compilation
 * information and gives them to the {@link PathProfileHandler} to use.
 */
public class PathProfileInstrumentation implements Instrumentation {
    /**
     * Shutdown hook thread; it is set at most once and stays null when no dump file is configured
     * or profiling is off.
     */
    private Thread dumpThread;

    /**
     * Counters read back by collectCounters per pair of graph id and path id; the same table goes
     * to every profiler made by createPathProfiler.
     */
    protected final CounterTable<Long> pathCounters;
    /**
     * Compilation details keyed by graph id, printed in the dump as a summary line plus one line
     * per path.
     */
    protected final ConcurrentHashMap<Long, CompilationPathInfo> compilationInfo;

    public PathProfileInstrumentation(OptionValues options) {
        // Reads the policy, the counter limit, the dump file and the per-counter CPU-local limit
        // from the options, then delegates to the explicit constructor.
        this(CountingPathProfiler.Options.PathProfilePolicy.getValue(options).isEnabled(), CountingPathProfiler.Options.PathProfileMaxTotalCounters.getValue(options),
                        PathProfileHandler.Options.PathProfileDumpFile.getValue(options),
                        CounterTable.Options.MaxCpuLocalsPerCounter.getValue(options));
    }

    public PathProfileInstrumentation(boolean instrumentPathProfiles, int maxTotalCounters, String profileDumpFile, int maxCpuLocalsPerCounter) {
        // With profiling off, both structures stay null and no hook is registered; profilers
        // created afterwards receive these nulls.
        if (!instrumentPathProfiles) {
            this.pathCounters = null;
            this.compilationInfo = null;
        } else {
            // createCounterStorage is called from the constructor, so an override runs before a
            // subclass's own fields are initialized.
            this.pathCounters = new CounterTable<>(maxTotalCounters, "Path profiling", createCounterStorage(), maxCpuLocalsPerCounter);
            this.compilationInfo = new ConcurrentHashMap<>();
            startDumpHook(profileDumpFile);
        }
    }

    /**
     * The default storage is a HashCounterStorage; subclasses can substitute another one.
     */
    protected CounterStorage<Long> createCounterStorage() {
        return new HashCounterStorage<>();
    }

    public PathProfileHandler createPathProfiler(OptionValues options) {
        PathProfileHandler handler;
        // The policy chooses between a counting and a plain profiler, and both get this instance's
        // counter table and compilation map.
        if (CountingPathProfiler.Options.PathProfilePolicy.getValue(options).isCounting()) {
            handler = new CountingPathProfiler(pathCounters, compilationInfo);
        } else {
            handler = new PlainPathProfiler(pathCounters, compilationInfo);
        }
        return handler;
    }

    private void startDumpHook(String profileDumpFile) {
        // Prevents a second hook; a null dump file means no hook at all, so nothing is written at
        // exit.
        if (dumpThread == null) {

            if (profileDumpFile != null) {
                Runnable runnable = () -> {
                    // A relative dump file name is resolved against the working directory when the
                    // hook runs, not when it is registered.
                    File pathDumpFile = new File(profileDumpFile).getAbsoluteFile();
                    PathProfileDumper dumper = createDumper();
                    dumper.dumpAndReport(pathDumpFile.toPath());
                };

                dumpThread = new Thread(runnable, "Dump Path Profiling Data on Exit");
                dumpThread.setDaemon(true);
                // As a shutdown hook, the dump runs when the VM exits normally or is stopped by a
                // termination signal.
                Runtime.getRuntime().addShutdownHook(dumpThread);
            }
        }
    }

    /**
     * This class implements the dump functionality for path profiles.
     */
    public class PathProfileDumper {
        /**
         * Prints any error to standard error and also returns it; null means the file was written.
         */
        public String dumpAndReport(Path profileDumpFile) {
            String errorMessage = dumpToFile(profileDumpFile);
            if (errorMessage != null) {
                System.err.println(errorMessage);
            }

            return errorMessage;
        }

        /**
         * Dumps the profile data into the specified file.
         *
         * @param profileDumpFile The file to dump the contents into
         * @return An error message if anything went wrong or null if everything went right
         */
        private String dumpToFile(Path profileDumpFile) {

            // The checks run in order: null path, existing directory, no parent, then missing
            // parent directory; the first one that fails decides the message.
            if (profileDumpFile == null) {
                return "Error: Path profile dump path is null.";
            }

            if (Files.exists(profileDumpFile) && Files.isDirectory(profileDumpFile)) {
                return "Error: Path profile dump path is a directory (" + profileDumpFile.toAbsolutePath() + ").";
            }

            Path directory = profileDumpFile.getParent();
            // A path with a single name element, such as a bare relative file name, has no parent;
            // the hook avoids this by making the path absolute first.
            if (directory == null) {
                return "Error: directory for " + profileDumpFile.toAbsolutePath() + " does not exist.";
            }
            if (!Files.exists(directory)) {
                return "Error: directory " + directory.toAbsolutePath() + " does not exist.";
            }
            // The temporary file goes into the target's own directory so the final move stays on
            // one file system; the random UUID makes the prefix unique, and createTempFile adds a
            // further random part and the .tmp suffix.
            String tempFileName = String.format("path-profile-%s", UUID.randomUUID());
            try {
                Path tmpFileLocation = Files.createTempFile(directory, tempFileName, ".tmp");
                if (tmpFileLocation == null) {
                    return "Error: an error occurred while creating the temporary file for the path profile dump.";
                }
                // The target is touched only by the move, after the whole dump is written, so a
                // failure in dumpProfile leaves an existing target file unchanged.
                dumpProfile(tmpFileLocation);
                tryAtomicMove(tmpFileLocation, profileDumpFile);
                return null;
            } catch (IOException e) {
                // An IOException from creating, writing or moving the temporary file becomes a
                // returned message instead of propagating.
                return String.format("Error: Specified profiling file can not be created in: (%s), Due to: (%s)", profileDumpFile.toAbsolutePath(), e.getMessage());
            }
        }

        /**
         * Dumps all the contents of this profiler to the specified path/file.
         *
         * @param profileDumpFile The file to dump the contents into.
         * @throws IOException throws in case of any IO exceptions.
         */
        protected void dumpProfile(Path profileDumpFile) throws IOException {
            // Both structures are null only when the instrumentation was built with profiling off.
            if (pathCounters == null || compilationInfo == null) {
                GraalError.shouldNotReachHere("The path-profile data structures should not be null when dumping, pathProfilingCounters: " + pathCounters +
                                ", compilationInformation: " + compilationInfo);
            }
            // Every write appends; the first one works because createTempFile already made the
            // empty file, and APPEND alone does not create one.
            writeLine(profileDumpFile, "=== Path Profile Dump Start ===");
            // The raw storage dump text is written as is, directly after the header line.
            appendText(profileDumpFile, pathCounters.getStorage().dump());

            // One summary line per compiled graph, followed by one line per recorded path of that
            // graph.
            for (Map.Entry<Long, CompilationPathInfo> entry : compilationInfo.entrySet()) {
                long graphId = entry.getKey();
                CompilationPathInfo value = entry.getValue();
                long numberOfPaths = value.getNumberOfPaths();
                String compilationMethodName = value.getMethodName();
                String compilationId = value.getCompilationId();
                String summary = "GRAPH-ID: " + graphId + ", METHOD-NAME: " + compilationMethodName + ", COMPILATION-ID: " + compilationId + ", numberOfPaths: " + numberOfPaths;
                writeLine(profileDumpFile, summary);

                MapCursor<Long, PathEntryInfo> cursor = value.getPaths().getEntries();
                while (cursor.advance()) {
                    long pathId = cursor.getKey();
                    PathEntryInfo pathEntryInfo = cursor.getValue();
                    String msg = "GRAPH: " + graphId + ", PATH: " + pathId + " => " + pathEntryInfo.getDescription() + ", isCountedLoop: " + pathEntryInfo.isCountedLoop();
                    writeLine(profileDumpFile, msg);
                }
            }

            List<PathCounter> counters = collectCounters();
            // The total is summed as a BigInteger so it cannot overflow: two counters of
            // Long.MAX_VALUE give 18446744073709551614, which is beyond the long range.
            BigInteger totalIncrementCount = BigInteger.valueOf(0);
            for (PathCounter counter : counters) {
                String profileInfo = "Graph: " + counter.getGraphId() + ", Path: " + counter.getPathId() +
                                ", Counter: " + counter.getCount();
                writeLine(profileDumpFile, profileInfo);
                totalIncrementCount = totalIncrementCount.add(BigInteger.valueOf(counter.getCount()));
            }
            writeLine(profileDumpFile, "Total increment count: " + totalIncrementCount.toString());
            writeLine(profileDumpFile, "=== Path Profile Dump End ===");
        }

        /**
         * Snapshot of all counters as PathCounter objects, in the order forEachCounter visits
         * them.
         */
        public List<PathCounter> collectCounters() {
            assert pathCounters != null;
            List<PathCounter> list = new ArrayList<>();

            pathCounters.forEachCounter(new BiConsumer<Pair<Long, Integer>, Long>() {
                @Override
                public void accept(Pair<Long, Integer> id, Long counter) {
                    long graphId = id.getLeft();
                    // The path id is held as an Integer in the key pair and widened to long here.
                    long pathId = id.getRight();
                    list.add(PathCounter.create(graphId, pathId, counter));
                }
            });
            return list;
        }

        protected void appendText(Path path, String text) throws IOException {
            // Opens the file with APPEND only, so it must already exist; each call opens and
            // closes the file again.
            Files.write(path, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        }

        protected void writeLine(Path path, String text) throws IOException {
            // Ends each line with the platform line separator.
            appendText(path, text + System.lineSeparator());
        }
    }

    /**
     * One counter value for a graph and path pair, as collected for the dump; its count can still
     * be changed after creation.
     */
    protected static final class PathCounter {
        private final long graphId;
        private final long pathId;
        private long count;

        private PathCounter(long graphId, long pathId, long count) {
            this.graphId = graphId;
            this.pathId = pathId;
            this.count = count;
        }

        private static PathCounter create(long graphId, long pathId, long count) {
            return new PathCounter(graphId, pathId, count);
        }

        public long getGraphId() {
            return graphId;
        }

        public long getPathId() {
            return pathId;
        }

        public long getCount() {
            return count;
        }

        public void setCount(long value) {
            this.count = value;
        }
    }

    /**
     * Called by the shutdown runnable, so a subclass can supply its own dumper here.
     */
    protected PathProfileDumper createDumper() {
        return new PathProfileDumper();
    }

    /**
     * Tries a replacing atomic move first; where the file system cannot move atomically, it prints
     * a warning and does a plain replacing move, and any other IOException goes back to
     * dumpToFile.
     */
    private static void tryAtomicMove(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            String warningMessage = String.format(
                            "WARNING: Could not move temporary path profile (%s) to (%s) atomically." +
                                            " This might result in inconsistencies while reading the file.",
                            source.toAbsolutePath(),
                            target.toAbsolutePath());
            System.err.println(warningMessage);
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
