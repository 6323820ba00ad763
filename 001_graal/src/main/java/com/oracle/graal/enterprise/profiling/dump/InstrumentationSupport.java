/*
 * Collects profile counters from instrumented code into one shared counter storage and turns them
 * into a JSON profile. Each ProfilingPoint subclass claims a contiguous range of slots when it is
 * constructed, by advancing countersSize on the singleton, so instance() must resolve before any
 * point is created. Points are kept by string key in four concurrent maps, plus one monitors
 * point. dump() asks the concrete runtime for type and method entries, reads each point's slots
 * through readCounters, packs them into a layout per point kind, drops point entries whose
 * counters sum to zero, and serializes a PGOProfiles that dumpToFile writes through a temporary
 * file and a move. PGOProfiles.fromJson rebuilds the same structure from parsed maps and lists,
 * and static ConditionalProfilingPoint helpers decode conditional records into bcis, keys, counts
 * and probabilities.
 */
package com.oracle.graal.enterprise.profiling.dump;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import jdk.vm.ci.common.JVMCIError;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.services.Services;

import org.graalvm.compiler.api.replacements.Fold;
import org.graalvm.compiler.serviceprovider.GraalServices;
import org.graalvm.compiler.serviceprovider.JavaVersionUtil;
import org.graalvm.nativeimage.ImageSingletons;

/**
 * Interface which needs to be implemented to communicate with runtime dependent components. This is
 * an abstraction would benefit for providing both AOT and JIT dependent implementations. Each
 * component which uses instrumentation needs to first build architecture, register instrumentation
 * points and after collecting profiling data, it can guard the usage of feedback data by profiling
 * environment. In order to dump profiling info collected, the dump method of
 * <code>InstrumentationSupport</code> can be used which will convert profiling storage data into
 * <code>PGOProfiles</code> object which then can be dumped as some persistent representation (ie
 * json).
 */
public abstract class InstrumentationSupport {
    /**
     * Next free slot in the counter storage. Each ProfilingPoint constructor claims its slots with
     * getAndAdd, so offsets are handed out in creation order without overlap until resetCounters
     * sets this back to zero.
     */
    private final AtomicInteger countersSize = new AtomicInteger();
    /**
     * Keyed by the method/bci string that dump copies into PointEntry.methodBciList. Concurrent
     * maps let points be added from several threads while dump iterates over them.
     */
    private final ConcurrentHashMap<String, HotnessProfilingPoint> hotnessPoints = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ConditionalProfilingPoint> conditionalPoints = new ConcurrentHashMap<>();
    /**
     * Plain and optimized invoke points are kept apart here but merged into the single
     * invokePoints section of the dump.
     */
    private final ConcurrentHashMap<String, InvokeProfilingPoint> invokePoints = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, OptimizedInvokeProfilingPoint> optimizedInvokePoints = new ConcurrentHashMap<>();
    /**
     * Holds at most one monitors point; setMonitorsProfile installs a point only while this is
     * null.
     */
    private final AtomicReference<MonitorsProfilingPoint> monitorsProfilingPoint = new AtomicReference<>();

    /**
     * Registers all single implementations found through the {@link GraalServices} mechanism.
     */
    static {
        // Only during native image building are providers loaded here; in every other case lookup
        // happens lazily in createInstance.
        if (Services.IS_BUILDING_NATIVE_IMAGE) {
            GraalServices.load(InstrumentationSupport.class);
        }
    }

    /**
     * Cached provider, written only inside the synchronized createInstance.
     */
    private static InstrumentationSupport singleton;

    @Fold
    public static InstrumentationSupport instance() {
        // Every call goes through the synchronized createInstance, so the first call picks the
        // implementation and later calls return the same one.
        return createInstance();
    }

    /**
     * Resolution order: an image singleton registered under this class wins and is returned
     * without being cached in the field; otherwise exactly one provider is loaded, cached and
     * given an empty monitors point.
     */
    private static synchronized InstrumentationSupport createInstance() {
        // singleton is assigned before setMonitorsProfile runs. The MonitorsProfilingPoint
        // constructor calls instance() again on the same thread, which reenters this synchronized
        // method, finds the field set and returns it instead of loading again. A zero-slot point
        // claims no storage, and because setMonitorsProfile only succeeds while no monitors point
        // is set, it acts as a fallback that a provider may already have replaced.
        if (singleton == null) {
            if (ImageSingletons.contains(InstrumentationSupport.class)) {
                return ImageSingletons.lookup(InstrumentationSupport.class);
            }

            if (JavaVersionUtil.JAVA_SPEC >= 9) {
                // providers.next() throws NoSuchElementException when no provider is registered;
                // the assert below rejects a second provider only when assertions are enabled.
                Iterator<InstrumentationSupport> providers = ServiceLoader.load(InstrumentationSupport.class).iterator();
                singleton = providers.next();

                // There should be exactly one service
                assert !providers.hasNext();
            } else {
                singleton = GraalServices.loadSingle(InstrumentationSupport.class, true);
            }
            // always have some monitors profiling point in case no other implementation
            // has registered
            singleton.setMonitorsProfile(new MonitorsProfilingPoint(0));
        }
        return singleton;
    }

    /**
     * Total slots claimed since the last resetCounters; points created since then have offsets
     * below this value.
     */
    protected final int countersSize() {
        return countersSize.get();
    }

    /**
     * @param index to the profiling storage
     * @return counter value at given index.
     */
    protected abstract long readCounters(int index);

    /**
     * Resolves a unique id for a type.
     *
     * @param klass Method {@param klass} to obtain ID for.
     * @return unique id for a given type argument.
     */
    public abstract int getTypeID(ResolvedJavaType klass);

    /**
     * Resolves a unique id for a method.
     *
     * @param method Method {@param m} to obtain ID for.
     * @return unique id for a given method argument.
     */
    public abstract int getMethodID(ResolvedJavaMethod method);

    /**
     * Returns all type entries requested during up to now execution
     *
     * @param eager <code>true</code> if all types entries should be computed anew, otherwise
     *            returns only the new type entries requested since last collection.
     */
    public abstract List<PGOProfiles.TypeEntry> typeEntries(boolean eager);

