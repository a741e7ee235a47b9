/*
 * List adapter that serves rows already built as views, one per position, and passes task requests
 * to a SelveVoTaskManager made for it. getCount, getItem and getView all read views, so a subclass
 * that adds rows keeps the count and the content in step.
 */
package com.selvevo.shared.controller;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter whose rows are built by its own tasks: subclasses fill views from
 * onTaskPostExecute, and the list shows them by position.
 */
public abstract class SelveVoDataListAdapter<C extends Activity> extends BaseAdapter implements SelveVoTaskLauncher {

    protected C context;
    protected ArrayList<View> views = new ArrayList<>();

    private SelveVoTaskManager taskManager = new SelveVoTaskManager(this);
    private SelveVoTaskLauncherListener listener;

    public SelveVoDataListAdapter(C context) {
        this.context = context;
    }

    public abstract int getItemViewLayoutId();

    public View inflateItemView() {
        // With a null root, the layout root's layout_ attributes are dropped, and the list gives
        // the row its params.
        return LayoutInflater.from(context).inflate(getItemViewLayoutId(), null);
    }

    public void clear() {
        // Does not notify the list; PlanListAdapter.clear calls notifyDataSetChanged after it.
        views.clear();
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object getItem(int position) {
        return views.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the stored row itself and ignores convertView.
        return views.get(position);
    }

    @Override
    public void requestTask(Object... params) {
        taskManager.requestTask(params);
    }

    @Override
    public void setListener(SelveVoTaskLauncherListener listener) {
        this.listener = listener;
    }

    @Override
    public SelveVoTaskLauncherListener getListener() {
        return listener;
    }
}
