/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.schedule;

public class SchedulePhase {
    public static class SchedulingStrategy {
    }
}
