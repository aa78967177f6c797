/*
 * Shows the stored code sets in a draggable list and lets the user open a set's markers, edit a
 * set, create a new one through a dialog, restore the default set and reorder sets by dragging.
 * Each action opens an AMGDatabase, runs one operation, closes it in a finally block and shows a
 * toast if the database cannot be opened. After a change, updateCodeSetList reloads the rows into
 * the adapter. In dual pane (landscape with a visible right frame), editing swaps the right frame
 * between EditCodeSetFragment and AMGLogoFragment, and selectedCodeSet remembers the open set
 * across instance state. Otherwise editing starts EditCodeSetActivity.
 */
package de.teltevia.armarkergenerator.codes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.teltevia.armarkergenerator.R;
import de.teltevia.armarkergenerator.database.AMGDatabase;
import de.teltevia.armarkergenerator.database.AMGDatabase.SQLiteCantOpenDatabaseException;
import de.teltevia.armarkergenerator.draggable.DraggableAdapter;
import de.teltevia.armarkergenerator.draggable.DraggableAdapter.EditItemListener;
import de.teltevia.armarkergenerator.draggable.DraggableListFragment;
import de.teltevia.armarkergenerator.draggable.TouchInterceptor;
import de.teltevia.armarkergenerator.draggable.TouchInterceptor.DropListener;

import java.util.ArrayList;

