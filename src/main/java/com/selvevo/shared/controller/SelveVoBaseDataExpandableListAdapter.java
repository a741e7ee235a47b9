/*
 * Expandable list adapter that hands out prebuilt group headers from topViews by position and
 * passes task requests to a SelveVoTaskManager made for it. Subclasses fill topViews and supply
 * the group and child counts, the groups and the child views.
 */
package com.selvevo.shared.controller;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.selvevo.shared.view.BaseActivity;

import java.util.ArrayList;

/**
 * An expandable list adapter whose group headers (topViews) are built by its own tasks.
 */
public abstract class SelveVoBaseDataExpandableListAdapter extends BaseExpandableListAdapter implements SelveVoTaskLauncher {

    protected BaseActivity context;
    /**
     * Index i is the header of group i, and getGroupView reads it directly, so it needs a view for
     * every group.
     */
    protected ArrayList<View> topViews = new ArrayList<>();

    /**
     * Created in a field initializer, which runs before the constructor body, so context is still
     * null at that moment.
     */
    private SelveVoTaskManager taskManager = new SelveVoTaskManager(this);
    private SelveVoTaskLauncherListener listener;

    public SelveVoBaseDataExpandableListAdapter(BaseActivity context) {
        this.context = context;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Returns the stored view and ignores convertView; a position past the end of the list
        // throws.
        return topViews.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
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
