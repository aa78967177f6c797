/*
 * Shows one marker from a set of codes full-screen and lets the user step through the set by
 * swiping on the marker or pressing the volume keys, with the title showing the current code
 * zero-padded. A long press on either volume key toggles a key lock that disables the controls and
 * swallows touches, back and other keys. The network fields send "id:code" as one line over TCP to
 * an IPv4 host and port in a background SendMarkerTask, and the send button follows the
 * application's connection state through the registered listener. The IP address and marker id
 * persist in private preferences while the save box is checked: restored in onResume, written in
 * onPause.
 */
package de.teltevia.armarkergenerator.codes;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.teltevia.armarkergenerator.AMGApplication;
import de.teltevia.armarkergenerator.OnCurConStateChangeListener;
import de.teltevia.armarkergenerator.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.conn.util.InetAddressUtils;

public class ShowMarkerActivity extends SherlockFragmentActivity implements
		OnCheckedChangeListener, OnClickListener,
		OnCurConStateChangeListener {
	public static final String TAG = "tag_show_marker_fragment";

	private static final String IP_ADDRESS = "ip_address";
	private static final String MARKER_ID = "marker_id";
	private static final String PREFS_IP = "prefs_ip";
	private static final String SAVE_IP = "save_ip";
	
	public static final String CODE_SET = "code_set";
	public static final String CODE_SET_CODES_ARRAY = "code_set_codes_array";

	private MarkerView marker;
	private TableLayout tableLayout;
	private EditText eTIpAddress;
	private EditText eTMarkerId;
	private CheckBox cBSaveIp;
	private Button btnSend;
	
	private MarkerView.CodeSet codeSet;
	private String[] codes;
	private String codeFormat;

	/**
	 * Index into codes; previousCode and nextCode wrap it and reduce it modulo codes.length before
	 * use.
	 */
	private short currCode = 0;
	private boolean keylock = false;
	/**
	 * Set after a long press or a key up, and cleared on the first onKeyDown of a new press, so a
	 * key up only changes the code on a short press.
	 */
	private boolean longPressed = false;
	
	private Socket server = null;
	String hostname;
	int port;
	int message_code;
	boolean validPort = false;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_marker);
		marker = (MarkerView) this.findViewById(R.id.marker);
		tableLayout = (TableLayout) this.findViewById(R.id.tableLayout);
		eTIpAddress = (EditText) findViewById(R.id.network_ip_address);
		eTMarkerId = (EditText) findViewById(R.id.network_marker_id);
		cBSaveIp = (CheckBox) findViewById(R.id.network_checkBox);
		btnSend = (Button) findViewById(R.id.network_btn_send);

		// A horizontal swipe of more than 100 pixels changes the code: right goes to the previous
		// one, left to the next, and shorter moves do nothing.
		marker.setOnTouchListener(new OnTouchListener() {
			private float startPointX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startPointX = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					float x2 = event.getX();
					float deltaX = x2 - startPointX;
					if (deltaX > 100) {
						previousCode();
					} else if (deltaX < -100) {
						nextCode();
					}
					break;
				default:
				}
				// Returning true for every action keeps ACTION_DOWN consumed, so the view also
				// receives the ACTION_UP that this swipe check needs.
				return true;
			}
		});
		cBSaveIp.setOnCheckedChangeListener(this);
		btnSend.setOnClickListener(this);

		// extract bundle
		Bundle args = getIntent().getExtras();
		// The extras must carry the keys written by generateArgumentBundle; setCodeSet then shows
		// codes[0].
		codeSet = args.getParcelable(ShowMarkerActivity.CODE_SET);
		codes = args.getStringArray(ShowMarkerActivity.CODE_SET_CODES_ARRAY);
		setCodeSet(codes, codeSet);
		AMGApplication.registerCurConStateChangeListener(this);
		// Applies the current connection state once, since the listener only reports later
		// changes.
		onCurrentConnectionStateChanged(AMGApplication.getCurrentConnection());
		// From API 14 on the platform action bar is used, below that the support one.
		if (Build.VERSION.SDK_INT > 13) {
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	// build-up a bundle from needed arguments
	public static Bundle generateArgumentBundle(MarkerView.CodeSet codeSet,
			String[] codesArray) {
		// Uses the same keys onCreate reads back, so callers must build the intent extras with
		// this method.
		Bundle args = new Bundle();
		args.putParcelable(CODE_SET, codeSet);
		args.putStringArray(CODE_SET_CODES_ARRAY, codesArray);
		return args;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The ring stream is muted only while the activity is in the foreground; onPause unmutes
		// it.
		muteVolumeButtonsSound(true);
		SharedPreferences prefs = getSharedPreferences(PREFS_IP,
				Context.MODE_PRIVATE);
		boolean save = prefs.getBoolean(SAVE_IP, false);
		cBSaveIp.setChecked(save);
		// Fields are only restored when saving was enabled; otherwise they keep their current
		// text.
		if (save) {
			eTIpAddress.setText("");
			eTIpAddress.append(prefs.getString(IP_ADDRESS, ""));
			eTMarkerId.setText("");
			eTMarkerId.append(prefs.getString(MARKER_ID, ""));
		}
	}

	@Override
	protected void onDestroy() {
		AMGApplication.unregisterCurConStateChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		muteVolumeButtonsSound(false);
		SharedPreferences prefs = getSharedPreferences(PREFS_IP,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		boolean save = cBSaveIp.isChecked();
		editor.putBoolean(SAVE_IP, save);
		// Unchecking the box removes any stored address and id instead of leaving old values
		// behind.
		if (save) {
			editor.putString(IP_ADDRESS, eTIpAddress.getText().toString());
			editor.putString(MARKER_ID, eTMarkerId.getText().toString());
		} else {
			editor.remove(IP_ADDRESS);
			editor.remove(MARKER_ID);
		}
		editor.commit();
	}

	private void muteVolumeButtonsSound(boolean mute) {
		AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audiomanager.setStreamMute(AudioManager.STREAM_RING, mute);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	private void toggleKeylock() {
		// Each call flips the lock, so the same method both locks and unlocks.
		keylock = !keylock;
		if (Build.VERSION.SDK_INT > 13) {
			this.getActionBar().setDisplayHomeAsUpEnabled(!keylock);
			this.getActionBar().setHomeButtonEnabled(!keylock);
		} else {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(!keylock);
			this.getSupportActionBar().setHomeButtonEnabled(!keylock);
		}
		marker.setEnabled(!keylock);
		tableLayout.setEnabled(!keylock);
		eTIpAddress.setEnabled(!keylock);
		eTMarkerId.setEnabled(!keylock);
		cBSaveIp.setEnabled(!keylock);
		// Even when unlocking, the send button stays disabled unless the application is currently
		// connected.
		btnSend.setEnabled(!keylock && AMGApplication.isCurrentlyConnected());
		// Forces onPrepareOptionsMenu to run again so the lock icon matches the new state.
		this.invalidateOptionsMenu();
	}

	private void setCodeSet(String[] codes, MarkerView.CodeSet codeSet) {
		this.codes = codes;
		marker.setMarkerSize(codeSet);
		// The width is rows times columns/4 rounded up, for example 4 rows and 6 columns give
		// ceil(1.5)=2 and "%8s"; multiplication binds before the string concatenation.
		codeFormat = "%"
				+ codeSet.getNumRows()
				* (int) Math.ceil(codeSet.getNumColumns() / 4.0) + "s";
		// Padding "0" to the width and turning spaces into '0' gives an all-zero title, e.g.
		// "00000000", until the first code is set.
		setTitle(String.format(codeFormat, "0").replace(' ', '0'));
		changeMarkerCode(codes[0]);
	}

	private void changeMarkerCode(String newCode) {
		marker.setCode(newCode);
		marker.invalidate();
		// Left-pads the code string to the format width and replaces the padding spaces with '0'.
		setTitle(String.format(codeFormat, marker.getCodeAsString()).replace(
				' ', '0'));
	}

	private boolean isKeyLock() {
		return keylock;
	}

	private void previousCode() {
		// Wraps below zero, e.g. with 3 codes index 0 becomes -1, then 2.
		currCode--;
		if (currCode < 0)
			currCode += codes.length;
		changeMarkerCode(codes[currCode % codes.length]);
	}

	private void nextCode() {
		// The index may reach codes.length before it is reduced; with 3 codes, 2 becomes 3 and
		// shows codes[0], and the next step gives 4, reduced to 1.
		currCode++;
		if (currCode > codes.length)
			currCode -= codes.length;
		changeMarkerCode(codes[currCode % codes.length]);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(btnSend)) {
			String markerId;
			String ipAddress;
			try {
				markerId = eTMarkerId.getText().toString();
				ipAddress = eTIpAddress.getText().toString();
			} catch (Exception e1) {
				markerId = null;
				ipAddress = null;
			}
			// Both fields must be non-empty; each empty one gets its own error, and when both are
			// empty focus ends on the IP field because it is requested last.
			if (markerId == null || ipAddress == null || markerId.length() <= 0
					|| ipAddress.length() <= 0) {
				if (markerId == null || markerId.equals("")) {
					eTMarkerId.setError(getString(R.string.network_error_field_required));
					eTMarkerId.requestFocus();
				}
				if (ipAddress == null || ipAddress.equals("")) {
					eTIpAddress.setError(getString(R.string.network_error_field_required));
					eTIpAddress.requestFocus();
				}
			} else {
				eTMarkerId.setError(null);
				eTIpAddress.setError(null); // remove error
				// The network work runs off the UI thread; results are reported by toast in
				// onPostExecute.
				new SendMarkerTask().execute(markerId, ipAddress);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_show_marker, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_lock);
		item.setIcon((keylock) ? R.drawable.ic_action_lock_closed : R.drawable.ic_action_lock_open);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The home button is disabled while locked, so up navigation only happens when unlocked.
		case android.R.id.home:
			MainActivity.performUpNavigation(this);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		if (!isKeyLock()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While locked, every touch is consumed here before any view sees it.
		return isKeyLock() || super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Tracking is needed for onKeyLongPress to be delivered for the volume keys.
			event.startTracking();
			if (event.getRepeatCount() == 0) {
				longPressed = false; // only if the first call
			}
			result = true; // always consume
			break;
		default:
			if (isKeyLock()) {
				result = true; // consume
				break;
			}
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// A key up that ends a long press only clears the flag's effect; the code is left
			// unchanged.
			if (!longPressed) {
				nextCode();
			}
			longPressed = true;
			result = true; // consume
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (!longPressed) {
				previousCode();
			}
			longPressed = true;
			result = true; // consume
			break;
		default:
			if (isKeyLock()) {
				result = true; // consume
				break;
			}
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// The long press toggles the lock and marks the press so the following key up does not
			// also step the code.
			toggleKeylock();
			longPressed = true;
			result = true; // consume
			break;
		default:
			if (isKeyLock()) {
				result = true; // consume
				break;
			}
			result = super.onKeyLongPress(keyCode, event);
		}
		return result;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.equals(cBSaveIp)) {
			// Stores the choice immediately; onPause writes it again along with the field values.
			this.getSharedPreferences(PREFS_IP, Context.MODE_PRIVATE).edit()
					.putBoolean(SAVE_IP, isChecked).commit();
		}
	}

	/****
	 * Implementation of OnCurConStateChangeListener
	 ****/
	@Override
	public void onCurrentConnectionStateChanged(int newState) {
		// Covers connect and disconnect, but does not check the key lock.
		btnSend.setEnabled(AMGApplication.isConnectedState(newState));
	}

	/****
	 * Inner classes ****
	 ****/
	public class SendMarkerTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			// prepare data
			String id = "";
			try {
				// A missing or non-String id makes the task fail without touching the UI.
				id = ((String) params[0]).trim();
			} catch (Exception e) {
				return false;
			}
			// Ids over 256 characters after trimming are rejected; the field error must be set on
			// the UI thread.
			if (id.length() > 256) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						eTMarkerId.setError(getString(R.string.network_error_marker_id_too_long));
						eTMarkerId.requestFocus();
					}
				});
				return false;
			}
			String[] serverAddr;
			try {
				serverAddr = ((String) params[1]).trim().split(":");
			} catch (Exception e1) {
				return false;
			}
			boolean error = false;
			// Only dotted IPv4 hosts are accepted, so host names fall to the invalid-address
			// error.
			if (serverAddr.length == 2 && InetAddressUtils.isIPv4Address(serverAddr[0])) { //we've got an IPv4 address and a port
				try {
					server = new Socket(serverAddr[0],
							Integer.parseInt(serverAddr[1]));
				} catch (IllegalArgumentException e) {
					// A non-numeric port, or one out of range, is reported as an invalid address,
					// like a malformed host.
					error = true;
				} catch (UnknownHostException e) {
					// server does not exist
					return false;
				} catch (IOException e) {
					// connection could not be established
					return false;
				}
			} else {
				error = true;
			}
			if (error) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						eTIpAddress.setError(getString(R.string.network_error_invalid_ip_address));
						eTIpAddress.requestFocus();
					}
				});
				return false;
			}
			if (server != null) {

				PrintWriter out = null;
				try {
					try {
						out = new PrintWriter(server.getOutputStream(), true);
					} catch (IOException e) {
						//No output stream generated
						return false;
					}
					// The writer flushes on println, so the line "id:code" is sent before the
					// socket is closed below.
					out.println(id + ":" + marker.getCodeAsString());
					
					//apparently everything works fine
					return true;
				} finally {
					// close everything properly
					if (server != null)
						try {
							// The socket is closed even when creating the writer fails.
							server.close();
						} catch (IOException e) {
							// strange, but OK
						}
					if (out != null) {
						out.close();
					}
				}
			}
			return true;
		}

		private void showToast(final int stringRessource) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getBaseContext(),
							getString(stringRessource), Toast.LENGTH_SHORT)
							.show();
				}
			});
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after doInBackground and shows success or a generic failure
			// toast.
			if (result) {
				showToast(R.string.network_sending_done);
			} else {
				showToast(R.string.network_error_no_success);
			}
		}

		@Override
		protected void onCancelled(Boolean result) {
			// A cancelled task reports failure unless it had already produced true.
			if (result == null || !result) {
				showToast(R.string.network_error_no_success);
			}
		}
	}
}
