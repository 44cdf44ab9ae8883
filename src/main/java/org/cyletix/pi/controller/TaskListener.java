package org.cyletix.pi.controller;

import java.io.IOException;

/**
 * Listener that is notified when a task is completed.
 */
public interface TaskListener {

    /**
     * Called when the task is completed.
     * @throws java.io.IOException
	 */
	public void taskCompleted() throws IOException;

}
