/*
 * Lets the user view, add, edit, reorder and delete the codes of one code set, and edit or delete
 * that set. The set comes from the fragment arguments. The code list is reloaded from AMGDatabase
 * in onResume and after each insert, update or delete of a code, while a drag-and-drop reorders
 * both the stored order and the adapter. A long press starts an action mode, native from API 11
 * and ActionBarSherlock below. Its tag holds the row position, and its items open the editor,
 * keyboard or delete dialogs. Those dialogs share the oldCode field, and each database call opens
 * its own AMGDatabase and closes it in a finally block.
 */
package de.teltevia.armarkergenerator.codes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.teltevia.armarkergenerator.R;
import de.teltevia.armarkergenerator.codes.MarkerView.CodeSet;
import de.teltevia.armarkergenerator.database.AMGDatabase;
import de.teltevia.armarkergenerator.database.AMGDatabase.SQLiteCantOpenDatabaseException;
import de.teltevia.armarkergenerator.draggable.DraggableAdapter;
import de.teltevia.armarkergenerator.draggable.DraggableListFragment;
import de.teltevia.armarkergenerator.draggable.TouchInterceptor;
import de.teltevia.armarkergenerator.draggable.TouchInterceptor.DropListener;

import java.util.ArrayList;

/**
 * List fragment of code strings that is also its own item click, long-click and drop listener, so
 * list events come straight back to the methods below.
 */
