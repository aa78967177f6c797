/*
 * A generic adapter for a drag-to-reorder list: it holds a List of items, shows each one in a
 * TextView row, highlights the row whose item id matches the selected id, and moves an item when a
 * TouchInterceptor reports a drop. Every change to the list locks on mLock and calls
 * notifyDataSetChanged while mNotifyOnChange is true. Items that implement IdentifiableListItem
 * supply their own ids, and other items fall back to their position. Registering an edit listener
 * turns on a per-row edit button, and a click on it goes to every registered listener with that
 * row's position and id.
 */
package de.teltevia.armarkergenerator.draggable;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.teltevia.armarkergenerator.R;

import java.util.ArrayList;
import java.util.List;

public final class DraggableAdapter<T> extends BaseAdapter implements TouchInterceptor.DropListener {

    /**
     * Set as the tag of each row's edit button, so the one shared click listener can tell which
     * row was clicked.
     */
    public static class ItemTag {
        public int position;
        public long id;

        public ItemTag(int position, long id) {
            this.position = position;
            this.id = id;
        }
    }

    private final Object mLock = new Object();
    private int mFieldID = 0;
    private List<T> mObjects;
    private View.OnClickListener editViewOnClickListener;
    private boolean showEditButton;
    private ArrayList<EditItemListener> mEditItemListeners;

    private Context mContext;
    private int mResource;
    private LayoutInflater mInflater;

    /**
     * -1 means nothing is selected, so an item whose own id is -1 can never be highlighted.
     */
    private long mSelectedID = -1;

    private boolean mNotifyOnChange = true;

