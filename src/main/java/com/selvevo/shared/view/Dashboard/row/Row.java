/*
 * Contract that every dashboard row implements: getRowType labels the kind of row, and getView
 * returns a filled view, reusing convertView when one is given.
 */
package com.selvevo.shared.view.Dashboard.row;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.selvevo.shared.model.Appliance;
import com.selvevo.shared.view.Dashboard.adapter.ListViewAdapter;

public interface Row {

    RowType getRowType();

    View getView(LayoutInflater layoutInflater, View convertView);

    /**
     * Builds rows from an appliance and its adapter, with optional degree values.
     */
    abstract class Factory {
      public abstract Row newRow(Activity activity, Appliance appliance, ListViewAdapter listViewAdapter);
      public abstract Row newRow(Activity activity, Appliance appliance, ListViewAdapter listViewAdapter, Integer bigDegrees, Integer setToDegrees);
    }

}
