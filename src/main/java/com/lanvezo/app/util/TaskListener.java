/*
 * The callback pair that a TaskManager calls for each queued task.
 */
package com.lanvezo.app.util;

/** Work of a TaskManager: taskWorking runs off the main thread, taskComplete on it. */
public interface TaskListener {

    String taskWorking(String[] params);

    void taskComplete(String result, String[] params);
}
