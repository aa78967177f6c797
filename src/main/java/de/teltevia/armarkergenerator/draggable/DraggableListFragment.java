/*
 * A list fragment that inflates fragment_code_sets and narrows getListView and getListAdapter to
 * TouchInterceptor and DraggableAdapter. Both throw IllegalStateException when the layout's list
 * or the adapter set on the fragment is of another type. setEmptyText writes into the list's empty
 * view, which must therefore be a TextView.
 */
package de.teltevia.armarkergenerator.draggable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import de.teltevia.armarkergenerator.R;

public class DraggableListFragment<T> extends SherlockListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_code_sets, container,
                false);
    }

    @Override
    public TouchInterceptor getListView() {
        ListView list = super.getListView();
        try {
            return (TouchInterceptor) list;
        } catch(ClassCastException e) {
            throw new IllegalStateException("DraggableListFragment has to have a TouchInterceptor as ListView!");
        }
    }

    @Override
    public DraggableAdapter<T> getListAdapter() {
        ListAdapter list = super.getListAdapter();
        // The cast checks only the class; the type argument T is not verified, so a mismatch shows
        // up later when items are read.
        try {
            return (DraggableAdapter<T>) list;
        } catch(ClassCastException e) {
            throw new IllegalStateException("DraggableListFragment has to have a Draggable as ListView!");
        }
    }

    @Override
    public void setEmptyText(CharSequence text) {
        // This goes through the overridden getListView, so it can also fail with the
        // TouchInterceptor error above.
        try {
            ((TextView) getListView().getEmptyView()).setText(text);
        } catch(ClassCastException e) {
            throw new IllegalStateException("This method can only be used if the custom content view contains a TextView with the id \"@android:id/empty\"");
        }
    }
}
