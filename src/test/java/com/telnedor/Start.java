package com.telnedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn -B test -Dtest=Start`. Robolectric is the host: this starts the splash, lets
 * its 5 s pass, builds the activity that it asked for and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Activity la_splash = Robolectric.buildActivity(Activity_Launch.class).setup().get();
		System.out.println("Activity reached: " + la_splash.getClass().getSimpleName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent la_next = shadowOf(la_splash).getNextStartedActivity();
		Activity la_dashboard = Robolectric.buildActivity(Activity_Dashboard.class, la_next).setup().get();
		System.out.println("Activity reached: " + la_dashboard.getClass().getSimpleName());
		ListView la_list = la_dashboard.findViewById(android.R.id.list);
		for (int la_i = 0; la_i < la_list.getAdapter().getCount(); la_i++) {
			android.view.View la_row = la_list.getAdapter().getView(la_i, null, la_list);
			System.out.println("  " + la_i + ": " + ((TextView) la_row.findViewById(android.R.id.text1)).getText()
					+ " - " + ((TextView) la_row.findViewById(android.R.id.text2)).getText());
		}
	}
}
