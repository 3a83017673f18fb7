/*
 * Stand-in for the ANT+ sensor and the plugin service behind it (there is no ANT radio here); it
 * is not part of the plugin library. A run or a test drives it with the public static methods;
 * results, pages and states reach the receivers through the main looper, never during
 * requestAccess itself.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SensorStandIn {

	static final class Request {
		final AntPluginPcc pcc;
		final int deviceNumber;
		final AntPluginPcc.IPluginAccessResultReceiver<AntPluginPcc> receiver;
		boolean closed;

		@SuppressWarnings("unchecked")
		Request(AntPluginPcc ar_pcc, int ar_deviceNumber, AntPluginPcc.IPluginAccessResultReceiver<?> ar_receiver) {
			pcc = ar_pcc;
			deviceNumber = ar_deviceNumber;
			receiver = (AntPluginPcc.IPluginAccessResultReceiver<AntPluginPcc>) ar_receiver;
		}
	}

	private static final List<Request> sPending = new ArrayList<Request>();
	private static final List<Request> sOpen = new ArrayList<Request>();
	/** Sensors found so far: device number to {name, combined}. */
	private static final Map<Integer, Object[]> sFound = new HashMap<Integer, Object[]>();

	private SensorStandIn() {
	}

	/** A sensor is found: every pending search, or request for its number, gets SUCCESS. */
	public static void found(int ar_deviceNumber, String ar_name, boolean ar_speedAndCadence) {
		sFound.put(ar_deviceNumber, new Object[] {ar_name, ar_speedAndCadence});
		for (Request la_request : new ArrayList<Request>(sPending)) {
			if (la_request.deviceNumber < 0 || la_request.deviceNumber == ar_deviceNumber) {
				answer(la_request, ar_deviceNumber);
			}
		}
	}

	/** Every pending request ends with this result. */
	public static void fail(final RequestAccessResult ar_result) {
		for (final Request la_request : sPending) {
			post(new Runnable() {
				public void run() {
					if (!la_request.closed) la_request.receiver.onResultReceived(null, ar_result, DeviceState.DEAD);
				}
			});
		}
		sPending.clear();
	}

	/** A wheel page: cumulative wheel revolutions at a time in seconds. */
	public static void wheel(int ar_deviceNumber, double ar_seconds, double ar_cumulativeRevolutions) {
		page(ar_deviceNumber, false, ar_seconds, ar_cumulativeRevolutions);
	}

	/** A crank page: cumulative crank revolutions at a time in seconds. */
	public static void crank(int ar_deviceNumber, double ar_seconds, double ar_cumulativeRevolutions) {
		page(ar_deviceNumber, true, ar_seconds, ar_cumulativeRevolutions);
	}

	public static void state(int ar_deviceNumber, final DeviceState ar_state) {
		for (final Request la_request : sOpen) {
			if (la_request.pcc.mDeviceNumber == ar_deviceNumber && la_request.pcc.mStateReceiver != null) {
				post(new Runnable() {
					public void run() {
						if (!la_request.closed) la_request.pcc.mStateReceiver.onDeviceStateChange(ar_state);
					}
				});
			}
		}
	}

	static <T extends AntPluginPcc> PccReleaseHandle<T> request(T ar_pcc, int ar_deviceNumber,
			AntPluginPcc.IPluginAccessResultReceiver<T> ar_receiver) {
		Request la_request = new Request(ar_pcc, ar_deviceNumber, ar_receiver);
		sPending.add(la_request);
		if (ar_deviceNumber >= 0 && sFound.containsKey(ar_deviceNumber)) answer(la_request, ar_deviceNumber);
		return new PccReleaseHandle<T>(la_request);
	}

	static void release(Request ar_request) {
		ar_request.closed = true;
		sPending.remove(ar_request);
		sOpen.remove(ar_request);
	}

	private static void answer(final Request ar_request, int ar_deviceNumber) {
		Object[] la_sensor = sFound.get(ar_deviceNumber);
		ar_request.pcc.mDeviceNumber = ar_deviceNumber;
		ar_request.pcc.mDeviceName = (String) la_sensor[0];
		ar_request.pcc.mCombined = (Boolean) la_sensor[1];
		sPending.remove(ar_request);
		sOpen.add(ar_request);
		post(new Runnable() {
			public void run() {
				if (!ar_request.closed) ar_request.receiver.onResultReceived(ar_request.pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
			}
		});
	}

	private static void page(int ar_deviceNumber, boolean ar_crank, final double ar_seconds, final double ar_revolutions) {
		for (final Request la_request : sOpen) {
			if (la_request.pcc.mDeviceNumber == ar_deviceNumber && la_request.pcc.mCrank == ar_crank) {
				post(new Runnable() {
					public void run() {
						if (!la_request.closed) la_request.pcc.page(ar_seconds, ar_revolutions);
					}
				});
			}
		}
	}

	private static void post(Runnable ar_runnable) {
		new Handler(Looper.getMainLooper()).post(ar_runnable);
	}
}