    /**
     * Returns all method entries requested during up to now execution
     * 
     * @param eager <code>true</code> if all method entries should be computed anew, otherwise
     *            returns only the new method entries requested since last collection.
     */
    public abstract List<PGOProfiles.MethodEntry> methodEntries(boolean eager);

    /**
     * Removes all collected instrumentation points. Should be usually used in accordance to
     * {@link #resetCounters()} to have a consistent state.
     */
    public void resetInstrumentationPoints() {
        // countersSize is left untouched here. Clearing the monitors point makes
        // getMonitorsProfile, and therefore dump, fail its guarantee until setMonitorsProfile is
        // called again.
        hotnessPoints.clear();
        conditionalPoints.clear();
        optimizedInvokePoints.clear();
        invokePoints.clear();
        monitorsProfilingPoint.set(null);
    }

    /**
     * Resets the size of the profiling storage to zero. Profiling points should be discarded as
     * well before starting a new profiling cycle.
     * 
     */
    public void resetCounters() {
        // Offsets of points that already exist are not changed; points created after this start
        // again at slot 0 and share slots with any older point still in use, hence the pairing
        // with resetInstrumentationPoints.
        countersSize.set(0);
    }

    private static long readCountersAt(int at) {
        // Reads through instance() rather than an explicit receiver, because the record builders
        // are static.
        return InstrumentationSupport.instance().readCounters(at);
    }

    protected void beforeDump() {
        // hook for running code before starting to collecting the profile
    }

    protected void afterEntryCollection() {
        // hook for running code after the entry collection for post-processing
    }

    /**
     * Dumps all data collected by instrumentation(types, method, records) during its usages.
     *
     * @return String representation of the current collected profiles.
     */
    public final String dump() {
        // Order matters: the hook runs first, then both entry lists are computed eagerly, so all
        // known types are there before invoke records check their type ids against them.
        // afterEntryCollection runs only after every record has been read.
        beforeDump();
        // collect type id representation
        List<PGOProfiles.TypeEntry> typeEntries = typeEntries(true);
        List<PGOProfiles.MethodEntry> methodEntries = methodEntries(true);

        PGOProfiles.PointEntry[] hotnessPoints = createPointEntries(instance().hotnessPoints, typeEntries);
        PGOProfiles.PointEntry[] conditionalPoints = createPointEntries(instance().conditionalPoints, typeEntries);
        // On a duplicate key the optimized point from the second putAll replaces the plain invoke
        // point.
        Map<String, ProfilingPoint> inlinePoints = new HashMap<>();
        inlinePoints.putAll(instance().invokePoints);
        inlinePoints.putAll(instance().optimizedInvokePoints);

        PGOProfiles.PointEntry[] invokePoints = createPointEntries(inlinePoints, typeEntries);
        // The monitors profile has no key and is always emitted, even when all its counters are
        // zero, unlike point entries, which createPointEntries filters.
        PGOProfiles.ProfileEntry monitorsProfile = createProfileEntry(getMonitorsProfile(), typeEntries);

        afterEntryCollection();

        PGOProfiles profile = new PGOProfiles(typeEntries, methodEntries, hotnessPoints, conditionalPoints, invokePoints, monitorsProfile);
        return profile.toJson();
    }

    /**
     * Dumps all the collected data to a given path.
     *
     * @param path file that where the profiling data need to be dump
     */
    public final String dumpToFile(Path path) {
        // Returns null on success, otherwise an error message that is also printed to standard
        // error.
        String error = dumpToFileImpl(path);
        if (error != null) {
            System.err.println(error);
        }
        return error;
    }

    private String dumpToFileImpl(Path path) {
        // A bare name such as profile.iprof has no parent component, so it takes the second branch
        // and is reported as an error; the target must include a directory part.
        if (Files.exists(path) && Files.isDirectory(path)) {
            return "Error: Profile dump path is a directory (" + path.toAbsolutePath() + ").";
        }
        if (path.getParent() == null) {
            return "Error: directory for " + path.toAbsolutePath() + " does not exist.";
        }
        if (!Files.exists(path.getParent())) {
            return "Error: directory " + path.getParent().toAbsolutePath() + " does not exist.";
        }
        // generate temporary name in directory containing final file
        final String pattern = String.format("profile-%d", System.currentTimeMillis());
        // The temporary file is created in the target's own directory so that the final move stays
        // on one file system. Its name starts with profile- and the current milliseconds, and ends
        // in .iprof.
        try {
            // store file
            Path tmpfile = Files.createTempFile(path.getParent(), pattern, ".iprof");
            // dump() runs only after the temporary file exists; any Throwable from it, from the
            // write or from the move becomes the returned error text.
            final String json = dump();
            Files.write(tmpfile, json.getBytes(StandardCharsets.UTF_8));
            tryAtomicMove(tmpfile, path);
            return null;
        } catch (Throwable e) {
            String msg = String.format("Error: Specified profiling file can not be created in: (%s), Due to: (%s)", path.toAbsolutePath(), e);
            return msg;
        }
    }

