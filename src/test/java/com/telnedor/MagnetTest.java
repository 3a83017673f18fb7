/*
 * Tests Activity_BikeSpeedMagnet by feeding it blocks of 512 built magnetometer events, and checks
 * the FFT class on a known cosine. Speeds use a 2070 mm wheel, and the service is created before
 * the screen so that its binding resolves.
 */
package com.telnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;

/** The magnetometer speed screen and the FFT that it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MagnetTest extends Host {

	/** One block of 512 samples, the given time apart, in which the magnet passes the given times. */
	static void block(Activity_BikeSpeedMagnet screen, Sensor magnet, int passes, long millis) {
		for (int i = 0; i < 512; i++) {
			// A field of 60 ± 20 with passes full cycles per block, so the spectral peak falls at
			// bin passes.
			float field = (float) (60 + 20 * Math.sin(2 * Math.PI * passes * i / 512));
			// Timestamps are in nanoseconds, so the spacing in milliseconds sets the sample rate.
			screen.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnet)
					.setValues(new float[] {field, 0, 0}).setTimestamp(i * millis * 1_000_000L).build());
		}
	}

	@Test
	public void magnetPassesInABlockShowTheirSpeedAtTheMeasuredRate() {
		Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(magnet);
		settings("pref_wheel", "2070");
		service();
		Activity_BikeSpeedMagnet screen = start(Activity_BikeSpeedMagnet.class, null);
		// 100 samples a second: bin 10 is 100/512 × 10 revolutions a second.
		block(screen, magnet, 10, 10);
		// 1.953 rev/s × 2.070 m = 4.04 m/s, about 14.56 km/h, which shows as 14.6.
		assertEquals("14.6", text(screen, R.id.textView_CalculatedSpeed));
		assertTrue(Activity_BikeSpeedMagnet.la_ultMagRec.isEmpty());
		// 50 samples a second, and a block whose mirrored bin 507 comes out a little higher than bin 5.
		block(screen, magnet, 5, 20);
		// 50/512 × 5 = 0.488 rev/s × 2.070 m = 1.01 m/s, about 3.64 km/h, which shows as 3.6.
		assertEquals("3.6", text(screen, R.id.textView_CalculatedSpeed));
	}

	@Test
	public void screenUnbindsTheServiceAfterItDisconnected() {
		service();
		ActivityController<Activity_BikeSpeedMagnet> screen = Robolectric.buildActivity(Activity_BikeSpeedMagnet.class).setup();
		idle();
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// Reports a disconnect first; the connection list must still be empty after destroy.
		application.getBoundServiceConnections().get(0).onServiceDisconnected(null);
		screen.pause().stop().destroy();
		assertTrue(application.getBoundServiceConnections().isEmpty());
	}

	@Test
	public void screenOpensWithoutAMagnetometer() {
		service();
		// With no magnetometer registered, the screen still opens and shows 0.0.
		assertEquals("0.0", text(start(Activity_BikeSpeedMagnet.class, null), R.id.textView_CalculatedSpeed));
	}

	@Test
	public void fftOfACosineHasItsPeaksAtItsFrequency() {
		double[] x = new double[16], y = new double[16];
		// A cosine of three cycles over 16 points, plus a constant 1.
		for (int i = 0; i < 16; i++) x[i] = Math.cos(2 * Math.PI * 3 * i / 16) + 1;
		new FFT(16).fft(x, y);
		for (int k = 0; k < 16; k++) {
			// The constant gives 16 in bin 0, and the cosine gives n/2 = 8 in bins 3 and 13. A
			// real, even input leaves every imaginary part at 0.
			assertEquals(k == 0 ? 16 : k == 3 || k == 13 ? 8 : 0, x[k], 1e-9);
			assertEquals(0, y[k], 1e-9);
		}
	}
}
