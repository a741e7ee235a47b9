/*
 * Runs each requested job on a pooled background thread and reports its life cycle back through a
 * Handler to the launcher and, if one is set, to its listener. requestTask wraps the parameters in
 * a SelveVoTask and submits it. The task's run method posts a started message, calls
 * launcher.doTask, stores the return value or the thrown Throwable as its result, and posts a
 * finished message. The Handler's dispatchMessage reads the task from each message and turns it
 * into the launcher's pre-execute, error, post-execute or canceled callback, followed by the
 * matching listener notification.
 */
package com.selvevo.shared.controller;

import android.os.Handler;
import android.os.Message;

import com.selvevo.shared.model.ReloginRequiredException;
import com.selvevo.shared.model.UpdateRequiredException;
import com.selvevo.shared.view.EditPlanActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelveVoTaskManager {

    private final static int MSG_TASK_STARTED = 0;
    private final static int MSG_TASK_FINISHED = 1;
    private final static int MSG_TASK_CANCELED = 2;

    private SelveVoTaskLauncher launcher = null;
    private ExecutorService execServ;

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * the manager. All callbacks run on that thread, which must therefore have a Looper.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {

            // Every message carries the task itself. params[0] is cast to SelveVoTaskType, so the
            // first request parameter must be the task type.
            SelveVoTask task = (SelveVoTask) msg.obj;
            Object[] params = task.getParams();
            Object result = task.getResult();

            switch (msg.what) {
                case MSG_TASK_STARTED:
                    launcher.onTaskPreExecute(params);
                    if (launcher.getListener() != null) {
                        launcher.getListener().notifyTaskStarted(launcher, (SelveVoTaskType) params[0], params);
                    }
                    break;
                case MSG_TASK_CANCELED:
                    launcher.onTaskCanceled();
                    if (launcher.getListener() != null) {
                        launcher.getListener().notifyTaskCanceled(launcher, (SelveVoTaskType) params[0], params);
                    }
                    break;
                case MSG_TASK_FINISHED:
                    if (result instanceof Throwable) {
                        // the task threw; the failure is stored as its result
                        launcher.onTaskError((Throwable) result, params);
                        if (launcher.getListener() != null) {
                            // Without a listener, the error also reaches EditPlanActivity while its
                            // progress dialog is showing.
                            launcher.getListener().notifyTaskError(launcher, (SelveVoTaskType) params[0], ((Throwable) result).getMessage(), params);
                        } else if ( (EditPlanActivity.instance != null) && (EditPlanActivity.isProgressDialogVisible) ) {

                            EditPlanActivity.instance.onTaskError((Throwable) result, 0);
                        }
                    } else if (result != null) {
                        launcher.onTaskPostExecute(result, params);
                        if (launcher.getListener() != null) {
                            launcher.getListener().notifyTaskComplete(launcher, (SelveVoTaskType) params[0], result, params);
                        }
                    }
                default:
                    break;
            }
        }
    };

    // constructors

    public SelveVoTaskManager(SelveVoTaskLauncher launcher) {
        this.launcher = launcher;
        // A cached pool creates threads as needed and reuses idle ones, so concurrent requests run
        // in parallel instead of queuing.
        this.execServ = Executors.newCachedThreadPool();
    }

    // methods

    public synchronized SelveVoTask requestTask(Object... params) {
        SelveVoTask task = new SelveVoTask(params);
        execServ.execute(task);
        return task;
    }

    // nested classes

    public class SelveVoTask implements Runnable {

        private Object result;
        private Object[] params;

        // constructors

        private SelveVoTask(Object... params) {
            this.params = params;
        }

        // methods

        @Override
        public void run() {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_TASK_STARTED, this));

            try {
                result = launcher.doTask(params);
            } catch (UpdateRequiredException updateRequiredException) {
                updateRequiredException.printStackTrace();
            } catch (ReloginRequiredException reloginRequired) {
                reloginRequired.printStackTrace();
            } catch (Throwable t) {
                result = t;
            } finally {
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_TASK_FINISHED, this));
            }
        }

        public Object getResult() {
            return result;
        }

        public Object[] getParams() {
            return params;
        }

        /**
         * Only posts a canceled message and does not interrupt run. A task that is already running
         * still delivers its finished message afterwards.
         */
        public void cancel() {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_TASK_CANCELED, this));
        }
    }

}
