/*
 * Tests the ANT+ speed, cadence and plugin manager screens under Robolectric. Each test opens a
 * screen from a dashboard entry with Service_SendData bound, then drives the sensor through
 * SensorStandIn. It checks the screen's TextViews and the service's cadencia and velocidad fields.
 * The pages, press and menu helpers each end with idle, so anything posted with runOnUiThread has
 * run before the asserts.
 */
package com.telnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The ANT+ screens: cadence, speed and distance and the plugin manager entry. */
@RunWith(RobolectricTestRunner.class)
public class AntTest extends Host {

	/**
	 * Set by open, so the tests can read what the screen sent.
	 */
	Service_SendData service;

	/** Opens a dashboard entry with the service bound, as the host would. */
	<T extends Activity> T open(int entry, Class<T> type) {
		// A wheel of 2070 mm is what the speed figures below are computed from.
		settings("pref_wheel", "2070");
		// The dashboard entry must start exactly the screen class under test.
		Intent intent = click(start(Activity_Dashboard.class, null), entry);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Created before the screen starts, so that the bindService call in onStart gets this
		// service.
		service = service();
		return start(type, intent);
	}

	/**
	 * Pairs of seconds and revolutions, sent as crank or wheel pages in order. An odd count reads
	 * past the end of the array and throws.
	 */
	static void pages(int device, boolean crank, double... secondsAndRevolutions) {
		for (int i = 0; i < secondsAndRevolutions.length; i += 2) {
			if (crank) SensorStandIn.crank(device, secondsAndRevolutions[i], secondsAndRevolutions[i + 1]);
			else SensorStandIn.wheel(device, secondsAndRevolutions[i], secondsAndRevolutions[i + 1]);
		}
		idle();
	}

	static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/**
	 * Calls onOptionsItemSelected directly, with no menu inflated.
	 */
	static void menu(Activity activity, int item) {
		activity.onOptionsItemSelected(new RoboMenuItem(item));
		idle();
	}

	@Test
	public void speedScreenShowsAndSendsTheSpeedOfAWheelSensor() {
		Activity_BikeSpeedDistanceSampler screen = open(1, Activity_BikeSpeedDistanceSampler.class);
		assertEquals(string(R.string.str026), text(screen, R.id.textView_Status));
		SensorStandIn.found(7, "Wheel", false);
		idle();
		assertEquals("Wheel: TRACKING", text(screen, R.id.textView_Status));

		// Zeroing this static lets the first update through the one-second wait between updates.
		Activity_BikeSpeedDistanceSampler.la_segUltActVel = 0;
		// Two wheel revolutions each half second is 4 rev/s × 2.070 m = 8.28 m/s, or 29.808 km/h.
		// That shows as 29.8, and 29.808 / 1.609 shows as 18.5 mph.
		pages(7, false, 0, 0, 0.5, 2, 1, 4, 1.5, 6);
		assertEquals("29.8", text(screen, R.id.textView_CalculatedSpeed));
		assertEquals("18.5", text(screen, R.id.textView_CalculatedSpeedMph));
		assertEquals(29.808f, service.velocidad, 0.001f);
		assertTrue(!service.velEnv);

		// DEAD shows as "Wheel: DEAD", and it resets both the screen and the service to zero.
		SensorStandIn.state(7, DeviceState.DEAD);
		idle();
		assertEquals("Wheel: DEAD", text(screen, R.id.textView_Status));
		assertEquals("0.0", text(screen, R.id.textView_CalculatedSpeed));
		assertEquals(0f, service.velocidad, 0f);

		menu(screen, R.id.menu_reset);
		assertEquals(string(R.string.str027), text(screen, R.id.textView_Status));
		SensorStandIn.found(7, "Wheel", false);
		idle();
		assertEquals("Wheel: TRACKING", text(screen, R.id.textView_Status));
	}

	@Test
	public void speedWindowDropsOldReadingsAndWaitsASecondBetweenUpdates() {
		Activity_BikeSpeedDistanceSampler screen = open(1, Activity_BikeSpeedDistanceSampler.class);
		SensorStandIn.found(5, "Wheel", false);
		idle();
		long now = System.currentTimeMillis() / 1000;
		Activity_BikeSpeedDistanceSampler.la_ultVelRec.clear();
		Activity_BikeSpeedDistanceSampler.la_ultVelRecSeg.clear();
		// An 80 km/h reading five seconds old; the result stays 29.8, so it was dropped rather
		// than averaged in.
		Activity_BikeSpeedDistanceSampler.la_ultVelRec.add(80f);
		Activity_BikeSpeedDistanceSampler.la_ultVelRecSeg.add(now - 5);
		Activity_BikeSpeedDistanceSampler.la_segUltActVel = 0;
		pages(5, false, 0, 0, 0.5, 2);
		assertEquals("29.8", text(screen, R.id.textView_CalculatedSpeed));

		// Setting the last update to now holds the next page back, so the display keeps 29.8.
		Activity_BikeSpeedDistanceSampler.la_segUltActVel = System.currentTimeMillis() / 1000;
		pages(5, false, 1, 3);
		assertEquals("29.8", text(screen, R.id.textView_CalculatedSpeed));
	}

