package com.selvevo.shared.view.Dashboard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selvevo.shared.view.Dashboard.row.Row;
import com.selvevo.shared.view.Dashboard.row.RowType;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over dashboard rows. Each row builds its own view; rows of the same RowType are
 * handed each other's recycled views. A row counts in getCount as soon as addRow returns.
 */
public class ListViewAdapter<T extends Row> extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<T> rows;

    public ListViewAdapter(Context context) {
        this(context, new ArrayList<T>());
    }

    /**
     * The adapter works on the given list itself, not on a copy.
     */
    public ListViewAdapter(Context context, List<T> rows) {
        this.inflater = LayoutInflater.from(context);
        this.rows = rows;
    }

    public void addRow(T row) {
        rows.add(row);
    }

    public void clearAdapter() {
        rows.clear();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public T getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getRowType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return rows.get(position).getView(inflater, convertView);
    }
}
