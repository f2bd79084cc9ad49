/*
 * Stand-in for the host platform's reach of a pushed message.
 */
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage
}
