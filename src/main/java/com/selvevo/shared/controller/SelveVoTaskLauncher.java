package com.selvevo.shared.controller;

/**
 * Something whose tasks a SelveVoTaskManager runs: doTask on a worker thread, the hooks on the
 * UI thread.
 */
public interface SelveVoTaskLauncher {

    void requestTask(Object... params);

    Object doTask(Object... params) throws Exception;

    void onTaskPreExecute(Object... params);

    void onTaskProgressUpdate(Object... values);

    void onTaskPostExecute(Object result, Object... params);

    void onTaskError(Throwable e, Object... params);

    void onTaskCanceled();

    void setListener(SelveVoTaskLauncherListener listener);

    SelveVoTaskLauncherListener getListener();
}
