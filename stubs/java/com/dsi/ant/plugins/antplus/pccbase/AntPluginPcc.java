/*
 * Stand-in for the ANT+ plugin library (no registry serves it): the base of a connection to one
 * sensor. It turns the sensor's successive raw pages into revolutions a second; SensorStandIn
 * plays the sensor and the plugin service.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.app.Activity;
import android.content.Intent;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.math.BigDecimal;
import java.math.MathContext;

public abstract class AntPluginPcc {

	/** Package of the ANT+ plugin service, which also holds the plugin manager. */
	public static final String PLUGIN_PACKAGE = "com.dsi.ant.plugins.antplus";

	public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
		void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
	}

	public interface IDeviceStateChangeReceiver {
		void onDeviceStateChange(DeviceState newDeviceState);
	}

	/** True for a connection that reads crank pages, false for wheel pages. */
	final boolean mCrank;
	int mDeviceNumber;
	String mDeviceName;
	protected boolean mCombined;
	IDeviceStateChangeReceiver mStateReceiver;
	private BigDecimal mLastSeconds, mLastRevolutions;

	protected AntPluginPcc(boolean ar_crank) {
		mCrank = ar_crank;
	}

	/**
	 * Starts the plugin manager of the installed plugin service; false when the PackageManager
	 * knows no launch intent for it.
	 */
	public static boolean startPluginManagerActivity(Activity ar_activity) {
		Intent la_intent = ar_activity.getPackageManager().getLaunchIntentForPackage(PLUGIN_PACKAGE);
		if (la_intent == null) return false;
		ar_activity.startActivity(la_intent);
		return true;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public int getAntDeviceNumber() {
		return mDeviceNumber;
	}

	/** A search for any sensor (ar_deviceNumber < 0) or for the sensor with that number. */
	protected static <T extends AntPluginPcc> PccReleaseHandle<T> request(T ar_pcc, int ar_deviceNumber,
			IPluginAccessResultReceiver<T> ar_resultReceiver, IDeviceStateChangeReceiver ar_stateReceiver) {
		ar_pcc.mStateReceiver = ar_stateReceiver;
		return SensorStandIn.request(ar_pcc, ar_deviceNumber, ar_resultReceiver);
	}

	/**
	 * A raw page: cumulative revolutions at a time in seconds. From the second page on, the
	 * revolutions a second since the previous page go to the subscriber.
	 */
	void page(double ar_seconds, double ar_revolutions) {
		BigDecimal la_seconds = BigDecimal.valueOf(ar_seconds);
		BigDecimal la_revolutions = BigDecimal.valueOf(ar_revolutions);
		if (mLastSeconds != null && la_seconds.compareTo(mLastSeconds) > 0) {
			onRevolutionsPerSecond(Math.round(ar_seconds * 1000),
					la_revolutions.subtract(mLastRevolutions).divide(la_seconds.subtract(mLastSeconds), MathContext.DECIMAL64));
		}
		mLastSeconds = la_seconds;
		mLastRevolutions = la_revolutions;
	}

	protected abstract void onRevolutionsPerSecond(long ar_timestamp, BigDecimal ar_revolutionsPerSecond);
}