	@Test
	public void sensorFoundBeforeTheServiceIsBoundDoesNotStopTheScreen() {
		// bindService fails here, so mService is never set. Reaching TRACKING shows that the
		// screen carries on anyway.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), Service_SendData.class));
		Activity_BikeSpeedDistanceSampler screen = start(Activity_BikeSpeedDistanceSampler.class, null);
		SensorStandIn.found(4, "Wheel", false);
		idle();
		assertEquals("Wheel: TRACKING", text(screen, R.id.textView_Status));
	}

	@Test
	public void combinedSensorGetsItsCadenceRoundedUpOnScreenAndTruncatedForTheService() {
		Activity_BikeSpeedDistanceSampler screen = open(1, Activity_BikeSpeedDistanceSampler.class);
		SensorStandIn.found(9, "Combo", true);
		idle();
		// 1.5 crank revolutions in one second gives 90 rpm on the screen and in the service.
		pages(9, true, 0, 0, 1, 1.5);
		assertEquals("90", text(screen, R.id.textView_CalculatedCadence));
		assertEquals(90, service.cadencia);
		// 1.42 revolutions in the next second is 85.2 rpm: "86" rounded up on the screen, 85
		// truncated for the service.
		pages(9, true, 2, 2.92);
		assertEquals("86", text(screen, R.id.textView_CalculatedCadence));
		assertEquals(85, service.cadencia);
	}

	@Test
	public void speedScreenHandlesEachFailure() {
		Activity_BikeSpeedDistanceSampler screen = open(1, Activity_BikeSpeedDistanceSampler.class);
		// ADAPTER_NOT_DETECTED sets the str018 status and opens a dialog. Its positive button
		// opens the USB service store page, and its negative button searches again, shown by
		// str026.
		SensorStandIn.fail(RequestAccessResult.ADAPTER_NOT_DETECTED);
		idle();
		assertEquals(string(R.string.str018), text(screen, R.id.textView_Status));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.dsi.ant.usbservice", shadowOf(screen).getNextStartedActivity().getDataString());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(string(R.string.str026), text(screen, R.id.textView_Status));

		SensorStandIn.fail(RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
		idle();
		press(DialogInterface.BUTTON_POSITIVE);
		// DEPENDENCY_NOT_INSTALLED sends the user to the store page of the plugin package.
		assertEquals("market://details?id=com.dsi.ant.plugins.antplus", shadowOf(screen).getNextStartedActivity().getDataString());

		menu(screen, R.id.menu_reset);
		// This failure shows a str017 toast and then the str018 status.
		SensorStandIn.fail(RequestAccessResult.CHANNEL_NOT_AVAILABLE);
		idle();
		assertEquals(string(R.string.str017), ShadowToast.getTextOfLatestToast());
		assertEquals(string(R.string.str018), text(screen, R.id.textView_Status));

		menu(screen, R.id.menu_reset);
		// A cancelled request leaves str023 as the status, not str018.
		SensorStandIn.fail(RequestAccessResult.USER_CANCELLED);
		idle();
		assertEquals(string(R.string.str023), text(screen, R.id.textView_Status));
	}

	@Test
	public void cadenceScreenShowsAndSendsTheCadenceOfACrankSensor() {
		Activity_BikeCadenceSampler screen = open(0, Activity_BikeCadenceSampler.class);
		SensorStandIn.found(3, "Crank", false);
		idle();
		assertEquals("Crank: TRACKING", text(screen, R.id.textView_Status));
		// Going from 10 to 11.5 crank revolutions in one second gives 90 rpm.
		pages(3, true, 0, 10, 1, 11.5);
		assertEquals("90", text(screen, R.id.textView_CalculatedCadence));
		assertEquals(90, service.cadencia);
		// Reset shows str027 and puts the cadence back to "0".
		menu(screen, R.id.menu_reset);
		assertEquals(string(R.string.str027), text(screen, R.id.textView_Status));
		assertEquals("0", text(screen, R.id.textView_CalculatedCadence));
		menu(screen, R.id.menu_finish);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pluginManagerEntryOffersTheStoreOrStartsTheManager() {
		Activity dashboard = start(Activity_Dashboard.class, null);
		// With no plugin manager installed, entry 3 shows a dialog, and its positive button opens
		// the plugin's store page.
		click(dashboard, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.dsi.ant.plugins.antplus", shadowOf(dashboard).getNextStartedActivity().getDataString());

		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName manager = new ComponentName("com.dsi.ant.plugins.antplus", "com.dsi.ant.plugins.antplus.Manager");
		// Once a launcher activity for the manager is registered, the same entry starts it
		// directly.
		packages.addActivityIfNotPresent(manager);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(manager, launcher);
		assertEquals(manager, click(dashboard, 3).getComponent());
	}
}
