package com.albetro.QosidahLengkap;

/**
 * What a screen keeps of a running track-info task: it can only cancel it. The tasks are
 * AsyncTasks, whose own cancel(boolean) implements this.
 */
public interface AsyncTaskHandle
{
	boolean cancel(boolean mayInterruptIfRunning);
}
