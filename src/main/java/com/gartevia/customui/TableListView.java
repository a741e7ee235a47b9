/*
 * A TableLayout that fills its rows from an Adapter, much like a list view. Setting an adapter
 * registers an inner DataSetObserver and runs it at once. Each change notification rebuilds all
 * rows from the adapter, passing the old row views back to getView in order so the adapter can
 * reuse them, and an invalidation clears all rows. Click, long-click and focus listeners are
 * attached to each row during a rebuild, so a listener set after a rebuild reaches the rows only
 * at the next change.
 */
package com.gartevia.customui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TableListView extends TableLayout {
   
    private Adapter adapter;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickLitener;
    private OnItemSelectedListener itemSelectedLitener;
    public interface OnItemClickListener{
        public void onItemClicked(TableListView parent, View v, int position, long id);

    }
    public interface OnItemLongClickListener{
        public boolean onItemLongClick(TableListView parent, View v, int position, long id);

    }
    public interface OnItemSelectedListener{
        public void onItemSelected(TableListView parent, View v, int position, long id);

    }
    /**
     * Created with the view and kept across adapters. setAdapter moves it from the old adapter to
     * the new one, so only the current adapter triggers rebuilds.
     */
    private  Observer observer = new Observer(this);
    public TableListView(Context context) {
        super(context);
    }

    public TableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * adapter must be non-null, because it is registered without a check. The direct onChanged
     * call builds the rows at once instead of waiting for the adapter's first notification.
     */
    public void setAdapter(Adapter adapter){
        if (this.adapter != null )
              this.adapter.unregisterDataSetObserver(observer);

        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);

        observer.onChanged();

    }
    
    public void setOnItemClickedListener(OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }
    public void setOnItemLongClickLitener(OnItemLongClickListener itemLongClickLitener){
        this.itemLongClickLitener = itemLongClickLitener;
    }
    public void setOnItemSelectedLitener(OnItemSelectedListener itemSelectedLitener){
        this.itemSelectedLitener = itemSelectedLitener;
    }
    
    /**
     * Counts child views, so the result reflects the rows built at the last rebuild rather than
     * the adapter's current count.
     */
    public boolean isEmpty(){
        return (getChildCount() == 0) ;
    }

    private class Observer extends DataSetObserver {

        TableListView context;
        public Observer(TableListView context){
            this.context = context;
        }
        @Override
        public void onChanged() {

            // rebuild the rows from the adapter, offering the previous child views for reuse
            List<View> oldViews = new ArrayList<>(context.getChildCount());
            // The children are copied before removeAllViews so they can still be offered for reuse
            // afterwards.
            for(int i = 0; i < context.getChildCount(); i++){
                oldViews.add(context.getChildAt(i));
            }
            Iterator<View> iter = oldViews.iterator();
            context.removeAllViews();

            for(int i = 0; i  < context.adapter.getCount(); i++){

                // Old views are handed out in their former order. For example, with 3 old rows and
                // 5 items, items 0 to 2 get old views and items 3 and 4 get null, so the adapter
                // must create new rows. If the adapter shrank, the leftover views are dropped.
                View convertView = iter.hasNext()?iter.next():null;
                View row = context.adapter.getView(i, convertView, context);
                // pos and id are captured for each row, so a listener reports the position and
                // item ID as they were at this rebuild.
                final int pos = i;
                final long id = context.adapter.getItemId(i);
                // When a listener is null nothing is set here, so a reused row keeps whatever
                // listener it had before.
                if (itemClickListener != null ) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemClickListener.onItemClicked(context, v, pos, id);
                        }
                    });
                }
               if (itemLongClickLitener != null) {
                    row.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return itemLongClickLitener.onItemLongClick(context, v, pos, id);
                        }
                    });
               }
               // Selection is reported through focus. The callback fires only when a row gains
               // focus, never when it loses it.
               if (itemSelectedLitener != null) {
                    row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                itemSelectedLitener.onItemSelected(context, v, pos, id);
                            }
                         
                        }
                    });
               }

                context.addView(row);
            }
            super.onChanged();
        }

        @Override
        public void onInvalidated() {
            // After invalidation the table stays empty until a later change notification rebuilds
            // it.
            context.removeAllViews();
            super.onInvalidated();
        }
    }
}
