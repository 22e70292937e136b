/*
 * Base for DataAdapter implementations: it supplies no drop-down view and keeps registered
 * observers in a list, so subclasses supply only getCount and getView.
 */
package com.nortavo.game.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseDataAdapter implements DataAdapter {

    private List<DataSetObserver> observers;

    @Override
    public View getDropDownView(View cachedView, ViewGroup parent) {
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The list is made on the first registration; unregistering before then does nothing.
        if (observers == null) observers = new LinkedList<>();
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observers != null) observers.remove(observer);
    }
}