    {
        showEditButton = false;
        // All edit buttons share this one listener. It reads the ItemTag that getView set and
        // passes it to each listener in order, and it silently skips a view whose tag is not an
        // ItemTag.
        editViewOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mEditItemListeners == null || mEditItemListeners.isEmpty()) {
                    return;
                }
                try {
                    ItemTag tag = (ItemTag) v.getTag();
                    for (EditItemListener l : mEditItemListeners) {
                        l.onEditItem(v, tag.position, tag.id);
                    }
                } catch (ClassCastException e) {
                }
            }
        };
    }

    /**
     * Passing field id 0 makes getView treat the whole inflated row as the TextView.
     */
    public DraggableAdapter(Context context, int textViewResourceId) {
        super();
        init(context, textViewResourceId, 0, new ArrayList<T>());
    }

    public DraggableAdapter(Context context, int resource, int textViewResourceId) {
        super();
        init(context, resource, textViewResourceId, new ArrayList<T>());
    }

    public DraggableAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super();
        init(context, resource, textViewResourceId, objects);
    }

    public DraggableAdapter(Context context, int textViewResourceId, List<T> objects) {
        super();
        init(context, textViewResourceId, 0, objects);
    }

    private void init(Context context, int resource, int textViewResourceId, List<T> objects) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = resource;
        mObjects = objects;
        mFieldID = textViewResourceId;
    }

    public long getSelectedID() {
        return mSelectedID;
    }

    public void setSelectedID(long selectedID) {
        mSelectedID = selectedID;
        if (mNotifyOnChange) notifyDataSetChanged();
    }

    public void resetSelection() {
        setSelectedID(-1);
    }

    /**
     * clear() first empties the list that is currently held, which may be a list the caller passed
     * in earlier. A non-null argument then becomes the backing list itself, so later changes the
     * caller makes to it show through. A null argument leaves a fresh empty list.
     */
    public void setData(List<T> data) {
        synchronized (mLock) {
            clear();
            mObjects = new ArrayList<T>();
            if (data != null) {
                mObjects = data;
                if (mNotifyOnChange) notifyDataSetChanged();
            }
        }
    }

    public void add(T object) {
        synchronized (mLock) {
            mObjects.add(object);
            if (mNotifyOnChange) notifyDataSetChanged();
        }
    }

    public void insert(T object, int index) {
        synchronized (mLock) {
            mObjects.add(index, object);
            if (mNotifyOnChange) notifyDataSetChanged();
        }
    }

    public void remove(T object) {
        synchronized (mLock) {
            mObjects.remove(object);
            if (mNotifyOnChange) notifyDataSetChanged();
        }
    }

    public void clear() {
        synchronized (mLock) {
            mObjects.clear();
            if (mNotifyOnChange) notifyDataSetChanged();
        }
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    /**
     * Linear search that returns the first identifiable item with a matching id, or null if no
     * item matches.
     */
    public T getItem(long id) {
        for (T item : mObjects) {
            if (item instanceof IdentifiableListItem && ((IdentifiableListItem) item).getID() == id)
                return item;
        }
        return null;
    }

    public int getPosition(T item) {
        return mObjects.indexOf(item);
    }

    /**
     * Returns -1 when no item has that id.
     */
    public int getPosition(long id) {
        T item = getItem(id);
        return item != null ? getPosition(item) : -1;
    }

    @Override
    public long getItemId(int position) {
        // A plain item such as a String at position 3 gets the id 3.
        T item = getItem(position);
        return item instanceof IdentifiableListItem ? ((IdentifiableListItem) item).getID() : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = mInflater.inflate(mResource, parent, false);
        } else {
            view = convertView;
        }

        TextView text;
        try {
            // Field id 0 means the inflated layout itself must be the TextView.
            if (mFieldID == 0) {
                text = (TextView) view;
            } else {
                text = (TextView) view.findViewById(mFieldID);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ITEM for a TextView");
            throw new IllegalStateException("ArrayAdapter requires the resource ITEM " +
                    "to be a TextView", e);
        }

        T item = getItem(position);
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(item.toString());
        }

        // An item that does not implement IdentifiableListItem is never shown as selected.
        final boolean isSelected = mSelectedID != -1 && (item instanceof IdentifiableListItem && ((IdentifiableListItem) item).getID() == mSelectedID);
        final int res = isSelected ? R.drawable.playlist_tile_selected : R.drawable.playlist_tile;
        // Rows are reused through convertView, so the background, the edit button's visibility and
        // its tag are reset on every call; otherwise a reused row would keep another item's state.
        // The row layout must contain the draggable_actual_list_item and draggable_edit_item
        // views.
        view.findViewById(R.id.draggable_actual_list_item).setBackgroundResource(res);

        ImageView edit = (ImageView) view.findViewById(R.id.draggable_edit_item);
        edit.setVisibility(showEditButton ? View.VISIBLE : View.GONE);
        if (showEditButton) {
            // Uses the same position fallback as getItemId, so the id passed to edit listeners
            // matches the adapter's item id.
            long id = item instanceof IdentifiableListItem ? ((IdentifiableListItem) item).getID() : position;
            edit.setTag(new ItemTag(position, id));
            edit.setOnClickListener(editViewOnClickListener);
            edit.setSelected(isSelected);
        }

        return view;
    }

    @Override
    public void drop(int from, int to) {
        synchronized (mLock) {
            T tmp = getItem(from);
            mObjects.remove(from);
            mObjects.add(to, tmp);
            if (mNotifyOnChange) notifyDataSetChanged();
        }
    }

    /**
     * The first registration creates the list and turns on edit buttons; registering the same
     * listener twice has no effect. The flag only changes rows when they are next drawn, because
     * registering does not notify the list.
     */
    public void registerEditItemListener(EditItemListener listener) {
        if (mEditItemListeners == null) {
            mEditItemListeners = new ArrayList<EditItemListener>();
            showEditButton = true;
        }
        if (!mEditItemListeners.contains(listener)) {
            mEditItemListeners.add(listener);
        }
    }

    /**
     * Removing the last listener discards the list and hides the edit buttons from the next redraw
     * on.
     */
    public void unregisterEditItemListener(EditItemListener listener) {
        if (mEditItemListeners == null) {
            return;
        }
        if (mEditItemListeners.contains(listener)) {
            mEditItemListeners.remove(listener);
        }
        if (mEditItemListeners.isEmpty()) {
            mEditItemListeners = null;
            showEditButton = false;
        }
    }

    public static interface EditItemListener {

        public void onEditItem(View v, int position, long id);
    }

    /**
     * Items that implement this give the stable ids used for selection, lookup by id and edit
     * callbacks.
     */
    public static interface IdentifiableListItem {
        long getID();
    }

}
