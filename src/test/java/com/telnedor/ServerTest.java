/*
 * Tests the credential check in Activity_Dashboard and the uploads in Service_SendData against a
 * ServerStandIn listening on port 443. It is started once and kept in a static field. It uses an
 * accounts file in which "user" has interval 4 s and "fast" has interval 2 s, both with key "key".
 * The helper preferences() reads the default shared preferences that the app writes. The helper
 * send() stops the service's timer and then runs one upload task on the calling thread, so each
 * test steps the upload logic by hand.
 */
package com.telnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.ServerStandIn;

/** The credential check and the upload, against the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest extends Host {

	/**
	 * Static, so one server serves every test in the JVM; its readings pile up across tests, which
	 * is why the tests check them with contains.
	 */
	static ServerStandIn server;

	/** Started once, inside the sandbox: its TLS comes from the same provider as the app's. */
	@Before
	public void startServer() throws Exception {
		if (server != null) return;
		// Files.write does not create directories, so target/tmp must already exist. The keystore
		// path and its password come from system properties.
		Files.write(Paths.get("target/tmp/accounts.txt"), "user key 4\nfast key 2\n".getBytes());
		server = ServerStandIn.start(443, "target/tmp/accounts.txt", System.getProperty("server.keystore"), System.getProperty("server.password"));
	}

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** One upload task run at once, with the service's own timer stopped. */
	static String send(Service_SendData service, float speed) {
		// Cancelling first stops the service's own timer from running the task alongside the
		// direct call below.
		service.timer.cancel();
		service.guaVel(speed);
		return service.new EnvDatAsi().doInBackground();
	}

	@Test
	public void dashboardChecksTheCredentialsOnceAndStoresTheInterval() throws Exception {
		settings("pref_username", "user", "pref_appkey", "key", "pref_wheel", "2070");
		ActivityController<Activity_Dashboard> dashboard = Robolectric.buildActivity(Activity_Dashboard.class).setup();
		activities.add(dashboard);
		waitFor(() -> dashboard.get().pref_ok);
		// The 4 comes from the app_int_sub that the server returned for "user".
		assertEquals(4, preferences().getInt("pref_intsub", 0));

		// A second check would find no user now and show the missing-settings toast.
		settings("pref_username", "");
		// Cycling the activity runs a new start, which would trigger another check if one were
		// still due.
		dashboard.pause().stop().restart().resume();
		idle();
		assertFalse(ShadowToast.showedToast(string(R.string.str010)));
	}

	@Test
	public void dashboardShowsARefusalAndChecksAgainOnTheNextStart() throws Exception {
		settings("pref_username", "user", "pref_appkey", "wrong", "pref_wheel", "2070");
		ActivityController<Activity_Dashboard> dashboard = Robolectric.buildActivity(Activity_Dashboard.class).setup();
		activities.add(dashboard);
		waitFor(() -> ShadowToast.showedToast(string(R.string.str002)));
		// The server's 403 body carries this "men" text, and the dashboard shows it as a toast
		// next to str002 and str001.
		assertTrue(ShadowToast.showedToast("Unknown user or wrong key"));
		assertTrue(ShadowToast.showedToast(string(R.string.str001)));
		assertFalse(dashboard.get().pref_ok);

		int shown = ShadowToast.shownToastCount();
		dashboard.pause().stop().restart().resume();
		// A refusal does not mark the check done, so the next start shows the same three toasts
		// again.
		waitFor(() -> ShadowToast.shownToastCount() == shown + 3);
	}

	@Test
	public void serviceLogsInOnceThenUploadsSpeedAndCadence() throws Exception {
		settings("pref_username", "user", "pref_appkey", "key", "pref_wheel", "2070");
		preferences().edit().putInt("pref_intsub", 3).commit();
		Service_SendData service = service();
		start(Activity_BikeSpeedDistanceSampler.class, null);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(1));

		service.guaCad(88);
		service.guaVel(23.456f);
		// The server stores vel as sent, so 23.456 must arrive rounded to two decimals, as 23.46.
		waitFor(() -> server.readings().contains("user vel=23.46 cad=88"));
		// The single cookie is the SESSION cookie that the server sets on a successful login.
		assertEquals(1, service.cookieStore.getCookies().size());
		serviceController.destroy();
		serviceController = null;
		// Destroying the service removes notification 1, which it showed while running.
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void aNewStartAndTheEndOfTheServiceStopTheTimerThatRan() {
		Service_SendData service = service();
		Timer first = service.timer;
		// A second start command replaces the timer; the first must already be cancelled.
		serviceController.startCommand(0, 2);
		assertStopped(first);
		serviceController.destroy();
		serviceController = null;
		assertStopped(service.timer);
	}

	static void assertStopped(Timer timer) {
		// java.util.Timer throws IllegalStateException from schedule once it has been cancelled,
		// which proves the timer is stopped.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() {} }, 60000));
	}

	@Test
	public void refusedLoginIsAnErrorAndAShortIntervalBecomesTwentySeconds() {
		settings("pref_username", "nobody", "pref_appkey", "key");
		Service_SendData service = service();
		// "nobody" is not in the accounts file, so the login gets a 403; the upload returns
		// "error", the error count becomes 1 and no session is recorded.
		assertEquals("error", send(service, 10f));
		assertEquals(1, service.errSubCon);
		assertFalse(service.sesionIniciada);

		service.usuCor = "fast";
		// The server gives "fast" an interval of 2 s, and the service stores 20 instead.
		assertEquals("ok", send(service, 11f));
		assertEquals(20, service.la_intSub);
	}

	@Test
	public void threeRefusedReadingsInARowLeadToANewLogin() {
		settings("pref_username", "user", "pref_appkey", "key");
		Service_SendData service = service();
		assertEquals("ok", send(service, 10f));
		// With the cookies cleared, each upload gets a 401. sesionIniciada stays true through the
		// first two failures and becomes false after the third.
		service.cookieStore.clear();
		for (int i = 0; i < 3; i++) {
			assertTrue(service.sesionIniciada);
			assertEquals("error", send(service, 20f + i));
		}
		assertFalse(service.sesionIniciada);
		// After the reset, the service logs in again and 30.00 reaches the server by the second
		// send.
		assertEquals("ok", send(service, 30f));
		assertEquals("ok", send(service, 30f));
		assertTrue(server.readings().contains("user vel=30.00"));
	}
}
