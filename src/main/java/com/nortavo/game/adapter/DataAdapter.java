/*
 * Contract for supplying an item count and a view per index, with a drop-down view and data set
 * observers.
 */
package com.nortavo.game.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface DataAdapter {

    int getCount();

    View getView(int index, View cachedView, ViewGroup parent);

    View getDropDownView(View cachedView, ViewGroup parent);

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
