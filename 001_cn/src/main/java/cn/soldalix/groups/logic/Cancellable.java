/*
 * Declares one query that reports whether some piece of work has been cancelled.
 */
package cn.soldalix.groups.logic;

public interface Cancellable {
    boolean isCancelled();
}
