/*
 * Drives the app's screens in Robolectric: the timed hand-off from the splash to the dashboard,
 * the Spanish resources, the dashboard rows and options menu, and the support rows. The helper
 * page() returns the HTML last loaded into the R.id.texto WebView, and several tests check what
 * text that HTML holds. The helper handler() registers a matching activity in the package manager
 * before the support screen builds its mail and web intents.
 */
package com.telnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The splash, the dashboard, the settings, the info pages and support. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends Host {

	/**
	 * Casts the R.id.texto view to WebView and returns the data argument of its most recent
	 * loadDataWithBaseURL call, taken from its shadow.
	 */
	static String page(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.texto)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void splashShowsItsPageThenOpensTheDashboardAfterFiveSeconds() {
		Activity splash = start(Activity_Launch.class, null);
		assertTrue(page(splash).contains("Your ride, measured."));
		// Idling 4900 ms and then 100 ms brackets the 5000 ms delay: nothing has started at 4900
		// ms, and the dashboard has started by 5000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(Activity_Dashboard.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Left before the 5 s pass: the dashboard does not open.
		ActivityController<Activity_Launch> left = Robolectric.buildActivity(Activity_Launch.class).setup();
		left.pause().stop().destroy();
		// Idles the full 5000 ms, so a callback still posted after destroy would have had time to
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}

	/**
	 * The "es" qualifier makes Robolectric load the Spanish resources for every screen in this
	 * test.
	 */
	@Test
	@Config(qualifiers = "es")
	public void splashAndInfoPagesAreInSpanish() {
		assertTrue(page(start(Activity_Launch.class, null)).contains("Tu salida, medida."));
		Activity dashboard = start(Activity_Dashboard.class, null);
		dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_faqs));
		assertTrue(page(start(Activity_License.class, shadowOf(dashboard).getNextStartedActivity())).contains("¿Dónde consigo mi clave?"));
	}

	@Test
	public void dashboardEntriesAndMenuOpenTheirScreens() {
		Activity_Dashboard dashboard = start(Activity_Dashboard.class, null);
		// No settings yet: the toast asks for them, and no check is started.
		assertTrue(ShadowToast.showedToast(string(R.string.str010)));
		assertFalse(dashboard.pref_saved);
		// click returns the Intent that the tapped row started, read by its component class name;
		// row 4 opens the settings.
		assertEquals(Activity_BikeCadenceSampler.class.getName(), click(dashboard, 0).getComponent().getClassName());
		assertEquals(Activity_BikeSpeedDistanceSampler.class.getName(), click(dashboard, 1).getComponent().getClassName());
		Intent settings = click(dashboard, 4);
		// The settings screen built from that intent holds exactly three preferences.
		assertEquals(3, start(Activity_Settings.class, settings).getPreferenceScreen().getPreferenceCount());

		RoboMenu menu = new RoboMenu(dashboard);
		dashboard.onCreateOptionsMenu(menu);
		assertEquals(5, menu.size());
		String[] files = {"presentation", "faqs", "support", "license", "about"};
		// Index 2 is empty because the support entry opens its own activity and has no info page.
		String[] titles = {"Presentation", "FAQs", "", "Licence", "About"};
		for (int i = 0; i < 5; i++) {
			dashboard.onOptionsItemSelected(menu.getItem(i));
			Intent intent = shadowOf(dashboard).getNextStartedActivity();
			if (i == 2) {
				assertEquals(Activity_Support.class.getName(), intent.getComponent().getClassName());
				continue;
			}
			assertEquals(files[i], intent.getStringExtra("file"));
			// Each info page is shown by Activity_License from the "file" extra, and its HTML
			// carries the title as an h2 heading.
			assertTrue(page(start(Activity_License.class, intent)).contains("<h2>" + titles[i] + "</h2>"));
		}
	}

	@Test
	public void supportItemsBuildTheirIntents() {
		// Registers activities that accept ACTION_SENDTO with mailto and ACTION_VIEW with http, so
		// those implicit intents have a component to resolve to.
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		handler(packages, "mail", Intent.ACTION_SENDTO, "mailto");
		handler(packages, "browser", Intent.ACTION_VIEW, "http");
		Activity support = start(Activity_Support.class, null);

		Intent mail = click(support, 0);
		assertEquals("mailto:", mail.getDataString());
		// The subject starts with the app name and "Android 1.0", followed by ": ".
		assertEquals("telneDor App (Android 1.0): ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String[] pages = {"http://www.cyclingclub.example/blog/app", "http://www.cyclingclub.example", "http://www.cyclingclub.example/blog"};
		for (int i = 0; i < 3; i++) {
			Intent web = click(support, i + 1);
			assertEquals(Intent.ACTION_VIEW, web.getAction());
			assertEquals(pages[i], web.getDataString());
		}
		// Row 4 starts no activity, so click gives null.
		assertNull(click(support, 4));
	}

	/**
	 * Adds the component name/name.Main with a filter for the action, the scheme and
	 * CATEGORY_DEFAULT; implicit activity intents only match filters that carry that category.
	 */
	static void handler(ShadowPackageManager packages, String name, String action, String scheme) {
		ComponentName component = new ComponentName(name, name + ".Main");
		packages.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		packages.addIntentFilterForActivity(component, filter);
	}
}
