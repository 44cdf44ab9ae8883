/*
 * Listeners are called in the order they were added, on whichever thread calls fireTaskComplete,
 * and an IOException from one stops the rest.
 */
package org.cyletix.pi.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A unit of work whose listeners are told when it completes.
 */
public class Task {

	private final List<TaskListener> listeners = new ArrayList<TaskListener>();

	public void addTaskListener(TaskListener listener) {
		listeners.add(listener);
	}

	protected void fireTaskComplete() throws IOException {
		for (TaskListener listener : listeners) {
			listener.taskCompleted();
		}
	}
}