    /**
     * A reader of the target sees either the old file or the complete new one when the move is
     * atomic; on the fallback path that holds no longer, which the warning reports.
     */
    private static void tryAtomicMove(Path sourcePath, Path targetPath) throws IOException {
        // try atomic move if available, otherwise fallback to simple move
        try {
            Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            System.err.println(String.format("WARNING: Could not move temporary pgo profile (%s) to (%s) atomically. This might result in inconsistencies while reading the file.",
                            sourcePath.toAbsolutePath(), targetPath.toAbsolutePath()));
            Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Builds one PointEntry per map entry and keeps it only when pointExecuted finds a nonzero
     * counter. The result follows the map's iteration order, not the order in which points were
     * added.
     */
    private static PGOProfiles.PointEntry[] createPointEntries(Map<String, ? extends ProfilingPoint> points, List<PGOProfiles.TypeEntry> types) {
        List<PGOProfiles.PointEntry> out = new ArrayList<>();
        for (Map.Entry<String, ? extends ProfilingPoint> instrumentationPoint : points.entrySet()) {
            String methodBciList = instrumentationPoint.getKey();
            PGOProfiles.PointEntry pointEntry = new PGOProfiles.PointEntry(methodBciList, getPointRecords(instrumentationPoint.getValue(), types));
            // recordSize tells pointExecuted where the counter sits inside each record of this
            // point's layout.
            if (pointExecuted(pointEntry, instrumentationPoint.getValue().recordSize())) {
                // only collect entries that have some effect
                out.add(pointEntry);
            }
        }
        return out.toArray(new PGOProfiles.PointEntry[0]);
    }

    private static PGOProfiles.ProfileEntry createProfileEntry(ProfilingPoint profilingPoint, List<PGOProfiles.TypeEntry> types) {
        // Unlike createPointEntries, no executed check is applied, so an empty record array is
        // possible.
        return new PGOProfiles.ProfileEntry(getPointRecords(profilingPoint, types));
    }

    /**
     * Checks whether a point was executed or not based on its counters non-zero counters.
     *
     * @param pointEntry with its corresponding stored state.
     * @return true if at least one counter is non-zero or false otherwise.
     */
    private static boolean pointExecuted(PGOProfiles.PointEntry pointEntry, int profileRecordSize) {
        // iterate over all counters for this profile entry by using its record size to find next
        // counter
        long acc = 0;
        // Starts at recordSize - 1 and steps by recordSize, so it reads the last element of each
        // record. Conditional triples [bci, key, count, ...] give indices 2, 5, ...; invoke pairs
        // [typeId, count, ...] give 1, 3, ...; with record size 1 every element is summed.
        long[] records = pointEntry.records;
        for (int idx = profileRecordSize - 1; idx < records.length; idx += profileRecordSize) {
            assert records[idx] >= 0 : "Points must not contain negative counters! Negative counters found in " + pointEntry.methodBciList;
            acc = acc + records[idx];
        }
        // Sums the counters and reports the point as executed only when the sum is positive.
        return acc > 0;
    }

    private static <T extends ProfilingPoint> long[] getPointRecords(T point, List<PGOProfiles.TypeEntry> types) {
        // Each kind has its own record layout: hotness is [count]; conditional is triples (bci,
        // key, count); invoke, optimized invoke and monitors are pairs (typeId, count).
        if (point instanceof HotnessProfilingPoint) {
            return getHotnessPointRecords((HotnessProfilingPoint) point);
        } else if (point instanceof ConditionalProfilingPoint) {
            return getConditionalPointRecords((ConditionalProfilingPoint) point);
        } else if (point instanceof OptimizedInvokeProfilingPoint) {
            return getOptimizedInvokePointRecord((OptimizedInvokeProfilingPoint) point, types);
        } else if (point instanceof InvokeProfilingPoint) {
            return getInvokePointRecords((InvokeProfilingPoint) point, types);
        } else if (point instanceof MonitorsProfilingPoint) {
            return getMonitorsPointRecords((MonitorsProfilingPoint) point, types);
        }
        throw new RuntimeException("Should not reach here. Unknown profiling point: " + point);
    }

    /**
     * Each slot index is written out as the type id. Only slots with a positive count are emitted,
     * so slot 3 holding 7 and every other slot holding 0 gives [3, 7].
     */
    private static long[] getMonitorsPointRecords(MonitorsProfilingPoint point, List<PGOProfiles.TypeEntry> types) {
        List<Long> records = new ArrayList<>();
        for (int counter = 0; counter < point.numberOfSlots(); counter++) {
            long counterValue = readCountersAt(point.offset + counter);
            if (counterValue > 0) {
                verifyTypeId(counter, types);
                records.add((long) counter);
                records.add(counterValue);
            }
        }
        return toLongArray(records);
    }

    /**
     * Storage holds MAX_PROFILED_TYPES type-id slots followed by the same number of count slots,
     * with row i's count at offset + MAX_PROFILED_TYPES + i. Reading stops at the first zero type
     * id, so used rows must be contiguous from row 0. Example: ids [12, 40, 0, ...] with counts
     * [5, 2, ...] give [12, 5, 40, 2].
     */
    private static long[] getInvokePointRecords(InvokeProfilingPoint point, List<PGOProfiles.TypeEntry> types) {
        List<Long> records = new ArrayList<>();
        // count current invoke occurrences
        for (int profiledType = 0; profiledType < InvokeProfilingPoint.MAX_PROFILED_TYPES; ++profiledType) {
            if (readCountersAt(point.offset + profiledType) == 0) {
                break;
            } else {
                long currentTypeId = readCountersAt(point.offset + profiledType);
                // A type id that is missing from the eagerly collected type entries aborts the
                // whole dump with the full type list in the message.
                if (!verifyTypeId(currentTypeId, types)) {
                    StringBuilder msgBuilder = new StringBuilder();
                    msgBuilder.append("Cannot find ").append(currentTypeId).append(" when processing ").append(point).append(" among");
                    msgBuilder.append(types);
                    throw new RuntimeException(msgBuilder.toString());
                }
                records.add(currentTypeId);
                records.add(readCountersAt(point.offset + InvokeProfilingPoint.MAX_PROFILED_TYPES + profiledType));
            }
        }
        return toLongArray(records);
    }

    /**
     * Linear scan over the entries, so the cost grows with the number of types times the number of
     * records checked.
     */
    private static boolean verifyTypeId(long id, List<PGOProfiles.TypeEntry> types) {
        for (PGOProfiles.TypeEntry entry : types) {
            if (entry.id == id) {
                return true;
            }
        }
        return false;
    }

    private static long[] toLongArray(List<Long> records) {
        long[] result = new long[records.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = records.get(i);
        }
        return result;
    }

    /**
     * Iterates the key set, which is a HashSet, so pairs come out in hash order rather than sorted
     * order. Counts of zero or less are skipped, so a point with no hits yields an empty array.
     */
    private static long[] getOptimizedInvokePointRecord(OptimizedInvokeProfilingPoint point, List<PGOProfiles.TypeEntry> types) {
        List<Long> records = new ArrayList<>();
        for (int typeId : point.keys()) {
            long counterValue = readCountersAt(point.counterFor(typeId));
            if (counterValue <= 0) {
                continue;
            }
            records.add((long) typeId);
            verifyTypeId(typeId, types);
            records.add(counterValue);
        }
        return toLongArray(records);
    }

    /**
     * One triple per successor, pairing successorsBci[i] with branchKeys[i]. Successors {10, 20}
     * with keys {0, 1} and counts 3 and 0 give [10, 0, 3, 20, 1, 0].
     */
    private static long[] getConditionalPointRecords(ConditionalProfilingPoint point) {
        List<Long> records = new ArrayList<>();
        for (int index = 0; index < point.successorsBci.length; index++) {
            int bci = point.successorsBci[index];
            // depending on the final uncond/cond shape of the branch, we might have |successors| >
            // |keys|
            int key = point.branchKeys[index];
            long counterValue;
            // A successor marked INVALID_BRANCH_BCI has no slot to look up, so it is reported as
            // count 0 without touching storage.
            if (bci == ConditionalProfilingPoint.INVALID_BRANCH_BCI) {
                counterValue = 0;
            } else {
                counterValue = readCountersAt(point.counterFor(bci));
            }
            records.add((long) bci);
            records.add((long) key);
            records.add(counterValue);
        }

        return toLongArray(records);
    }

    private static long[] getHotnessPointRecords(HotnessProfilingPoint profilingPoint) {
        // A hotness point has exactly one slot, so its record is that single counter.
        return new long[]{readCountersAt(profilingPoint.counter())};
    }

    /**
     * Base of all point kinds: the constructor claims numberOfSlots-worth of storage from the
     * singleton, and counterAt maps a local slot to an absolute index.
     */
    public abstract static class ProfilingPoint {
        /**
         * Absolute index of this point's first slot in the shared storage.
         */
        public final int offset;

        /**
         * Reserves some space for profiling data.
         */
        ProfilingPoint(int size) {
            // Calls instance(), so constructing the first point also resolves the provider if that
            // has not happened yet.
            offset = InstrumentationSupport.instance().countersSize.getAndAdd(size);
        }

        abstract int numberOfSlots();

        /**
         * Adds offset to a local slot index; the assert, active only with assertions enabled,
         * checks the upper bound.
         */
        int counterAt(int bci) {
            assert bci < numberOfSlots() : "Exceeded instrumentation point's number of slots: " + bci;
            return offset + bci;
        }

        /**
         * Length of one dumped record, used by pointExecuted to locate the counters.
         */
        abstract int recordSize();
    }

    /**
     * One storage slot per successor bci; dumped records are triples (bci, key, count).
     */
    public static class ConditionalProfilingPoint extends ProfilingPoint {

        public static final int RECORD_SIZE = 3;
        /**
         * Marks a successor without a real bci; such a successor is always dumped with count 0.
         */
        public static final int INVALID_BRANCH_BCI = -5;
        final int[] successorsBci;
        /**
         * Branch key of each successor, by position. Several successors can share a key, and
         * distributeProbabilities splits that key's total among them.
         */
        private int[] branchKeys;
        static final int RECORD_BCI_POSITION = 0;
        static final int RECORD_KEY_POSITION = 1;
        public static final int RECORD_COUNTER_POSITION = 2;

        public ConditionalProfilingPoint(int[] successorsBci, int[] branchKeys) {
            super(successorsBci.length);
            this.successorsBci = successorsBci;
            this.branchKeys = branchKeys;
        }

        /**
         * Adds only the count element of each triple. accumulator must be at least as long as
         * counters and use the same record layout.
         */
        public static void sumCounters(long[] accumulator, long[] counters) {
            for (int index = ConditionalProfilingPoint.RECORD_COUNTER_POSITION; index < counters.length; index = index + RECORD_SIZE) {
                accumulator[index] += counters[index];
            }
        }

        /**
         * Copies bci and key from each candidate triple and leaves the count slots untouched, so
         * sumCounters can add into them afterwards.
         */
        public static void initializeRecords(long[] accumulator, long[] candidate) {
            for (int index = 0; index < recordNumber(candidate.length); index++) {
                accumulator[index * RECORD_SIZE + RECORD_BCI_POSITION] = candidate[index * RECORD_SIZE + RECORD_BCI_POSITION];
                accumulator[index * RECORD_SIZE + RECORD_KEY_POSITION] = candidate[index * RECORD_SIZE + RECORD_KEY_POSITION];
            }
        }

        public static boolean validBci(int bci) {
            return bci != INVALID_BRANCH_BCI;
        }

        /**
         * Drops triples whose bci is negative but is not INVALID_BRANCH_BCI; non-negative bcis and
         * the invalid marker are kept. [-1, 0, 4, -5, 1, 0, 7, 1, 3] becomes [-5, 1, 0, 7, 1, 3].
         */
        public static long[] filterNegativeBranches(long[] counters) {
            List<Long> values = new ArrayList<>();
            for (int index = 0; index < recordNumber(counters.length); index++) {
                if ((counters[index * RECORD_SIZE + RECORD_BCI_POSITION] < 0) && (validBci((int) counters[index * RECORD_SIZE + RECORD_BCI_POSITION]))) {
                    continue;
                }
                values.add(counters[index * RECORD_SIZE + RECORD_BCI_POSITION]);
                values.add(counters[index * RECORD_SIZE + RECORD_KEY_POSITION]);
                values.add(counters[index * RECORD_SIZE + RECORD_COUNTER_POSITION]);
            }
            return values.stream().mapToLong(i -> i).toArray();
        }

        @Override
        int numberOfSlots() {
            return successorsBci.length;
        }

        @Override
        int recordSize() {
            return RECORD_SIZE;
        }

        /**
         * Absolute slot of the successor with the given bci; the first matching successor wins.
         */
        public int counterFor(int targetBci) {
            return counterAt(indexOf(targetBci));
        }

        /**
         * Returns -1 when no successor has this bci.
         */
        private int indexOf(int bci) {
            for (int index = 0; index < successorsBci.length; index++) {
                if (successorsBci[index] == bci) {
                    return index;
                }
            }
            return -1;
        }

        private static int recordNumber(int records) {
            // Integer division, so a trailing partial record is not counted.
            return records / RECORD_SIZE;
        }

        /**
         * Takes every third element starting at the count position. [10, 0, 3, 20, 1, 5] gives
         * counts [3, 5]; bcis gives [10, 20] and mappings gives [0, 1].
         */
        public static long[] counts(long[] counters) {
            long[] counts = new long[counters.length / RECORD_SIZE];
            for (int index = RECORD_COUNTER_POSITION; index < counters.length; index = index + RECORD_SIZE) {
                counts[index / RECORD_SIZE] = counters[index];
            }
            return counts;
        }

        public static int[] bcis(long[] counters) {
            int[] bcis = new int[counters.length / RECORD_SIZE];
            for (int index = 0; index < counters.length; index = index + RECORD_SIZE) {
                bcis[index / RECORD_SIZE] = (int) counters[index];
            }
            return bcis;
        }

        public static int[] mappings(long[] counters) {
            int[] mappings = new int[counters.length / RECORD_SIZE];
            for (int index = RECORD_KEY_POSITION; index < counters.length; index = index + RECORD_SIZE) {
                mappings[index / RECORD_SIZE] = (int) counters[index];
            }
            return mappings;
        }

        /**
         * Converts absolute counters in normalized probabilities. The counters summed for a branch
         * key are distributed equally over all successors mapped to that key.
         * 
         * @return normalized probabilities or empty if no recording occurred
         */
        public static Optional<double[]> distributeProbabilities(long[] counters) {
            // Keys are taken to be non-negative and used directly as array indices, so the arrays
            // are sized by the largest key plus one.
            int keys = 0;
            for (int index = 0; index < counters.length; index = index + RECORD_SIZE) {
                if (counters[index + RECORD_KEY_POSITION] > keys) {
                    keys = (int) counters[index + RECORD_KEY_POSITION];
                }
            }
            long[] branchSum = new long[keys + 1];
            int[] successors = new int[keys + 1];
            // successors counts how many records share each key, and branchSum adds up their
            // counters.
            for (int index = 0; index < counters.length; index = index + RECORD_SIZE) {
                successors[(int) counters[index + ConditionalProfilingPoint.RECORD_KEY_POSITION]]++;
                branchSum[(int) counters[index + ConditionalProfilingPoint.RECORD_KEY_POSITION]] = branchSum[(int) counters[index + ConditionalProfilingPoint.RECORD_KEY_POSITION]] +
                                counters[index + ConditionalProfilingPoint.RECORD_COUNTER_POSITION];
            }
            // When no counter was hit there is nothing to normalize, so empty is returned.
            long totalSum = Arrays.stream(branchSum).sum();
            if (totalSum == 0) {
                return Optional.empty();
            }
            int numberOfRecords = recordNumber(counters.length);
            double[] probabilities = new double[numberOfRecords];
            for (int index = 0; index < numberOfRecords; index++) {
                int mappedIndex = (int) counters[index * RECORD_SIZE + RECORD_KEY_POSITION];
                // Each record gets its key's share of the total divided evenly among that key's
                // successors. Records (10, key 0, 6), (20, key 1, 2) and (30, key 1, 2) give sums
                // [6, 4] and successor counts [1, 2], so with total 10 the result is [0.6, 0.2,
                // 0.2].
                probabilities[index] = 1.0 * branchSum[mappedIndex] / (successors[mappedIndex] * totalSum);
            }

            // Every probability so far is a share of totalSum, so they add up to 1 before
            // clamping.
            return Optional.of(clampProbabilities(probabilities));
        }

        /**
         * Clamp the final distribution of conditional probabilities such that the sum stays the same
         * and the final distribution does not contain any 0.0 probabilities.
         */
        static double[] clampProbabilities(double[] probabilities) {
            // Replaces every 0.0 with the small constant and lowers each nonzero p toward that
            // constant in proportion, so the total stays close to 1. With [0.5, 0.5, 0.0]:
            // zeroBias is one constant, advantage is 1 / (1 - 2 * constant), each 0.5 drops by
            // about half a constant, and the zero becomes one constant.
            assertProbabilities(probabilities);
            int zeroOccurrences = (int) Arrays.stream(probabilities).filter(v -> v == 0).count();

            // A distribution without zeros is returned as the same array, unchanged.
            if (zeroOccurrences == 0) {
                return probabilities;
            }

            // prevent events with zero assigned probabilities
            double zeroBias = zeroOccurrences * 1.0000000000287557e-06;

            // compensate for the added bias to the final probabilities
            double advantage = 1.0 / (1.0 - (probabilities.length - zeroOccurrences) * 1.0000000000287557e-06);

            double[] result = Arrays.stream(probabilities).map(p -> clampProbability(p, zeroBias, advantage)).toArray();

            assertProbabilities(result);
            return result;
        }

        private static double clampProbability(double p, double zeroBias, double advantage) {
            // For a zero entry the constant is returned directly; otherwise p minus zeroBias times
            // (p minus the constant) times advantage.
            return p == 0.0 ? 1.0000000000287557e-06 : p - (zeroBias * (p - 1.0000000000287557e-06) * advantage);
        }

        private static void assertProbabilities(double[] probabilities) {
            // Checked only when assertions are enabled, with a tolerance of 0.001 around 1.
            double sum = Arrays.stream(probabilities).sum();
            assert sum > 0.999 && sum < 1.001 : "Total probability sum is :" + sum;
        }
    }

    /**
     * A single counter slot; its dumped record is [count].
     */
    public static class HotnessProfilingPoint extends ProfilingPoint {

        public static final int HOTNESS_RECORD_SLOT = 0;
        static final int RECORD_SIZE = 1;
        static final int SLOT_NUMBER = 1;

        public HotnessProfilingPoint() {
            super(SLOT_NUMBER);
        }

        public int counter() {
            return counterAt(HOTNESS_RECORD_SLOT);
        }

        @Override
        int numberOfSlots() {
            return SLOT_NUMBER;
        }

        @Override
        int recordSize() {
            return RECORD_SIZE;
        }
    }

    /**
     * One slot per expected receiver type. Slot order follows the sorted type ids, so types with
     * ids 7 and 3 get typeKeys [3, 7] and id 7 counts at offset + 1.
     */
    public static class OptimizedInvokeProfilingPoint extends ProfilingPoint {

        final int[] typeKeys;
        static final int RECORD_SIZE = 1;

        /**
         * super(keys.length) runs first and already claims the slots; ids are then resolved
         * through the singleton and sorted.
         */
        public OptimizedInvokeProfilingPoint(ResolvedJavaType[] keys) {
            super(keys.length);
            typeKeys = new int[keys.length];
            for (int index = 0; index < keys.length; index++) {
                typeKeys[index] = getTypeID(keys[index]);
            }
            Arrays.sort(typeKeys);
        }

        /**
         * A HashSet, so duplicate ids appear once and iteration order is not the sorted slot
         * order.
         */
        Set<Integer> keys() {
            Set<Integer> set = new HashSet<>();
            for (int key : typeKeys) {
                set.add(key);
            }
            return set;
        }

        /**
         * Takes the first slot holding this id, through indexOf.
         */
        int counterFor(int key) {
            return counterAt(indexOf(key));
        }

        /**
         * Returns -1 when the id is not among the expected types.
         */
        int indexOf(int key) {
            for (int index = 0; index < typeKeys.length; index++) {
                if (typeKeys[index] == key) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Resolves the type's id through the singleton on each call, then maps it to its slot.
         */
        public int counterFor(ResolvedJavaType key) {
            return counterFor(keyFor(key));
        }

        int keyFor(ResolvedJavaType key) {
            return getTypeID(key);
        }

        @Override
        int numberOfSlots() {
            return typeKeys.length;
        }

        @Override
        int recordSize() {
            return RECORD_SIZE;
        }

        private static int getTypeID(ResolvedJavaType resolvedJavaType) {
            return InstrumentationSupport.instance().getTypeID(resolvedJavaType);
        }
    }

    /**
     * Claims MAX_PROFILED_TYPES type-id slots followed by MAX_PROFILED_TYPES count slots, 16 in
     * total. RECORD_SIZE 2 describes the dumped (typeId, count) pairs, not the storage order.
     */
    public static class InvokeProfilingPoint extends ProfilingPoint {

        public static final int MAX_PROFILED_TYPES = 8;
        public static final int RECORD_SIZE = 2;

        public InvokeProfilingPoint() {
            super(MAX_PROFILED_TYPES * RECORD_SIZE);
        }

        @Override
        int numberOfSlots() {
            return MAX_PROFILED_TYPES * RECORD_SIZE;
        }

        @Override
        int recordSize() {
            return RECORD_SIZE;
        }
    }

    /**
     * The slot count comes from the caller, and each slot index is reported as a type id in the
     * dump.
     */
    public static class MonitorsProfilingPoint extends ProfilingPoint {

        static final int RECORD_SIZE = 1;
        final int slotNumber;

        public MonitorsProfilingPoint(int slotNumber) {
            super(slotNumber);
            this.slotNumber = slotNumber;
        }

        @Override
        int numberOfSlots() {
            return slotNumber;
        }

        @Override
        int recordSize() {
            return RECORD_SIZE;
        }

    }

    public ConcurrentHashMap<String, HotnessProfilingPoint> getHotnessPoints() {
        // Returns the live map, not a copy, so entries put through it are exactly what dump and
        // allPointsIdentifiers read.
        return hotnessPoints;
    }

    public ConcurrentHashMap<String, ConditionalProfilingPoint> getConditionalPoints() {
        return conditionalPoints;
    }

    public ConcurrentHashMap<String, InvokeProfilingPoint> getInvokePoints() {
        return invokePoints;
    }

    public ConcurrentHashMap<String, OptimizedInvokeProfilingPoint> getOptimizedInvokePoints() {
        return optimizedInvokePoints;
    }

    public boolean setMonitorsProfile(MonitorsProfilingPoint monitors) {
        // Succeeds only while no monitors point is set and returns false otherwise, keeping the
        // existing point. After resetInstrumentationPoints a new point can be installed.
        return monitorsProfilingPoint.compareAndSet(null, monitors);
    }

    public MonitorsProfilingPoint getMonitorsProfile() {
        MonitorsProfilingPoint res = monitorsProfilingPoint.get();
        // Throws a JVMCIError when no monitors point is set.
        JVMCIError.guarantee(res != null, "The monitors profile should not be null.");
        return res;
    }

    /**
     *
     * @return a name for every currently counter registered in the instrumentation system
     */
    public Set<String> allPointsIdentifiers() {
        // Duplicate keys across the four maps appear once in the result.
        Set<String> all = new HashSet<>();
        all.addAll(hotnessPoints.keySet());
        all.addAll(conditionalPoints.keySet());
        all.addAll(optimizedInvokePoints.keySet());
        all.addAll(invokePoints.keySet());
        // never add monitors (there can be only one)
        return all;
    }

    /**
     * Used to store and access the internal representation of profiles generated by an instance of
     * <code>InstrumentationSupport</code>, in a particular execution.
     * 
     * This structure can be transformed in a json format with the {@link PGOProfiles#toJson()}
     * method or resurrected from such format by using the fromJson
     * {@link PGOProfiles#fromJson(Object)}. The version of the format is recorded at creation time
     * in the version field.
     */
    @SuppressWarnings("hiding")
    public static final class PGOProfiles {
        // version that must match the format recognised after version setting deserialization
        public static final String CURRENT_VERSION = "0.2.0";
        // record the version of the format of this profile
        public String version;
        /**
         * Public and mutable; after fromJson any list or array whose key was missing is null.
         */
        public List<TypeEntry> types;
        public List<MethodEntry> methods;
        public PointEntry[] hotnessPoints;
        public PointEntry[] conditionalPoints;
        public PointEntry[] invokePoints;
        public ProfileEntry monitorsProfile;

        public PGOProfiles(List<TypeEntry> types, List<MethodEntry> methods, PointEntry[] hotnessPoints, PointEntry[] conditionalPoints, PointEntry[] invokePoints,
                        ProfileEntry monitorsProfile) {
            // New profiles are always stamped with CURRENT_VERSION; only the private constructor
            // keeps a version read from JSON.
            this(CURRENT_VERSION, types, methods, hotnessPoints, conditionalPoints, invokePoints, monitorsProfile);
        }

        private PGOProfiles(String version, List<TypeEntry> types, List<MethodEntry> methods, PointEntry[] hotnessPoints, PointEntry[] conditionalPoints, PointEntry[] invokePoints,
                        ProfileEntry monitorsProfile) {
            this.version = version;
            this.types = types;
            this.methods = methods;
            this.hotnessPoints = hotnessPoints;
            this.conditionalPoints = conditionalPoints;
            this.invokePoints = invokePoints;
            this.monitorsProfile = monitorsProfile;
        }

        /**
         * Transform a <code>PGOProfiles</code> instance in a json format.
         */
        public String toJson() {
            // Hand-built JSON: each list writes an empty separator before its first item and ",\n"
            // before the rest, so no trailing comma appears.
            StringBuilder sb = new StringBuilder();
            sb.append("{\n  \"version\": \"").append(version).append("\"");
            sb.append(",\n  \"types\": [\n");
            String comma = "";
            for (TypeEntry entry : types) {
                sb.append(comma);
                sb.append("    { \"id\": ").append(entry.id).append(", ");
                sb.append("\"typeName\": \"").append(entry.typeName).append("\"");
                sb.append(" }");
                comma = ",\n";
            }

            sb.append("\n  ],\n  \"methods\": [\n");
            comma = "";
            for (MethodEntry entry : methods) {
                sb.append(comma);
                sb.append("    { \"id\": ").append(entry.id).append(", ");
                sb.append("\"methodName\": \"").append(entry.methodName).append("\", ");
                sb.append("\"signature\": [ ");
                // Signature ids are written as a JSON array of numbers, separated by commas.
                for (int i = 0; i < entry.signature.length; i++) {
                    sb.append(entry.signature[i]);
                    if (i < entry.signature.length - 1) {
                        sb.append(", ");
                    }
                }
                sb.append(" ] ");
                sb.append("}");
                comma = ",\n";
            }
            sb.append("\n  ],\n  \"hotnessPoints\": [\n");
            dumpPoints(sb, hotnessPoints);
            sb.append("  ],\n  \"conditionalPoints\": [\n");
            dumpPoints(sb, conditionalPoints);
            sb.append("  ],\n  \"invokePoints\": [\n");
            dumpPoints(sb, invokePoints);
            // The monitors profile is an object holding only a records array, with no
            // methodBciList.
            sb.append("  ],\n  \"monitorsProfile\": {\n    ");
            dumpRecords(sb, monitorsProfile);
            sb.append("\n  }");
            sb.append("\n}");
            return sb.toString();
        }

        /**
         * Each entry becomes an object with methodBciList and records; a newline is written even
         * when the array is empty.
         */
        private static void dumpPoints(StringBuilder sb, PointEntry[] points) {
            String comma = "";
            for (PointEntry entry : points) {
                sb.append(comma);
                sb.append("    { \"methodBciList\": \"").append(entry.methodBciList).append("\", ");
                dumpRecords(sb, entry);
                sb.append("}");
                comma = ",\n";
            }
            sb.append("\n");
        }

        private static void dumpRecords(StringBuilder sb, ProfileEntry entry) {
            // Writes the records as a JSON array of plain numbers.
            sb.append("\"records\": [ ");
            for (int i = 0; i < entry.records.length; i++) {
                sb.append(entry.records[i]);
                if (i < entry.records.length - 1) {
                    sb.append(", ");
                }
            }
            sb.append(" ] ");
        }

        /**
         * Deserialize a <code>PGOProfiles</code> instance from a json object made of maps, lists,
         * numbers and strings.
         */
        public static PGOProfiles fromJson(Object o) {
            // Expects a Map, with lists of maps under the list keys. A value of the wrong type
            // makes FromJson throw ClassCastException; a missing list key leaves that field null.
            if (o == null) {
                return null;
            }

            // The version is kept as read, so outdatedVersion and unknownVersion can judge it
            // afterwards.
            String version = FromJson.getString(o, "version");
            List<TypeEntry> typeEntries = FromJson.getAndMapList(o, "types", e -> TypeEntry.fromJson(e));
            List<MethodEntry> methodEntries = FromJson.getAndMapList(o, "methods", e -> MethodEntry.fromJson(e));
            PointEntry[] hotnessPoints = FromJson.getAndMapList(o, "hotnessPoints", e -> PointEntry.fromJson(e)).toArray(new PointEntry[0]);
            PointEntry[] conditionalPoints = FromJson.getAndMapList(o, "conditionalPoints", e -> PointEntry.fromJson(e)).toArray(new PointEntry[0]);
            PointEntry[] invokePoints = FromJson.getAndMapList(o, "invokePoints", e -> PointEntry.fromJson(e)).toArray(new PointEntry[0]);
            ProfileEntry monitorsProfile = ProfileEntry.fromJson(FromJson.getValue(o, "monitorsProfile"));
            return new PGOProfiles(version, typeEntries, methodEntries, hotnessPoints, conditionalPoints, invokePoints, monitorsProfile);
        }

        public boolean outdatedVersion() {
            // Compares the version up to and including the last dot of CURRENT_VERSION, so 0.2.5
            // counts as current and 0.1.0 as outdated. A null version is unknown, not outdated.
            int currentVersionPrefix = CURRENT_VERSION.lastIndexOf('.');
            return !unknownVersion() && !version.regionMatches(0, CURRENT_VERSION, 0, currentVersionPrefix + 1);
        }

        public boolean unknownVersion() {
            // True only when the parsed JSON had no version string.
            return version == null;
        }

        public String version() {
            return version;
        }

        /**
         * An encoding structure for a single type registered in the instrumentation system.
         */
        public static class TypeEntry {
            public int id;
            public String typeName;

            public TypeEntry(int id, String typeName) {
                this.id = id;
                this.typeName = typeName;
            }

            public int getID() {
                return id;
            }

            @Override
            public String toString() {
                return "TypeEntry" + "[id=" + id + ", typeName=" + typeName + "]";
            }

            private static TypeEntry fromJson(Object o) {
                if (o == null) {
                    return null;
                }
                // A missing id reads as 0.
                int id = FromJson.getInt(o, "id");
                String typeName = FromJson.getString(o, "typeName");
                return new TypeEntry(id, typeName);
            }
        }

        /**
         * An encoding structure for a single method registered in the instrumentation system.
         */
        public static final class MethodEntry {
            public int id;
            public String methodName;
            // signature[0]: the declaring class type id
            // signature[1]: the return type id
            // signature[2..]: args record
            public int[] signature;

            public static final int DECLARING_CLASS_TYPE_ID_POSITION = 0;
            public static final int RETURN_TYPE_ID_POSITION = 1;
            public static final int PARAMETERS_STARTING_POSITION = 2;

            /**
             * Example: MethodEntry(5, "m", 1, 2, 3, 4) gives signature [1, 2, 3, 4].
             */
            public MethodEntry(int id, String methodName, int declaringClassTypeId, int returnTypeId, int... parameterTypeIds) {
                this(id, methodName, createSignature(declaringClassTypeId, returnTypeId, parameterTypeIds));
            }

            private MethodEntry(int id, String methodName, int[] signature) {
                this.id = id;
                this.methodName = methodName;
                this.signature = signature;
            }

            private static int[] createSignature(int declaringClassTypeId, int returnTypeId, int[] parameterTypeIds) {
                // Two fixed leading slots, for the declaring class and return type, followed by
                // the parameter ids in order.
                int[] signature = new int[2 + parameterTypeIds.length];
                signature[DECLARING_CLASS_TYPE_ID_POSITION] = declaringClassTypeId;
                signature[RETURN_TYPE_ID_POSITION] = returnTypeId;
                System.arraycopy(parameterTypeIds, 0, signature, PARAMETERS_STARTING_POSITION, parameterTypeIds.length);
                return signature;
            }

            public int getID() {
                return id;
            }

            private static MethodEntry fromJson(Object o) {
                if (o == null) {
                    return null;
                }
                int id = FromJson.getInt(o, "id");
                String methodName = FromJson.getString(o, "methodName");
                // The signature array is taken as read, without checking that it has the two
                // leading slots.
                int[] signature = FromJson.getPrimitiveArray(o, "signature", int[].class);
                return new MethodEntry(id, methodName, signature);
            }
        }

        /**
         * Records of counters without an identifier. Used for the <code>monitors</code> profile.
         */
        public static class ProfileEntry {
            public long[] records;

            public ProfileEntry(long... records) {
                // Keeps the given array as its records; varargs also allows a call with no
                // records.
                this.records = records;
            }

            private static ProfileEntry fromJson(Object o) {
                if (o == null) {
                    return null;
                }
                long[] records = FromJson.getPrimitiveArray(o, "records", long[].class);
                return new ProfileEntry(records);
            }
        }

        /**
         * Records of counters with method + bci list as identifiers. Used for <code>hotness</code>,
         * <code>conditional</code> and <code>invoke</code> profile points.
         */
        public static final class PointEntry extends ProfileEntry {

            /**
             * Key under which the point was registered, written back unchanged in the dump.
             */
            public String methodBciList;

            public PointEntry(String methodBciList, long... records) {
                super(records);
                this.methodBciList = methodBciList;
            }

            private static PointEntry fromJson(Object o) {
                if (o == null) {
                    return null;
                }
                String methodBciList = FromJson.getString(o, "methodBciList");
                long[] records = FromJson.getPrimitiveArray(o, "records", long[].class);
                return new PointEntry(methodBciList, records);
            }
        }

        /**
         * Thin helpers over parsed JSON: values are cast with Class.cast, so a wrong type throws
         * ClassCastException, while a missing key yields null, or 0 from getInt.
         */
        private static class FromJson {
            static String getString(Object json, String key) {
                return ensureType(getValue(json, key), String.class);
            }

            static Object getValue(Object json, String key) {
                // json must itself be a Map; the key is then looked up directly.
                return ensureType(json, Map.class).get(key);
            }

            static <T> List<T> getAndMapList(Object json, String key, Function<Object, T> elementMapper) {
                // A missing list gives null rather than an empty list.
                List<Object> rawList = getOptional(json, key, List.class).orElse(null);
                return rawList == null ? null : mapList(rawList, elementMapper);
            }

            static int getInt(Object json, String key) {
                // The value must be boxed as Integer; a Long here throws ClassCastException.
                return getOptional(json, key, Integer.class).orElse(0);
            }

            static <T> T getPrimitiveArray(Object json, String key, Class<T> arrayType) {
                assert arrayType.isArray() && arrayType.getComponentType().isPrimitive();
                // Array.set unboxes each element and allows widening, so Integer elements fill a
                // long[], but a Long element in an int[] throws IllegalArgumentException.
                return getOptional(json, key, List.class).<T> map(list -> mapPrimitiveArray((List<Object>) list, arrayType)).orElse(null);
            }

            private static <T> List<T> mapList(List<Object> rawList, Function<Object, T> elementMapper) {
                List<T> list = new ArrayList<>(rawList.size());
                for (Object rawElement : rawList) {
                    list.add(elementMapper.apply(rawElement));
                }
                return list;
            }

            private static <T> T mapPrimitiveArray(List<Object> rawPrimitiveList, Class<T> arrayType) {
                // Creates a primitive array of the list's length and fills it element by element.
                Object arrayObject = Array.newInstance(arrayType.getComponentType(), rawPrimitiveList.size());
                for (int i = 0; i < rawPrimitiveList.size(); i++) {
                    Array.set(arrayObject, i, rawPrimitiveList.get(i));
                }
                return arrayType.cast(arrayObject);
            }

            private static <T> Optional<T> getOptional(Object json, String key, Class<T> type) {
                Object value = getValue(json, key);
                // A missing key passes through ensureType as null and becomes an empty Optional.
                return Optional.ofNullable(ensureType(value, type));
            }

            private static <T> T ensureType(Object object, Class<T> type) {
                // Class.cast lets null through and throws ClassCastException for any other value
                // of the wrong type.
                return type.cast(object);
            }
        }
    }
}
