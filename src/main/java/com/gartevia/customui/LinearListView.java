package com.gartevia.customui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout whose rows come from an Adapter, for lists inside a ScrollView. Every
 * data change rebuilds all rows. The adapter gets this view as the parent of each row.
 */
public class LinearListView extends LinearLayout {

    private Adapter adapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++) {
                addView(adapter.getView(i, null, LinearListView.this));
            }
        }

        @Override
        public void onInvalidated() {
            removeAllViews();
        }
    };

    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * The adapter must not be null. The old adapter is unregistered. Rows are built immediately.
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        observer.onChanged();
    }
}