public class EditCodeSetFragment extends DraggableListFragment<String>
		implements OnItemClickListener, OnItemLongClickListener, DropListener {
	public static final String TAG = "tag_edit_code_set_fragment";
	/**
	 * Key under which the CodeSet parcelable is stored in the arguments and read back by
	 * getCodeSet.
	 */
	public static final String CODE_SET = "code_set";

	/**
	 * Created on the first successful load in updateCodeList and reused afterwards; the click,
	 * drop and dialog listeners all read codes from it by position.
	 */
	private DraggableAdapter<String> codeListAdapter;

	/**
	 * Non-null only while a native action mode is running; onItemLongClick uses it to refuse a
	 * second mode and onDestroyActionMode resets it.
	 */
	private ActionMode mActionMode;

	/**
	 * Counterpart of mActionMode used on API 10 and below.
	 */
	@SuppressWarnings("deprecation")
	private com.actionbarsherlock.view.ActionMode mActionModeCompat;

	/**
	 * Only one of the two callbacks is created, chosen by SDK level in onActivityCreated.
	 */
	private ActionMode.Callback mActionModeCallback;

	@SuppressWarnings("deprecation")
	private com.actionbarsherlock.view.ActionMode.Callback mActionModeCallbackCompat;

	/**
	 * Code being edited: null makes the editor and keyboard dialogs create a new code, a value
	 * makes them prefill it and replace it via insertUpdateCode.
	 */
	private String oldCode;

	/**
	 * The only shown way to build this fragment with the arguments that getCodeSet requires.
	 */
	public static EditCodeSetFragment newInstance(CodeSet cs) {
		EditCodeSetFragment fragment = new EditCodeSetFragment();
		fragment.setArguments(generateArgumentBundle(cs));
		return fragment;
	}

	/**
	 * Package-private so other code can build the same argument bundle, for example to hand the
	 * set to an activity.
	 */
	static Bundle generateArgumentBundle(CodeSet cs) {
		Bundle args = new Bundle();
		args.putParcelable(CODE_SET, cs);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
	}

	/**
	 * Reads the set from the arguments on each call; getArguments() is null if the fragment was
	 * not created through newInstance or a bundle from generateArgumentBundle.
	 */
	protected CodeSet getCodeSet() {
		return getArguments().getParcelable(CODE_SET);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// configure new ListView
		TouchInterceptor listView = (TouchInterceptor) getListView();
		listView.setDivider(null); // don't use divider and divider height from
									// list so it can be simulated via padding
									// in list item
		listView.setDividerHeight(0); // see line above
		// The cast above requires the layout's list view to be a TouchInterceptor; registering
		// this fragment routes clicks, long clicks and drag drops to the methods below.
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.registerDropListener(this);

		// set empty view text
		setEmptyText(getResources().getString(R.string.edit_code_set_no_codes));

		// create context menu action mode callback
		if (android.os.Build.VERSION.SDK_INT > 10) {
			// SDK_INT above 10 means API 11 (Honeycomb) and up, where the framework action mode
			// exists; older devices use the ActionBarSherlock compat callback.
			mActionModeCallback = new CodeSetActionModeCallback(
					getSherlockActivity());
		} else {
			mActionModeCallbackCompat = new CodeSetActionModeCallbackCompat(
					getSherlockActivity());
		}
	}

	/**
	 * Loads the codes of the current set and shows them, creating the adapter on first use and
	 * replacing its data afterwards.
	 */
	private void updateCodeList() {
		AMGDatabase amgdb = new AMGDatabase(getSherlockActivity());

		ArrayList<String> codeList = null;

		try {
			amgdb.openReadable();
			codeList = amgdb.getCodesListOfCodeSet(getCodeSet());
		} catch (SQLiteCantOpenDatabaseException e) {
			Toast.makeText(getSherlockActivity(), R.string.db_cannot_access_db,
					Toast.LENGTH_LONG).show();
			// On a failed open the list keeps its previous contents; the finally block still
			// closes the database.
			return;
		} finally {
			amgdb.close();
		}

		// The first load attaches a new adapter to the list; later loads only hand it the new list
		// so the same adapter instance is kept.
		if (codeListAdapter == null) {
			codeListAdapter = new DraggableAdapter<String>(
					getSherlockActivity(), R.layout.draggable_list_item,
					android.R.id.text1, codeList);
			setListAdapter(codeListAdapter);
			codeListAdapter.notifyDataSetChanged();
		} else {
			codeListAdapter.setData(codeList);
		}
	}

	/**
	 * The themed two-argument constructor is only available from API 11, so older devices get the
	 * default dialog style.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private AlertDialog.Builder createAlertDialogBuilder() {
		return (Build.VERSION.SDK_INT > 10) ? new AlertDialog.Builder(
				getSherlockActivity(), R.style.Theme_FMW_Dark)
				: new AlertDialog.Builder(getSherlockActivity());
	}

	@Override
	public void onResume() {
		// Reloading before super.onResume keeps the list current every time the fragment becomes
		// visible again, for example after returning from another screen.
		updateCodeList();
		super.onResume();

		// set title in 1 pane mode
		if (!isDualPane())
			getSherlockActivity().setTitle(getCodeSet().toString());
	}

	@TargetApi(11)
	@Override
	public void onPause() {
		// Ending the running action mode triggers onDestroyActionMode, which clears the field, so
		// no mode with a stale position tag survives a pause.
		if (android.os.Build.VERSION.SDK_INT > 10) {
			if (mActionMode != null)
				mActionMode.finish();
		} else {
			if (mActionModeCompat != null)
				mActionModeCompat.finish();
		}

		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// show marker of the clicked code
		RelativeLayout rootLayout = (RelativeLayout) getSherlockActivity()
				.getLayoutInflater().inflate(
						R.layout.context_menu_ne_code_editor, null);
		// Reuses the editor layout as a read-only preview of the tapped code at the set's own
		// marker size.
		MarkerView markerView = (MarkerView) rootLayout
				.findViewById(R.id.code_marker_view);
		markerView.setMarkerSize(getCodeSet());
		markerView.setCode(codeListAdapter.getItem(position));

		// show marker in alert dialog
		AlertDialog alertDialog = createAlertDialogBuilder().setView(rootLayout)
				.create();
		// The preview has no buttons, so tapping outside is the way to close it.
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	@SuppressWarnings("deprecation")
	@TargetApi(11)
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Starts a contextual action mode for the pressed row, or ignores the press while one is
		// already active.
		if (android.os.Build.VERSION.SDK_INT > 10) {
			if (mActionMode != null)
				return false;

			mActionMode = getSherlockActivity().startActionMode(
					mActionModeCallback);
			// The tag keeps the row position; the delete item of the callback reads it back to
			// know which code to remove.
			mActionMode.setTag(position);
			mActionMode.setTitle(((TextView)view.findViewById(android.R.id.text1))
					.getText());
		} else {
			if (mActionModeCompat != null)
				return false;

			mActionModeCompat = getSherlockActivity().startActionMode(
					mActionModeCallbackCompat);
			mActionModeCompat.setTag(position);
			mActionModeCompat.setTitle(((TextView)view.findViewById(android.R.id.text1))
					.getText());
		}

		// The edit dialogs read oldCode when they are built. It is taken only here, once the action
		// mode has started. The menu items that create a new code set it back to null, and then
		// nothing is prefilled.
		oldCode = codeListAdapter.getItem(position);
		// Returning true consumes the long press so it is not also handled as an item click.
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// In single-pane mode no menu is added here; in dual-pane mode the shown part of the menu
		// is inflated.
		if (isDualPane()) { // only for dual pane mode
			MenuItem item = menu
					.findItem(R.id.menu_new_code_editor);
			// Checking for an existing item avoids inflating the same menu twice into one Menu.
			if (item == null)
				inflater.inflate(R.menu.activity_edit_code_set, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// Clearing oldCode makes both new-code dialogs start empty and insert instead of replace.
		case R.id.menu_new_code_editor:
			oldCode = null;
			showDialogNECodeEditor(createAlertDialogBuilder(),
					R.string.button_create);
			break;
		case R.id.menu_new_code_keyboard:
			oldCode = null;
			showDialogNECodeKeyboard(createAlertDialogBuilder(),
					R.string.button_create);
			break;
		case R.id.menu_edit_code_set:
			showDialogEditCodeSetProperties();
			break;
		case R.id.menu_delete_code_set:
			showDialogDeleteCodeSet();
			break;
		default:
			// Unknown items are passed on so the activity or other fragments can handle them.
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Shows the set's name and marker size for editing, with columns and rows visible but
	 * disabled.
	 */
	private void showDialogEditCodeSetProperties() {
		ScrollView layout = (ScrollView) getSherlockActivity()
				.getLayoutInflater().inflate(R.layout.context_menu_ne_code_set,
						null);
		EditText numColumnsEditText = (EditText) layout
				.findViewById(R.id.code_sets_num_columns);
		EditText numRowsEditText = (EditText) layout
				.findViewById(R.id.code_sets_num_rows);
		EditText markerSizeEditText = (EditText) layout
				.findViewById(R.id.code_sets_marker_size);

		// disable settings widgets
		numColumnsEditText.setEnabled(false);
		// The save listener reads columns and rows from the stored CodeSet, not from these fields,
		// so only name and marker size can change.
		numRowsEditText.setEnabled(false);

		// populate with current values
		CodeSet codeSet = getCodeSet();
		((EditText) layout.findViewById(R.id.code_sets_name)).setText(codeSet
				.getName());
		// Concatenating with "" turns the int values into text for the fields.
		numColumnsEditText.setText("" + codeSet.getNumColumns());
		numRowsEditText.setText("" + codeSet.getNumRows());
		markerSizeEditText.setText("" + codeSet.getMarkerSizeMM());

		// watch marker size input
		markerSizeEditText.addTextChangedListener(new SelectCodeSetFragment.MarkerSizeWatcher(
				getSherlockActivity(), layout));

		// show code set properties in alert dialog
		AlertDialog.Builder builder = createAlertDialogBuilder()
				.setView(layout).setPositiveButton(R.string.button_ok, null)
				.setNegativeButton(R.string.button_cancel, null);
		// The positive button is given a null listener here and replaced in onShow below.
		final AlertDialog alertDialog = builder.create();

		// in order to keep dialogs open set positive button manually
		alertDialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button posButton = alertDialog
						.getButton(AlertDialog.BUTTON_POSITIVE);

				posButton.setOnClickListener(new EditCodeSetPosButtonOnClickListener(
						alertDialog));
			}
		});

		alertDialog.show();
	}

	/**
	 * Asks for confirmation before the whole set is deleted by DeleteCodeSetOnClickListener.
	 */
	private void showDialogDeleteCodeSet() {
		createAlertDialogBuilder()
				.setMessage(R.string.code_sets_delete_message)
				.setPositiveButton(R.string.button_delete,
						new DeleteCodeSetOnClickListener())
				.setNegativeButton(R.string.button_cancel, null).create()
				.show();
	}

	/**
	 * The builder is passed in so the action mode callbacks can supply their own; posButtonText is
	 * "create" from the options menu and "OK" when editing.
	 */
	private void showDialogNECodeEditor(AlertDialog.Builder builder,
			int posButtonText) {
		RelativeLayout rootLayout = (RelativeLayout) getSherlockActivity()
				.getLayoutInflater().inflate(
						R.layout.context_menu_ne_code_editor, null);

		builder.setView(rootLayout)
				.setPositiveButton(posButtonText, null)
				.setNegativeButton(R.string.button_cancel, null);
		final AlertDialog alertDialog = builder.create();

		// in order to keep dialogs open set positive button manually
		alertDialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button posButton = alertDialog
						.getButton(AlertDialog.BUTTON_POSITIVE);

				// The listener's constructor looks up the marker view inside the dialog, so it can
				// only be built after show, as here.
				posButton.setOnClickListener(new NECodeEditorPosButtonOnClickListener(
						alertDialog));
			}
		});

		// restore old marker size
		alertDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				MarkerView markerView = (MarkerView) alertDialog
						.findViewById(R.id.code_marker_view);
				// The editing listener resizes the shared marker view to a fixed value; this puts
				// it back to the set's own size when the dialog closes.
				markerView.setMarkerSize(getCodeSet());
			}
		});

		alertDialog.show();
	}

	/**
	 * Text-input variant of the code dialog; validation and saving happen in
	 * NECodeKeyboardPosButtonOnClickListener.
	 */
	private void showDialogNECodeKeyboard(AlertDialog.Builder builder,
			int posButtonText) {
		LinearLayout keyboardLayout = (LinearLayout) getSherlockActivity()
				.getLayoutInflater().inflate(
						R.layout.context_menu_ne_code_keyboard, null);

		builder.setView(keyboardLayout)
				.setPositiveButton(posButtonText, null)
				.setNegativeButton(R.string.button_cancel, null);
		final AlertDialog alertDialog = builder.create();

		// in order to keep dialogs open set positive button manually
		alertDialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button posButton = alertDialog
						.getButton(AlertDialog.BUTTON_POSITIVE);

				posButton.setOnClickListener(new NECodeKeyboardPosButtonOnClickListener(
						alertDialog));
			}
		});
		alertDialog.show();
	}

	/**
	 * The position is fixed when the dialog is built and read again only when the user confirms.
	 */
	private void showDialogDeleteCode(AlertDialog.Builder builder, int position) {
		builder.setMessage(R.string.edit_code_set_delete_message)
				.setPositiveButton(R.string.button_delete,
						new DeleteCodeOnClickListener(position))
				.setNegativeButton(R.string.button_cancel, null).show();
	}

	/**
	 * Dual pane requires landscape orientation and a visible right_frame; for example, a landscape
	 * layout whose right_frame is missing or hidden counts as single pane.
	 */
	private boolean isDualPane() {
		View detailsFrame = getSherlockActivity().findViewById(R.id.right_frame);
		return getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_LANDSCAPE
				&& detailsFrame != null
				&& detailsFrame.getVisibility() == View.VISIBLE;
	}

	@Override
	public void drop(int from, int to) {
		// A drop onto the same row changes nothing, and the move only runs when the adapter also
		// implements DropListener.
		if (from != to && codeListAdapter instanceof DropListener) {
			AMGDatabase amgdb = new AMGDatabase(getSherlockActivity()
					.getBaseContext());
			try {
				amgdb.openWritable();
				String code = codeListAdapter.getItem(from);
				
				// The database is updated first and the adapter only after that call returns, so a
				// failed open leaves both the stored and the shown order as they were.
				amgdb.dropCode(getCodeSet(), code, from, to);
				codeListAdapter.drop(from, to);
			} catch (SQLiteCantOpenDatabaseException e) {
				Toast.makeText(getSherlockActivity(), R.string.db_cannot_access_db,
						Toast.LENGTH_LONG).show();
				return;
			} finally {
				amgdb.close();
			}
		}
	}

	/**
	 * Positive button listener of the new/edit code (editor) dialog.
	 * 
	 */
	private class NECodeEditorPosButtonOnClickListener implements
			View.OnClickListener {
		private AlertDialog mAlertDialog;
		private MarkerView markerView;

		/**
		 * Called in onShow, so the dialog's views exist: the marker grid takes the set's rows and
		 * columns at the fixed size 80, becomes touch-editable, and shows oldCode when editing.
		 */
		public NECodeEditorPosButtonOnClickListener(AlertDialog alertDialog) {
			mAlertDialog = alertDialog;

			// initially set marker size for editing
			markerView = (MarkerView) mAlertDialog
					.findViewById(R.id.code_marker_view);
			markerView.setMarkerSize(getCodeSet().getNumRows(), getCodeSet()
					.getNumColumns(), 80);
			markerView.setTouchEnabled(true);

			// if edit code, populate views with old values
			if (oldCode != null)
				markerView.setCode(oldCode);
		}

		@Override
		public void onClick(View view) {
			// Reads the code drawn in the marker view; a null result or an unchanged code leaves
			// the dialog open without saving.
			String newCode = markerView.getCodeAsString();

			// if no code as String set or codes are equal
			if (newCode == null || (oldCode != null && newCode == oldCode))
				return;

			// validate unique code name
			boolean validated = true;
			// Another row with the same code blocks saving; the row equal to oldCode is skipped.
			// With codes A and B, editing A into B is rejected, while editing A keeps A itself out
			// of the check.
			synchronized (codeListAdapter) {
				for (int i = 0; i < codeListAdapter.getCount(); i++) {
					String code = codeListAdapter.getItem(i);
					if (!code.equals(oldCode) && code.equals(newCode)) {
						validated = false;
						break;
					}
				}
			}
			if (!validated) {
				Toast.makeText(getSherlockActivity().getBaseContext(),
						R.string.code_ne_already_exists, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// On success the dialog is dismissed before the list is reloaded; on a failed open a
			// toast appears and the dialog stays open.
			AMGDatabase amgdb = new AMGDatabase(getSherlockActivity()
					.getBaseContext());
			try {
				amgdb.openWritable();
				amgdb.insertUpdateCode(getCodeSet(), oldCode, newCode);
				mAlertDialog.dismiss();
			} catch (SQLiteCantOpenDatabaseException e) {
				Toast.makeText(getSherlockActivity(), R.string.db_cannot_access_db,
						Toast.LENGTH_LONG).show();
				return;
			} finally {
				amgdb.close();
			}

			updateCodeList();
		}
	}

	private class NECodeKeyboardPosButtonOnClickListener implements
			View.OnClickListener {
		private AlertDialog mAlertDialog;

		public NECodeKeyboardPosButtonOnClickListener(AlertDialog alertDialog) {
			mAlertDialog = alertDialog;

			if (oldCode != null) // populate fields with old values
				((EditText) mAlertDialog.findViewById(R.id.code_name))
						.setText(oldCode);
		}

		@Override
		public void onClick(View view) {
			// Checks the typed code in order: uniqueness, exact length, then
			// MarkerView.isValidCode, saving only if all pass.
			CodeSet codeSet = EditCodeSetFragment.this.getCodeSet();
			EditText codeEditText = (EditText) mAlertDialog
					.findViewById(R.id.code_name);

			String newCode = codeEditText.getText().toString();

			int numColumns = codeSet.getNumColumns();
			int numRows = codeSet.getNumRows();
			
			// set length of known non-code characters (ss)
			int ssLength = 2;
			// Expected length is rows times the rounded-up quarter of the column count, plus
			// ssLength. For 6 columns and 5 rows: ceil(1.5) = 2, 5 * 2 + 2 = 12 characters, and
			// the error messages report 10.
			int length = numRows * (int) Math.ceil(numColumns / 4.0)
					+ ssLength;

			// if no name set or name is equal to the old one
			if (newCode == null || (oldCode != null && newCode == oldCode))
				return;

			// validate unique code name
			boolean validated = true;
			// Same uniqueness rule as in the editor dialog, but the error is shown on the text
			// field instead of in a toast.
			synchronized (codeListAdapter) {
				for (int i = 0; i < codeListAdapter.getCount(); i++) {
					String code = codeListAdapter.getItem(i);
					if (!code.equals(oldCode) && code.equals(newCode)) {
						validated = false;
						break;
					}
				}
			}
			if (!validated) {
				codeEditText.setError(getString(R.string.code_ne_already_exists));
				codeEditText.requestFocus();
				return;
			}

			// validate length
			if (newCode.length() == length) {
				
				// validate code
				if (MarkerView.isValidCode(newCode, numColumns, numRows)) {
					// Reached only when the length matches exactly and the code is valid for the
					// set's columns and rows; the write follows the same dismiss-then-reload order
					// as the editor dialog.
					AMGDatabase amgdb = new AMGDatabase(getSherlockActivity()
							.getBaseContext());
					try {
						amgdb.openWritable();
						amgdb.insertUpdateCode(codeSet, oldCode, newCode);
						mAlertDialog.dismiss();
					} catch (SQLiteCantOpenDatabaseException e) {
						Toast.makeText(getSherlockActivity(), R.string.db_cannot_access_db,
								Toast.LENGTH_LONG).show();
						return;
					} finally {
						amgdb.close();
					}

					updateCodeList();
				} else { // invalid code
					// Every rejected input sets an error on the field and moves focus there,
					// keeping the dialog open.
					codeEditText.setError(getString(R.string.code_ne_invalid));
					codeEditText.requestFocus();
				}
			} else if (newCode.length() > length) {

				// name is too long
				codeEditText
						.setError(getString(R.string.code_ne_too_long) + " " + (length - ssLength));
				codeEditText.requestFocus();
			} else {

				// name is too short
				codeEditText
						.setError(getString(R.string.code_ne_too_short) + " " + (length - ssLength));
				codeEditText.requestFocus();
			}
		}
	}

	/**
	 * Positive button listener of the edit code set dialog.
	 * 
	 */
	private class EditCodeSetPosButtonOnClickListener implements
			View.OnClickListener {
		private AlertDialog mAlertDialog;

		public EditCodeSetPosButtonOnClickListener(AlertDialog alertDialog) {
			mAlertDialog = alertDialog;
		}

		@Override
		public void onClick(View view) {
			// Validates the new name and marker size, checks for a name clash among sets of the
			// same size, then writes and updates the shown set.
			CodeSet codeSet = EditCodeSetFragment.this.getCodeSet();
			EditText nameEditText = (EditText) mAlertDialog
					.findViewById(R.id.code_sets_name);
			EditText markerSizeEditText = (EditText) mAlertDialog
					.findViewById(R.id.code_sets_marker_size);

			// read values from widgets
			String newName = nameEditText.getText().toString().trim();
			int numColumns = codeSet.getNumColumns();
			int numRows = codeSet.getNumRows();
			// A value that does not parse as an integer stays at -1 and is caught by the
			// non-positive check below.
			int newMarkerSizeMM = -1;

			try {
				newMarkerSizeMM = Integer.valueOf(markerSizeEditText.getText()
						.toString());
			} catch (NumberFormatException e) {
				// invalid input keeps the marker size at -1
			}

			// if not name set or no change
			if (newName == null
					|| newName.equals("")
					|| newMarkerSizeMM <= 0
					|| (codeSet.getName().equals(newName) && codeSet
							.getMarkerSizeMM() == newMarkerSizeMM)) {
				// do nothing
			} else {
				// Becomes false when another set with the same grid dimensions already uses the
				// new name.
				boolean proceed = true;

				// validate if codeset with same numColumns and numRows
				// and identical name already exists
				AMGDatabase amgdb = new AMGDatabase(getSherlockActivity()
						.getBaseContext());
				try {
					amgdb.openReadable();

					ArrayList<CodeSet> codeSetList = amgdb.getCodeSetList();
					if (codeSetList != null) {
						for (CodeSet cs : codeSetList) {
							String currName = cs.getName();

							// check if set does not contain the same name
							// and same numColumns and numRows
							if (!currName.equals(codeSet.getName())
									&& currName.equals(newName)
									&& cs.getNumColumns() == numColumns
									&& cs.getNumRows() == numRows) {
								// For example, renaming a 4x4 set to "B" is blocked when another
								// 4x4 set named "B" exists, but not when the only "B" is 5x5; sets
								// sharing the current name are skipped.
								proceed = false;
								break;
							}
						}
					} else {
						// A null list ends the click without writing or closing the dialog.
						return;
					}
				} catch (SQLiteCantOpenDatabaseException e) {
					Toast.makeText(getSherlockActivity(),
							R.string.db_cannot_access_db, Toast.LENGTH_LONG)
							.show();
					return;
				} finally {
					amgdb.close();
				}

				// A second, writable session is opened only after the name check passed.
				if (proceed) {
					amgdb = new AMGDatabase(getSherlockActivity()
							.getBaseContext());
					try {
						amgdb.openWritable();

						amgdb.insertUpdateCodeSet(codeSet, newName,
								newMarkerSizeMM); // update settings

						mAlertDialog.dismiss();

						// The in-memory set is updated only after the database call returned, so
						// the title and later comparisons use the stored values.
						codeSet.setName(newName);
						codeSet.setMarkerSizeMM(newMarkerSizeMM);

						if (!isDualPane())
							getSherlockActivity().setTitle(codeSet.toString());
					} catch (SQLiteCantOpenDatabaseException e) {
						Toast.makeText(getSherlockActivity(),
								R.string.db_cannot_access_db, Toast.LENGTH_LONG)
								.show();
						return;
					} finally {
						amgdb.close();
					}
				} else {
					nameEditText
							.setError(getString(R.string.code_sets_ne_already_exists));
					nameEditText.requestFocus();
				}
			}
		}
	}

	// Delete Code Set Listener class
	private class DeleteCodeSetOnClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Deletes the current set, then leaves its screen: the details pane in dual-pane mode,
			// the activity otherwise.
			AMGDatabase amgdb = new AMGDatabase(getSherlockActivity()
					.getBaseContext());
			try {
				amgdb.openWritable();
				amgdb.deleteCodeSet(getCodeSet());
			} catch (SQLiteCantOpenDatabaseException e) {
				Toast.makeText(getSherlockActivity(), R.string.db_cannot_access_db,
						Toast.LENGTH_LONG).show();
				return;
			} finally {
				amgdb.close();
			}
			
			// In dual-pane mode the set list is refreshed and its selection cleared, then this
			// fragment's frame is replaced; nothing further happens if the list fragment is not
			// found.
			if (isDualPane()) {
				SelectCodeSetFragment sfrag = (SelectCodeSetFragment) getSherlockActivity()
						.getSupportFragmentManager().findFragmentByTag(
								SelectCodeSetFragment.TAG);
				if (sfrag != null) {
					sfrag.updateCodeSetList();
					sfrag.getListAdapter().resetSelection();
					
					// show AMGLogoFragment
					AMGLogoFragment logoFragment = (AMGLogoFragment) getSherlockActivity()
							.getSupportFragmentManager().findFragmentByTag(
									AMGLogoFragment.TAG);
					// An existing logo fragment is reused by its tag instead of creating another.
					if (logoFragment == null)
						logoFragment = new AMGLogoFragment();
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.right_frame, logoFragment,
									AMGLogoFragment.TAG)
							.setTransition(
									FragmentTransaction.TRANSIT_FRAGMENT_FADE)
							.commit();
				}
			}else {
				// In single-pane mode this fragment fills its own activity, so finishing it
				// returns from the deleted set.
				getSherlockActivity().finish();
			}
		}

	}

	// Edit Code Set Delete Code Listener class
	private class DeleteCodeOnClickListener implements DialogInterface.OnClickListener {
		private int position;

		public DeleteCodeOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The code is read at the stored position when the user confirms, after the dialog was
			// shown.
			String code = codeListAdapter.getItem(position);

			AMGDatabase amgdb = new AMGDatabase(getSherlockActivity()
					.getBaseContext());
			try {
				amgdb.openWritable();
				amgdb.deleteCode(getCodeSet(), code);
			} catch (SQLiteCantOpenDatabaseException e) {
				Toast.makeText(getSherlockActivity(), R.string.db_cannot_access_db,
						Toast.LENGTH_LONG).show();
				return;
			} finally {
				amgdb.close();
			}

			updateCodeList();
		}
	}

	/**
	 * CodeSetActionModeCallback as {@link android.view.ActionMode.Callback}
	 * used for honeycomb or higher.
	 * 
	 */
	@TargetApi(11)
	public class CodeSetActionModeCallback implements ActionMode.Callback {
		/**
		 * Used only to build the themed dialog builder for the chosen action.
		 */
		private Activity mActivity;

		public CodeSetActionModeCallback(Activity activity) {
			mActivity = activity;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode,
				android.view.Menu menu) {
			// Inflate a menu resource providing context menu items
			android.view.MenuInflater inflater = mode.getMenuInflater();
			// Both callbacks inflate the same menu, so the item ids in onActionItemClicked match
			// in either mode.
			inflater.inflate(R.menu.activity_edit_code_set_context_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode,
				android.view.Menu menu) {
			// Here you can perform updates to the CAB due to
			// an invalidate() request
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode,
				android.view.MenuItem item) {
			boolean result = false;

			// This callback only runs on API 11 and up, where the themed builder constructor
			// exists.
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,
					R.style.Theme_FMW_Dark);
			switch (item.getItemId()) {
			// The edit items rely on oldCode, set by onItemLongClick, to prefill the dialog and
			// replace the code.
			case R.id.context_menu_edit_code_editor:
				showDialogNECodeEditor(builder, R.string.button_ok);
				mode.finish(); // Action picked, so close the CAB
				result = true;
				break;
			case R.id.context_menu_edit_code_keyboard:
				showDialogNECodeKeyboard(builder, R.string.button_ok);
				mode.finish(); // Action picked, so close the CAB
				result = true;
				break;
			case R.id.context_menu_delete_code:
				showDialogDeleteCode(builder,
						(Integer) mActionMode.getTag());
				mode.finish(); // Action picked, so close the CAB
				result = true;
				break;
			default:
				break;
			}
			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the field lets the next long press start a new action mode.
			mActionMode = null;
		}
	}

	/**
	 * CodeSetActionModeCallbackCompat as
	 * {@link com.actionbarsherlock.view.ActionMode.Callback} compatibility
	 * class used for versions below honeycomb.
	 * 
	 */
	@SuppressWarnings("deprecation")
	public class CodeSetActionModeCallbackCompat implements
			com.actionbarsherlock.view.ActionMode.Callback {
		/**
		 * Used only to build the dialog builder for the chosen action.
		 */
		private Activity mActivity;

		public CodeSetActionModeCallbackCompat(Activity activity) {
			mActivity = activity;
		}

		@Override
		public boolean onCreateActionMode(
				com.actionbarsherlock.view.ActionMode mode,
				com.actionbarsherlock.view.Menu menu) {
			// Inflate a menu resource providing context menu items
			com.actionbarsherlock.view.MenuInflater inflater = mode
					.getMenuInflater();
			inflater.inflate(R.menu.activity_edit_code_set_context_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(
				com.actionbarsherlock.view.ActionMode mode,
				com.actionbarsherlock.view.Menu menu) {
			// Here you can perform updates to the CAB due to
			// an invalidate() request
			return false;
		}

		@Override
		public boolean onActionItemClicked(
				com.actionbarsherlock.view.ActionMode mode,
				com.actionbarsherlock.view.MenuItem item) {
			boolean result = false;

			// The unthemed constructor is used because the themed one needs API 11.
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			switch (item.getItemId()) {
			case R.id.context_menu_edit_code_editor:
				showDialogNECodeEditor(builder, R.string.button_ok);
				mode.finish(); // Action picked, so close the CAB
				result = true;
				break;
			case R.id.context_menu_edit_code_keyboard:
				showDialogNECodeKeyboard(builder, R.string.button_ok);
				mode.finish(); // Action picked, so close the CAB
				result = true;
				break;
			case R.id.context_menu_delete_code:
				showDialogDeleteCode(builder,
						(Integer) mActionModeCompat.getTag());
				mode.finish(); // Action picked, so close the CAB
				result = true;
				break;
			default:
				break;
			}
			return result;
		}

		@Override
		public void onDestroyActionMode(com.actionbarsherlock.view.ActionMode mode) {
			// Clearing the field lets the next long press start a new compat action mode.
			mActionModeCompat = null;
		}
	}

}
