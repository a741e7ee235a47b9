/*
 * Receives each stage of a launcher's task; passing the launcher and the task type lets one
 * listener serve several launchers and tasks.
 */
package com.selvevo.shared.controller;

/**
 * Told on the UI thread of each step of a launcher's tasks.
 */
public interface SelveVoTaskLauncherListener {

    void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType taskType, Object... params);

    void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType taskType, Object... values);

    void notifyTaskComplete(SelveVoTaskLauncher launcher, SelveVoTaskType taskType, Object result, Object... params);

    /**
     * Gets the error as a message string rather than the Throwable.
     */
    void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType taskType, String errMess, Object... params);

    void notifyTaskCanceled(SelveVoTaskLauncher launcher, SelveVoTaskType taskType, Object... params);
}
