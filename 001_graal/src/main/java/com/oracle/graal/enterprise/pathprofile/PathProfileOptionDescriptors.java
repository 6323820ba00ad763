/*
 * Maps the names of the three path-profiling options to their descriptors and lists those
 * descriptors in a fixed order. The iterator builds no descriptors itself: each step calls get
 * with a fixed name. So the names in get and in next must match, and the bound in hasNext must
 * equal the number of cases in next.
 */
package com.oracle.graal.enterprise.pathprofile;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

/**
 * Access to option descriptors declared in {@link CountingPathProfiler.Options} and
 * {@link PathProfileHandler.Options}.
 */
public class PathProfileOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            // The value type given is the policy enum, so the option parser reads this option as
            // one of Disabled, Plain or Counting.
            case "PathProfilePolicy": return OptionDescriptor.create("PathProfilePolicy", OptionType.Debug,
                CountingPathProfiler.PathProfilingPolicy.class, "Profile the paths of compiled graphs: Disabled, Plain (record the paths) or Counting (also count them).",
                CountingPathProfiler.Options.class, "PathProfilePolicy", CountingPathProfiler.Options.PathProfilePolicy);
            case "PathProfileMaxTotalCounters": return OptionDescriptor.create("PathProfileMaxTotalCounters", OptionType.Debug,
                Integer.class, "Most path counters of all graphs together; under the plain policy, most paths of a graph.",
                CountingPathProfiler.Options.class, "PathProfileMaxTotalCounters", CountingPathProfiler.Options.PathProfileMaxTotalCounters);
            case "PathProfileDumpFile": return OptionDescriptor.create("PathProfileDumpFile", OptionType.Debug,
                String.class, "File the path profile is written to when the VM exits.",
                PathProfileHandler.Options.class, "PathProfileDumpFile", PathProfileHandler.Options.PathProfileDumpFile);
            // An unknown name gives null rather than an exception.
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound 3 must match the cases in next; adding an option means changing get,
                // this bound and next together.
                return i < 3;
            }

            @Override
            public OptionDescriptor next() {
                // i++ advances before the case is chosen, so the first three calls return
                // descriptors and every later call throws.
                switch (i++) {
                    case 0: return get("PathProfilePolicy");
                    case 1: return get("PathProfileMaxTotalCounters");
                    case 2: return get("PathProfileDumpFile");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
