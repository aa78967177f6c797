package de.teltevia.armarkergenerator.codes;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import de.teltevia.armarkergenerator.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base list fragment that loads items through a Loader, sorts them by upper text and filters them
 * by a search string.
 */
public abstract class HSListFragment<Item extends HSListItem, DetItem> extends
		SherlockListFragment implements HSItemFragment<Item, DetItem>,
		LoaderManager.LoaderCallbacks<List<Item>> {
	
    protected HSListAdapter<Item> mAdapter = null;

	protected abstract String getClassName();
	
	/**
	 * Bundle key that keeps mCurCheckPosition across recreation.
	 */
	private static final String CUR_CHECKED_ITEM = "cur_checked_item";
	private SearchView mSearchView;
	String mCurFilter;
	
	protected long mCurCheckPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
	}

	/**
	 * Adapter whose contents change only through setData and its filter; the direct mutators
	 * throw.
	 */
	public static class HSListAdapter<Item extends HSListItem> extends ArrayAdapter<Item> {

		/**
		 * The full sorted list, kept apart from the shown rows so that every filter starts from
		 * all items.
		 */
		protected ArrayList<Item> mUnfilteredTs;


	    public HSListAdapter(Context context) {
			// The same resource is used as the row layout that getView inflates.
			super(context, R.layout.abs__action_bar_home);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Filter getFilter() {
			if(mFilter == null)
				mFilter = new HSListFilter();
			return mFilter;
		}

	    @Override
	    public long getItemId(int position) {
	        // Ids are positions, which change when filtering, so they are reported as unstable.
	        return position;
	    }

	    @Override
	    public boolean hasStableIds() {
	        return false;
	    }
	    
	    // @see android.widget.ArrayAdapter#add(java.lang.Object)
	    
	    @Override
	    public void add(Item object) {
	    	// A direct add would bypass mUnfilteredTs and be lost on the next filter run.
	    	throw new UnsupportedOperationException("Use setData!");
	    }
	    
	    /**
	     * Lets publishResults fill the shown rows without touching mUnfilteredTs.
	     */
	    private void addSuper(Item object) {
	    	super.add(object);
	    }

	    @Override
	    public void addAll(Item ... items) {
	    	throw new UnsupportedOperationException("Use setData!");
	    }

	    @Override
	    public void addAll(Collection<? extends Item> collection) {
	    	throw new UnsupportedOperationException("Use setData!");
	    }

	    @Override
	    public void insert(Item object, int index) {
	    	throw new UnsupportedOperationException("Use setData!");
	    }

	    @Override
	    public void remove(Item object) {
	    	throw new UnsupportedOperationException("Use setData!");
	    }

	    /**
	     * Populate new items in the list.
	     */
	    public void setData(List<Item> data) {
	        // mLock keeps the filter from copying mUnfilteredTs while it is being rebuilt.
	        synchronized (mLock) {
	            clear();
	            // clear() empties the shown rows even when data is null.
	            mUnfilteredTs = null;
	            if (data != null) {
	                // Sorts the caller's list in place before copying it.
	                Collections.sort(data, ALPHA_COMPARATOR);
	                mUnfilteredTs = new ArrayList<Item>();
	                for (Item tEntry : data) {
	                	super.add(tEntry);
	                	mUnfilteredTs.add(tEntry);
	                }
	                notifyDataSetChanged();
	            }
	        }
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view;

	        if (convertView == null) {
	            // Rows are recycled; subclasses fill in their content in fillItemSpecs.
	            view = mInflater.inflate(R.layout.abs__action_bar_home, parent, false);
	        } else {
	            view = convertView;
	        }

	        fillItemSpecs(view, position);

	        return view;
	    }

	    protected void fillItemSpecs(View view, int position) {
			// default does nothing
		}

	    /**
	     * A private filter class to handle searches.
	     *
	     */
	    private class HSListFilter extends Filter {

	        @Override
	        protected FilterResults performFiltering(CharSequence prefix) {
	            // Runs on the filter's worker thread, so it reads only a copy of mUnfilteredTs
	            // taken under mLock.
	            FilterResults results = new FilterResults();

	            // A null or empty query brings back every item.
	            if (prefix == null || prefix.length() == 0) {
	                synchronized (mLock) {
	                    ArrayList<Item> list = new ArrayList<Item>(mUnfilteredTs);
	                    results.values = list;
	                    results.count = list.size();
	                }
	            } else {
	                String prefixString = prefix.toString().toLowerCase();

	                final ArrayList<Item> values;
	                synchronized (mLock) {
	                    values = new ArrayList<Item>(mUnfilteredTs);
	                }

	                final int count = values.size();
	                final ArrayList<Item> newValues = new ArrayList<Item>();

	                for (int i = 0; i < count; i++) {
	                    final Item value = values.get(i);
	                    // Case-insensitive substring match over the three texts joined together.
	                    // For example, "ab" matches upper text "xa" with lower left text "bc",
	                    // because the joined text is "xabc".
	                    final String valueTexts = (value.getUpperText()
	                    		+ value.getLowerLeftText()
	                    		+ value.getLowerRightText()).toLowerCase();

	                    // match against the whole, non-splitted value
		                    if (valueTexts.contains(prefixString)) {
		                    	newValues.add(value);
		                    }
	                }

	                results.values = newValues;
	                results.count = newValues.size();
	            }
	            
	            return results;
	        }

	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
		        // We clear the list and notify the observers here, so that if we either found matches or not, the shown list is as expected
		        clear();
		        // Rows are rebuilt with addSuper, so mUnfilteredTs keeps the full set.
		        if (results.values instanceof List) {
		            List<Item> newValues = (List<Item>) results.values;
		            for (Item tEntry : newValues) {
	                	addSuper(tEntry);	// just filling the outer Lists without the mUnfilteredTs list!
	                }
		        }
	
	            // With no matches the data set is invalidated instead of only reported as changed.
	            if(results.count > 0) {
	                notifyDataSetChanged();
	            } else {
	                notifyDataSetInvalidated();
	        	}
            }
    	}

    	private final Object mLock = new Object();
	    private HSListFilter mFilter;

	    protected final LayoutInflater mInflater;


	}

	/**
	 * Orders by upper text using the default locale's Collator, so sorting follows locale rules
	 * rather than raw character codes.
	 */
	public static final Comparator<HSListItem> ALPHA_COMPARATOR = new Comparator<HSListItem>() {
	    private final Collator sCollator = Collator.getInstance();
	    @Override
	    public int compare(HSListItem li1, HSListItem li2) {
	        return sCollator.compare(li1.getUpperText(), li2.getUpperText());
	    }
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Create an empty adapter we will use to display the loaded data.
		if (mAdapter == null)
			mAdapter = new HSListAdapter<Item>(getSherlockActivity());
		// mAdapter is created only when absent, so a fragment instance that survives keeps its
		// adapter.
		setListAdapter(mAdapter);
        
        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);

        if (savedInstanceState != null) {
            // Restores the value saved in onSaveInstanceState, defaulting to 0.
            mCurCheckPosition = savedInstanceState.getLong(CUR_CHECKED_ITEM, 0);
        }

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong(CUR_CHECKED_ITEM, mCurCheckPosition);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Creates the loader that provides the list items.
	 */
	abstract protected HSListLoader<Item> createLoader(SherlockFragmentActivity a);

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared and then rebuilt by the activity, so items do not pile up across
        // calls.
        menu.clear();
        // let the activity populate the cleared menu
        getSherlockActivity().onCreateOptionsMenu(menu);
        if (mSearchView != null) {
        // Closing the search clears the filter and shows every item again.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
				
				@Override
				public boolean onClose()
				{
		        	mCurFilter = null;
		            mAdapter.getFilter().filter(mCurFilter);
					return true;
				}
			});
        }
        
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position refers to the currently shown rows, so after filtering it is an index into
		// the filtered list; the id is always -1.
		onItemClick(mAdapter.getItem(position), -1, position);
	}
	
	// ====================
	// implementation of LoaderCallbacks
	// ====================

	@Override
	public Loader<List<Item>> onCreateLoader(int id, Bundle args) {
		return createLoader(getSherlockActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<Item>> loader, List<Item> data) {
        // Set the new data in the adapter.
		mAdapter.setData(data);
		
        // The list should now be shown.
        if (isResumed()) {
            // Animates the list in only while resumed; otherwise it is shown without animation.
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
	}

	@Override
	public void onLoaderReset(Loader<List<Item>> loader) {
        // Clear the data in the adapter.
		mAdapter.setData(null);
	}

	// ====================
	// Loader class definition
	// ====================

	public static abstract class HSListLoader<T extends HSListItem> extends AsyncTaskLoader<List<T>> {
	    protected List<T> mTs;
		protected Activity activity;

	    protected HSListLoader(Activity activity) {
	        super(activity);
	        this.activity = activity;
	    }


	    @Override
	    public List<T> loadInBackground() {
	        return loadListInBackground();
	    }

	    protected abstract List<T> loadListInBackground();

	    /**
	     * Called when there is new data to deliver to the client.  The
	     * super class will take care of delivering it; the implementation
	     * here just adds a little more logic.
	     */
	    @Override public void deliverResult(List<T> ts) {
	        if (isReset()) {
	            // An async query came in while the loader is stopped.  We
	            // don't need the result.
	            if (ts != null) {
	                onReleaseResources(ts);
	            }
	        }
	        List<T> oldTs = mTs;
	        mTs = ts;

	        // Delivers only while started; otherwise the result waits in mTs for onStartLoading.
	        if (isStarted()) {
	            // If the Loader is currently started, we can immediately
	            // deliver its results.
	            super.deliverResult(ts);
	        }

	        // Release the resources associated with 'oldTs' if needed.
	        if (oldTs != null && oldTs != ts) {
	            onReleaseResources(oldTs);
	        }
	    }

	    /**
	     * Handles a request to start the Loader.
	     */
	    @Override protected void onStartLoading() {
	        // A cached result is delivered first. A new load runs only when the content changed or
	        // nothing is cached.
	        if (mTs != null) {
	            // If we currently have a result available, deliver it
	            // immediately.
	            deliverResult(mTs);
	        }

	        if (takeContentChanged() || mTs == null) {
	            // If the data has changed since the last time it was loaded
	            // or is not currently available, start a load.
	            forceLoad();
	        }
	    }

	    /**
	     * Handles a request to stop the Loader.
	     */
	    @Override protected void onStopLoading() {
	        // Attempt to cancel the current load task if possible.
	        cancelLoad();
	    }

	    /**
	     * Handles a request to cancel a load.
	     */
	    @Override public void onCanceled(List<T> ts) {
	        super.onCanceled(ts);

	        // At this point we can release the resources associated with 'ts'
	        // if needed.
	        onReleaseResources(ts);
	    }

	    /**
	     * Handles a request to completely reset the Loader.
	     */
	    @Override protected void onReset() {
	        // onStopLoading cancels any running load before mTs is released and dropped.
	        super.onReset();

	        // Ensure the loader is stopped
	        onStopLoading();

	        // At this point we can release the resources associated with 'mTs'
	        // if needed.
	        if (mTs != null) {
	            onReleaseResources(mTs);
	            mTs = null;
	        }
	    }

	    /**
	     * Helper function to take care of releasing resources associated
	     * with an actively loaded data set.
	     */
	    protected void onReleaseResources(List<T> ts) {
	        // For a simple List<> there is nothing to do.  For something
	        // like a Cursor, we would close it here.
	    }
	}
	
}
