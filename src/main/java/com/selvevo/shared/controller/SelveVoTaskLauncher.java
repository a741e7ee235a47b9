package com.selvevo.shared.controller;

/**
 * Something whose tasks a SelveVoTaskManager runs: doTask on a worker thread, the hooks on the
 * UI thread. The hooks do nothing unless a launcher overrides them.
 */
public interface SelveVoTaskLauncher {

    void requestTask(Object... params);

    Object doTask(Object... params) throws Exception;

    default void onTaskPreExecute(Object... params) {
    }

    default void onTaskProgressUpdate(Object... values) {
    }

    default void onTaskPostExecute(Object result, Object... params) {
    }

    default void onTaskError(Throwable e, Object... params) {
    }

    default void onTaskCanceled() {
    }

    void setListener(SelveVoTaskLauncherListener listener);

    SelveVoTaskLauncherListener getListener();
}