public class SelectCodeSetFragment extends
		DraggableListFragment<MarkerView.CodeSet> implements
		OnItemClickListener, DropListener, EditItemListener {
	public static final String TAG = "tag_select_code_set_fragment";
	/**
	 * Bundle key under which selectedCodeSet is saved and restored.
	 */
	public static final String SELECTED_CODE_SET = "selected_code_set";

	private DraggableAdapter<MarkerView.CodeSet> codeSetListAdapter;
	/**
	 * Set shown in the right pane in dual pane mode. Null means the logo fragment is shown
	 * instead.
	 */
	private MarkerView.CodeSet selectedCodeSet = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		updateCodeSetList();

		// The cast requires the list view to be a TouchInterceptor. Registering this fragment
		// routes finished drags to drop().
		TouchInterceptor listView = (TouchInterceptor) getListView();
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(this);
		listView.registerDropListener(this);

		setEmptyText(getResources().getString(R.string.code_sets_no_sets));
		
		// The selection is restored after the first reload, so that reload ignores it. onResume
		// reloads again with it and reopens the set in the right pane.
		if(savedInstanceState != null){
			selectedCodeSet = savedInstanceState.getParcelable(SELECTED_CODE_SET);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(SELECTED_CODE_SET, selectedCodeSet);
	}

	/**
	 * Reads all code sets and shows them. The first call creates the adapter and later calls only
	 * swap its data. Afterwards the highlight is reconciled with selectedCodeSet.
	 */
	protected void updateCodeSetList() {
		ArrayList<MarkerView.CodeSet> codeSetList = null;

		AMGDatabase amgdb = new AMGDatabase(getSherlockActivity());

		try {
			amgdb.openReadable();
			codeSetList = amgdb.getCodeSetList();
		} catch (SQLiteCantOpenDatabaseException ec) {
			Toast.makeText(getSherlockActivity(),R.string.db_cannot_access_db, Toast.LENGTH_LONG).show();
			// Leaves the adapter untouched when the database cannot be opened. The finally block
			// still closes it.
			return;
			
		} finally {
			amgdb.close();
		}
		
		if (codeSetListAdapter == null) {
			codeSetListAdapter = new DraggableAdapter<MarkerView.CodeSet>(
					getSherlockActivity(), R.layout.draggable_list_item,
					android.R.id.text1, codeSetList);
			codeSetListAdapter.registerEditItemListener(this);
			
			setListAdapter(codeSetListAdapter);
			codeSetListAdapter.notifyDataSetChanged();
		
		} else {
			codeSetListAdapter.setData(codeSetList);
		}
		
		// The adapter item is looked up by the set's ID. The highlight is kept only if that item
		// equals the remembered set; otherwise both the highlight and the remembered set are
		// dropped.
		if(isDualPane() && selectedCodeSet != null){
			MarkerView.CodeSet tmp = codeSetListAdapter.getItem(selectedCodeSet.getID());
			if(tmp != null && tmp.equals(selectedCodeSet)){
				codeSetListAdapter.setSelectedID(selectedCodeSet.getID());
			}else{
				codeSetListAdapter.resetSelection();
				selectedCodeSet = null;
			}
		}else{
			codeSetListAdapter.resetSelection();
		}
	}
	
	/**
	 * True only in landscape when right_frame exists and is visible. Both conditions are checked
	 * again on every call, so the result follows rotation.
	 */
	private boolean isDualPane(){
		View rightFrame = getSherlockActivity().findViewById(R.id.right_frame);
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE 
				&& (rightFrame != null && 
				rightFrame.getVisibility() == View.VISIBLE);
	}

	@Override
	public void onResume() {
		// Reloading on every resume picks up changes written to the database while the fragment
		// was paused.
		updateCodeSetList();
		super.onResume();
		
		if(isDualPane()){
			// With a null selection, editCodeSet shows the logo fragment in the right pane.
			editCodeSet(selectedCodeSet);
		}else{
			getSherlockActivity().setTitle(R.string.activity_title_main);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps menu items already present from appearing twice when this menu is
		// inflated.
		menu.clear();
		inflater.inflate(R.menu.activity_select_code_set, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_code_set:

			AlertDialog.Builder builder;
			// The Builder constructor that takes a theme exists from API 11 on, which @TargetApi
			// declares for lint.
			if (Build.VERSION.SDK_INT > 10) {
				builder = new AlertDialog.Builder(getSherlockActivity(),
						R.style.Theme_FMW_Dark);
			} else {
				builder = new AlertDialog.Builder(getSherlockActivity());
			}

			ScrollView layout = (ScrollView) getSherlockActivity()
					.getLayoutInflater()
					.inflate(R.layout.context_menu_ne_code_set, null);
			EditText markerSizeEditText = (EditText) layout
					.findViewById(R.id.code_sets_marker_size);
			// Trims the marker size as it is typed so the marker plus borders fits the display.
			markerSizeEditText.addTextChangedListener(new MarkerSizeWatcher(
					this.getSherlockActivity(), layout));
			// The positive button gets a null listener here and its real listener in onShow. A
			// builder listener would dismiss the dialog on every click, even with invalid input.
			// The button exists only once the dialog is shown.
			final AlertDialog alertDialog = builder.setView(layout)
					.setPositiveButton(R.string.button_create, null)
					.setNegativeButton(R.string.button_cancel, null)
					.create();
			
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			    @Override
			    public void onShow(DialogInterface dialog) {
			        Button posButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			        posButton.setOnClickListener(new NewCodeSetPosButtonOnClickListener(alertDialog));
			    }
			});
			
			alertDialog.show();
			
			return true;
		case R.id.menu_restore_default_code_set:
			AMGDatabase amgdb = new AMGDatabase(getSherlockActivity().getBaseContext());
			// Stays false when the database cannot be opened, so the list is reloaded only after a
			// restore that reports a change.
			boolean doUpdate = false;
			try {
				amgdb.openWritable();
				doUpdate = amgdb.restoreDefaultCodeSet(getSherlockActivity().getBaseContext());
			
			} catch (SQLiteCantOpenDatabaseException e) {
				Toast.makeText(getSherlockActivity(),R.string.db_cannot_access_db, Toast.LENGTH_LONG).show();
				
			} finally {
				amgdb.close();
			}
			
			if(doUpdate){
				updateCodeSetList();
			}
			
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Checks typed marker sizes against the display width. In landscape, heightPixels is used, so
	 * the limit is the portrait width in both orientations.
	 */
	public static class MarkerSizeWatcher implements TextWatcher {
		private Activity activity;
		private DisplayMetrics metrics;
		private int widthDisplay;
		private EditText markerSizeEditText;

		public MarkerSizeWatcher(Activity activity, View parentView) {
			this.activity = activity;
			metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				widthDisplay = metrics.heightPixels;
			} else {
				widthDisplay = metrics.widthPixels;
			}

			markerSizeEditText = (EditText) parentView
					.findViewById(R.id.code_sets_marker_size);
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			try {
				// Empty or non-numeric text throws NumberFormatException and is cleared in the
				// catch below.
				int markerSizeMM = Integer.valueOf(s.toString());
				float widthMarker = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_MM, markerSizeMM, metrics);
				// The white border is converted from dp to px, truncated to int and counted on
				// both sides. With border 10 and density 2, this adds 40 px to the marker's
				// mm-to-px width.
				float widthTotal = widthMarker
						+ (int) (MarkerView.defaultWhiteBoarder * metrics.density) * 2;
				if ((int) widthTotal > widthDisplay) {
					// Converts the px left for the marker back to mm. With a 720 px limit, 40 px
					// of borders and 80 mm giving 1007.9 px, this is 680 × 80 / 1007.9 ≈ 53.97,
					// truncated to 53.
					int maxMarkerSize = (int) ((widthDisplay - (widthTotal - widthMarker)) * (markerSizeMM / widthMarker));
					// Dropping the last digit fires afterTextChanged again, so trimming repeats
					// until the value fits. An emptied field then fails to parse and is cleared.
					// The error is set after the trim, which would otherwise hide it again.
					s.replace(s.length() - 1, s.length(), "");
					markerSizeEditText.setError(activity
							.getString(R.string.edit_code_set_display_too_small)
							+ " " + maxMarkerSize);
					markerSizeEditText.requestFocus();
				}
			} catch (NumberFormatException e) {
				s.clear();
			}
		}
	}
	/**
	 * Runs when Create is pressed. It validates the fields, rejects duplicates, inserts the set
	 * and opens it for editing.
	 */
	private class NewCodeSetPosButtonOnClickListener implements OnClickListener{
		private AlertDialog mAlertDialog;
		
		public NewCodeSetPosButtonOnClickListener(AlertDialog alertDialog){
			mAlertDialog = alertDialog;
		}
		
		public void onClick(View view) {
			EditText nameEditText = (EditText) mAlertDialog
					.findViewById(R.id.code_sets_name);
			EditText numColumnsEditText = (EditText) mAlertDialog
					.findViewById(R.id.code_sets_num_columns);
			EditText numRowsEditText = (EditText) mAlertDialog
					.findViewById(R.id.code_sets_num_rows);
			EditText markerSizeEditText = (EditText) mAlertDialog
					.findViewById(R.id.code_sets_marker_size);
			String newName = nameEditText.getText().toString()
					.trim();
			// -1 fails the positive checks below, so any field that does not parse blocks
			// creation. The dialog then stays open with no message.
			int numColumns = -1;
			int numRows = -1;
			int markerSizeMM = -1;
			try {
				numColumns = Integer.valueOf(numColumnsEditText
						.getText().toString());
				numRows = Integer.valueOf(numRowsEditText
						.getText().toString());
				markerSizeMM = Integer.valueOf(markerSizeEditText
						.getText().toString());
			} catch (NumberFormatException e0) {
				numColumns = -1;
				numRows = -1;
			}
			if (newName != null && !newName.equals("") && numColumns > 0
					&& numRows > 0 && markerSizeMM > 0) {
				boolean proceed = true;
				// A duplicate must match name, columns and rows. "A" with 5×5 is accepted even
				// when "A" with 4×4 exists.
				synchronized (codeSetListAdapter) {
					for (int i = 0; i < codeSetListAdapter.getCount(); i++) {
						MarkerView.CodeSet codeSet = codeSetListAdapter
								.getItem(i);
						if (codeSet.getName()
								.equals(newName)
								&& codeSet.getNumColumns() == numColumns
								&& codeSet.getNumRows() == numRows) {
							proceed = false;
							break;
						}
					}
				}
				if (proceed) {
					AMGDatabase amgdb = new AMGDatabase(getSherlockActivity().getBaseContext());
					boolean doUpdate = false;
					try {
						amgdb.openWritable();
						MarkerView.CodeSet tmpCodeSet = new MarkerView.CodeSet(
								-1, null, numColumns,
								numRows, markerSizeMM);
						doUpdate = amgdb.insertUpdateCodeSet(tmpCodeSet, 
								newName, markerSizeMM);
						// Dismissed only after the insert returns. If the database cannot be
						// opened, the return below leaves the dialog open for another try.
						mAlertDialog.dismiss();
						
					} catch (SQLiteCantOpenDatabaseException e) {
						Toast.makeText(getSherlockActivity(),R.string.db_cannot_access_db, Toast.LENGTH_LONG).show();
						return;
						
					} finally {
						amgdb.close();
					}
					
					if (doUpdate){
						// After the reload, the new set is found again by the same three fields so
						// that the adapter's entry is the one edited. In dual pane it is also
						// remembered as the selection.
						updateCodeSetList();
						synchronized (codeSetListAdapter) {
							for (int i = 0; i < codeSetListAdapter.getCount(); i++) {
								MarkerView.CodeSet tmpCodeSet = codeSetListAdapter.getItem(i);
								if(tmpCodeSet.getName()
										.equals(newName) && tmpCodeSet.getNumRows() == numRows
									&& tmpCodeSet.getNumColumns() == numColumns){

									if (isDualPane()) {
										selectedCodeSet = tmpCodeSet;
									}
									
									editCodeSet(tmpCodeSet);
									break;
								}
							}
						}
					}
				} else {
					// Reached only for a duplicate. The dialog stays open so the name can be
					// changed.
					nameEditText
							.setError(getString(R.string.code_sets_ne_already_exists));
					nameEditText.requestFocus();
				}
			}
		}
	}

	/**
	 * Opens ShowMarkerActivity with the set's codes, copied into an array for the argument bundle.
	 * A database failure leaves codes null and does nothing more. An empty set only shows a toast.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MarkerView.CodeSet codeSet = codeSetListAdapter.getItem(position);
		ArrayList<String> codes = null;
		AMGDatabase amgdb = new AMGDatabase(getSherlockActivity());
		
		try {
			amgdb.openReadable();
			codes = amgdb.getCodesListOfCodeSet(codeSet);
			
		}catch (SQLiteCantOpenDatabaseException ec) {
			Toast.makeText(getSherlockActivity(),R.string.db_cannot_access_db, Toast.LENGTH_LONG).show();
			
		} finally {
			amgdb.close();
		}
		
		if(codes == null){
			return;
		}

		int count = codes.size();
		if (count > 0) {
			Intent intent;
			
			String[] codesArray = new String[count];
			for (int j = 0; j < count; j++) {
				codesArray[j] = codes.get(j);
			}

			intent = new Intent(getSherlockActivity(), ShowMarkerActivity.class);

			intent.putExtras(ShowMarkerActivity.generateArgumentBundle(
					codeSet, codesArray));
			startActivity(intent);

		} else {
			Toast toast = Toast.makeText(getSherlockActivity().getBaseContext(),
					R.string.code_sets_empty_set, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Called from a row's edit control. The selection is remembered only in dual pane; in single
	 * pane, editing happens in a separate activity.
	 */
	@Override
	public void onEditItem(View view, int position, long id) {
		MarkerView.CodeSet clickedCodeSet = codeSetListAdapter.getItem(position);
		if(isDualPane()){
			selectedCodeSet = clickedCodeSet;
		}
		editCodeSet(clickedCodeSet);
	}
	
	/**
	 * In dual pane, a set gets highlighted and shown in an EditCodeSetFragment, while null shows
	 * the logo. Each path returns early when the right frame already shows the wanted content. In
	 * single pane, a null set does nothing.
	 */
	private void editCodeSet(MarkerView.CodeSet codeSet){
		if(isDualPane()){
			Fragment rightFrame = null;
			Fragment oldFrame = getSherlockActivity().getSupportFragmentManager().findFragmentById(R.id.right_frame);
			if(codeSet != null){
				codeSetListAdapter.setSelectedID(codeSet.getID());

				MarkerView.CodeSet oldCodeSet = null;
				if(oldFrame instanceof EditCodeSetFragment){
					rightFrame  = oldFrame;
					oldCodeSet = ((EditCodeSetFragment) oldFrame).getCodeSet();
				}
				
				// The same set is already open, so the existing fragment is kept and no
				// transaction is needed: replacing a fragment with itself destroys it.
				if(rightFrame != null && (oldCodeSet != null && oldCodeSet.equals(codeSet))
					){
					// nothing to do
					return;
				}else{
					rightFrame = EditCodeSetFragment.newInstance(codeSet);
				}
			}else{
				// The logo is already shown, so a new transaction would only rebuild the same
				// fragment.
				if(oldFrame instanceof AMGLogoFragment){
					// nothing to do
					return;
				}
				
				rightFrame = new AMGLogoFragment();
			}
			
			FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.right_frame, rightFrame);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}else if(codeSet != null){
			Intent intent = new Intent();
			intent.setClass(getActivity(), EditCodeSetActivity.class);

			intent.putExtras(EditCodeSetFragment
					.generateArgumentBundle(codeSet));
			getSherlockActivity().startActivity(intent);
		}
	}

	/**
	 * Moving a row onto itself changes nothing, so it skips the database.
	 */
	public void drop(int from, int to) {
		if(from == to){
			return;
		}
		// The move is written to the database before the adapter reorders its rows. If the
		// database cannot be opened, neither changes.
		if(codeSetListAdapter instanceof DropListener){ 
			AMGDatabase amgdb = new AMGDatabase(getSherlockActivity().getBaseContext());
			
			try {
				amgdb.openWritable();
				
				MarkerView.CodeSet codeSet = codeSetListAdapter.getItem(from);
				amgdb.dropCodeSet(codeSet, from, to);
				codeSetListAdapter.drop(from, to);
				
			} catch (SQLiteCantOpenDatabaseException e) {
				Toast.makeText(getSherlockActivity(),R.string.db_cannot_access_db, Toast.LENGTH_LONG).show();
				
			} finally {
				amgdb.close();
			}
		}
	}
}
