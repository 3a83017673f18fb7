package com.telnedor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part that Robolectric leaves to a test: it creates and starts Service_SendData and
 * hands its binder to bindService, builds the activities that the app asks for, and idles the
 * main looper. Everything it built is destroyed after each test.
 */
abstract class Host {

	final List<ActivityController<?>> activities = new ArrayList<>();
	ServiceController<Service_SendData> serviceController;

	Service_SendData service() {
		serviceController = Robolectric.buildService(Service_SendData.class).create().startCommand(0, 1);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), Service_SendData.class), serviceController.get().onBind(null));
		return serviceController.get();
	}

	<T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		activities.add(controller);
		idle();
		return controller.get();
	}

	/** Clicks a list entry of the screen and returns the intent that the click started. */
	static Intent click(Activity activity, int position) {
		((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static void settings(String... keysAndValues) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < keysAndValues.length; i += 2) editor.putString(keysAndValues[i], keysAndValues[i + 1]);
		editor.commit();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@After
	public void destroy() {
		for (ActivityController<?> controller : activities) controller.pause().stop().destroy();
		if (serviceController != null) serviceController.destroy();
	}
}
