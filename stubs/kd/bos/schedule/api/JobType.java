/*
 * Stand-in for the host scheduler's job types; a real-time job runs at once.
 */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
