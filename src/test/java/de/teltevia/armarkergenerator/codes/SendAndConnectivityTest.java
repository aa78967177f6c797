/*
 * Robolectric tests of the marker screen's network sending and of how the app reacts to
 * connectivity broadcasts. Helpers open the first code set from the main list, fill the address
 * and marker id fields, press Send and poll for the toast that ends the sending task, while a
 * loopback ServerSocket acts as the receiver. connect() changes the active network reported by the
 * shadowed ConnectivityManager and broadcasts the change. The tests then check the result on the
 * application's stored connection, on the Send button and on the ad banner. Saved field values and
 * the listener list outlive a single screen, so the tests observe them through freshly opened
 * screens or through reflection.
 */
package de.teltevia.armarkergenerator.codes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import de.teltevia.armarkergenerator.AMGApplication;
import de.teltevia.armarkergenerator.AppTest;
import de.teltevia.armarkergenerator.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class SendAndConnectivityTest extends AppTest {

	/**
	 * Opens a fresh main screen and clicks the first row of its code set list, so each call yields
	 * a new marker screen; any value seen there must have been stored, not kept in the views of an
	 * earlier screen.
	 */
	private static ActivityController<ShowMarkerActivity> openFirstSet() {
		MainActivity main = CodeSetsTest.startMain();
		ListView list = CodeSetsTest.list(main);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		return startNext(main, ShowMarkerActivity.class);
	}

	private static EditText field(ShowMarkerActivity show, int id) {
		return (EditText) show.findViewById(id);
	}

	private static String error(ShowMarkerActivity show, int id) {
		CharSequence error = field(show, id).getError();
		// Turns the field's error into a String so assertEquals can compare it with a resource
		// string; null means the field shows no error.
		return error == null ? null : error.toString();
	}

	/** Presses Send and waits, at most ten seconds, for the toast that ends the sending task. */
	private static String send(ShowMarkerActivity show, String address, String markerId) throws Exception {
		field(show, R.id.network_ip_address).setText(address);
		field(show, R.id.network_marker_id).setText(markerId);
		// Clearing old toasts first makes the loop wait for the toast of this press, rather than
		// return at once with one left from an earlier send.
		ShadowToast.reset();
		show.findViewById(R.id.network_btn_send).performClick();
		// Polls up to 500 times with 20 ms sleeps, which is the ten seconds named above, and runs
		// queued main-thread work each round so the task's result can post its toast.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void sendWritesOneLineToTheListenerOrShowsFieldErrors() throws Exception {
		ShowMarkerActivity show = openFirstSet().get();
		// Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
		// expected connection; binding to loopback keeps the test off the network.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// Makes accept() below throw after ten seconds instead of hanging if no connection was
			// made.
			listener.setSoTimeout(10000);
			String address = "127.0.0.1:" + listener.getLocalPort();

			// Empty fields are refused at once, without starting the sending task.
			field(show, R.id.network_ip_address).setText("");
			field(show, R.id.network_marker_id).setText("");
			show.findViewById(R.id.network_btn_send).performClick();
			assertEquals(string(R.string.network_error_field_required), error(show, R.id.network_ip_address));
			assertEquals(string(R.string.network_error_field_required), error(show, R.id.network_marker_id));
			// An address without a port is refused: the task ends with the no-success toast and
			// the address field shows the invalid-address error.
			assertEquals(string(R.string.network_error_no_success), send(show, "127.0.0.1", "7"));
			assertEquals(string(R.string.network_error_invalid_ip_address), error(show, R.id.network_ip_address));
			// A host name is refused even with a valid port, so only a numeric address passes.
			assertEquals(string(R.string.network_error_no_success), send(show, "localhost:" + listener.getLocalPort(), "7"));
			assertEquals(string(R.string.network_error_invalid_ip_address), error(show, R.id.network_ip_address));
			// 70000 is above the largest TCP port, 65535, so the address is invalid.
			assertEquals(string(R.string.network_error_no_success), send(show, "127.0.0.1:70000", "7"));
			assertEquals(string(R.string.network_error_invalid_ip_address), error(show, R.id.network_ip_address));
			// Builds a 257-character id of x's by filling a char array with NUL characters and
			// replacing each one; an id of that length is refused as too long.
			assertEquals(string(R.string.network_error_no_success), send(show, address, new String(new char[257]).replace('\0', 'x')));
			assertEquals(string(R.string.network_error_marker_id_too_long), error(show, R.id.network_marker_id));
			// However long the id, the fields and Send stay within the window.
			field(show, R.id.network_marker_id).setText(new String(new char[300]).replace('\0', 'x'));
			idle();
			View send = show.findViewById(R.id.network_btn_send);
			int[] location = new int[2];
			send.getLocationInWindow(location);
			// The button's right edge, its x position in the window plus its width, must not pass
			// the width of the decor view.
			assertTrue(location[0] + send.getWidth() <= show.getWindow().getDecorView().getWidth());

			assertEquals(string(R.string.network_sending_done), send(show, address, "7"));
			// The first connection the listener gets is this one: nothing was sent before.
			try (Socket client = listener.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
				// The receiver gets the marker id, a colon and the value sent with it, all on one
				// UTF-8 line.
				assertEquals("7:0x0690", in.readLine());
				// null here shows the sender closed the connection after that single line.
				assertNull(in.readLine());
			}
		}

		int closedPort;
		// Binding a socket and closing it at once yields a port on which nothing listens, so the
		// next send has its connection refused and reports no success.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = closed.getLocalPort();
		}
		assertEquals(string(R.string.network_error_no_success), send(show, "127.0.0.1:" + closedPort, "7"));
	}

	@Test
	public void saveKeepsAddressAndIdAcrossPauseAndResume() {
		ActivityController<ShowMarkerActivity> controller = openFirstSet();
		ShowMarkerActivity show = controller.get();
		field(show, R.id.network_ip_address).setText("127.0.0.1:5000");
		field(show, R.id.network_marker_id).setText("7");
		((CheckBox) show.findViewById(R.id.network_checkBox)).setChecked(true);
		// Pausing and stopping the screen is where the checked values are expected to be stored.
		controller.pause().stop();

		show = openFirstSet().get();
		assertTrue(((CheckBox) show.findViewById(R.id.network_checkBox)).isChecked());
		assertEquals("127.0.0.1:5000", field(show, R.id.network_ip_address).getText().toString());
		assertEquals("7", field(show, R.id.network_marker_id).getText().toString());

		((CheckBox) show.findViewById(R.id.network_checkBox)).setChecked(false);
		// This screen was never paused, yet the next one starts unchecked and with empty fields,
		// so unchecking takes effect without a pause.
		show = openFirstSet().get();
		assertFalse(((CheckBox) show.findViewById(R.id.network_checkBox)).isChecked());
		assertEquals("", field(show, R.id.network_ip_address).getText().toString());
		assertEquals("", field(show, R.id.network_marker_id).getText().toString());
	}

	/** Switches the reported network and sends the connectivity broadcast, as the system does. */
	private static void connect(Integer type) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null reports no active network; otherwise the shadow reports a connected, available
		// NetworkInfo of the given type with subtype 0.
		shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast reaches receivers only when the main looper runs, so idle() lets them see
		// the change before the caller asserts.
		idle();
	}

	@Test
	public void adBannerShowsOnlyWhileConnected() {
		ActivityController<MainActivity> controller = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		MainActivity main = controller.get();
		View banner = main.getSupportFragmentManager().findFragmentById(R.id.ad_fragment).getView();
		assertNotNull(banner.findViewById(R.id.ad_view));
		connect(null);
		assertEquals(View.GONE, banner.getVisibility());
		connect(ConnectivityManager.TYPE_WIFI);
		assertEquals(View.VISIBLE, banner.getVisibility());

		// Each screen has a banner of its own, so no recreated or finished screen is kept by it.
		controller.recreate();
		// After recreate, controller.get() returns the new activity, and its banner view must have
		// that activity as its context, not the one torn down.
		assertSame(controller.get(), controller.get().findViewById(R.id.ad_view).getContext());
		controller.get().finish();
		controller.pause().stop().destroy();
		main = CodeSetsTest.startMain();
		assertSame(main, main.findViewById(R.id.ad_view).getContext());
	}

	@Test
	public void connectivityBroadcastReachesTheApplicationAndTheSendButton() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AMGApplication);
		connect(null);
		// -1 is the stored connection type when no network is active.
		assertEquals(-1, AMGApplication.getCurrentConnection());
		// A screen opened while offline starts with Send disabled.
		ActivityController<ShowMarkerActivity> show = openFirstSet();
		View send = show.get().findViewById(R.id.network_btn_send);
		assertFalse(send.isEnabled());
		connect(ConnectivityManager.TYPE_MOBILE);
		assertEquals(ConnectivityManager.TYPE_MOBILE, AMGApplication.getCurrentConnection());
		assertTrue(send.isEnabled());
		connect(ConnectivityManager.TYPE_WIFI);
		assertEquals(ConnectivityManager.TYPE_WIFI, AMGApplication.getCurrentConnection());
		// Ethernet does not count as connected, so Send is disabled again even though a network is
		// active.
		connect(ConnectivityManager.TYPE_ETHERNET);
		assertFalse(AMGApplication.isCurrentlyConnected());
		assertFalse(send.isEnabled());

		// A closed screen is no longer told of changes.
		show.get().finish();
		show.pause().stop().destroy();
		// mListeners is static, so it is read below with a null instance.
		Field listeners = AMGApplication.class.getDeclaredField("mListeners");
		listeners.setAccessible(true);
		assertFalse(((List<?>) listeners.get(null)).contains(show.get()));
	}
}
