/*
 * Tests the Bluetooth LE cadence screen under Robolectric: the dashboard entry checks, the path
 * from scan to connection, service discovery and notifications, and the cadence math, including
 * the uint16 rollover. The tests call the screen's scan and GATT callbacks directly, then idle the
 * main looper so that the work posted with runOnUiThread has run before the asserts.
 */
package com.telnedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth LE cadence screen. */
@RunWith(RobolectricTestRunner.class)
public class BleTest extends Host {

	static BluetoothAdapter adapter() {
		return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/**
	 * Sets Bluetooth LE support and the adapter state, clicks dashboard entry 2 and returns the
	 * intent it started, or null if it started none.
	 */
	static Intent entry(Host host, boolean le, boolean on) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, le);
		shadowOf(adapter()).setEnabled(on);
		return click(host.start(Activity_Dashboard.class, null), 2);
	}

	/** A CSC Measurement with these flags and bytes after them. */
	static BluetoothGattCharacteristic measurement(int... bytes) {
		// Each int is cast to a byte, so 0xFF is stored as -1 and read back by the screen as the
		// uint8 value 255.
		BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(Activity_Ble_BikeCadence.CSC_MEASUREMENT,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
		measurement.setValue(value);
		return measurement;
	}

	@Test
	public void entryChecksBluetoothLeSupportAndThatBluetoothIsOn() {
		// Without LE support nothing starts and a str044 toast appears. With LE support but the
		// adapter off, the request to enable Bluetooth starts and a str053 toast appears.
		assertNull(entry(this, false, true));
		assertEquals(string(R.string.str044), ShadowToast.getTextOfLatestToast());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, entry(this, true, false).getAction());
		assertEquals(string(R.string.str053), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenScansConnectsEnablesNotificationsAndShowsTheCadence() {
		Intent intent = entry(this, true, true);
		Service_SendData service = service();
		Activity_Ble_BikeCadence screen = start(Activity_Ble_BikeCadence.class, intent);
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter()).getSingleLeScanCallback();
		assertEquals(string(R.string.str026), text(screen, R.id.textView_Status));

		// The first device found is connected, and the scan stops.
		scan.onLeScan(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"), -60, new byte[0]);
		idle();
		BluetoothGatt gatt = screen.mGatt;
		BluetoothGattService csc = new BluetoothGattService(Activity_Ble_BikeCadence.CSC_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic measurement = measurement();
		measurement.addDescriptor(new BluetoothGattDescriptor(Activity_Ble_BikeCadence.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		csc.addCharacteristic(measurement);
		// Lets discovery find the CSC service and lets enabling notifications succeed, so that
		// onServicesDiscovered reaches the descriptor write checked below.
		shadowOf(gatt).addDiscoverableService(csc);
		shadowOf(gatt).allowCharacteristicNotification(measurement);
		screen.mGattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		assertEquals(string(R.string.str047), text(screen, R.id.textView_Status));
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				measurement.getDescriptor(Activity_Ble_BikeCadence.CLIENT_CONFIG).getValue());

		// Flag 0x02 marks crank data only. The first page, 100 revolutions at time 0, only seeds
		// the previous values.
		screen.mGattCallback.onCharacteristicChanged(gatt, measurement(0x02, 100, 0, 0, 0));
		// Time bytes 0 and 4 are little-endian 1024 ticks, one second. Two revolutions give 60 ×
		// 1024 × 2 / 1024 = 120 rpm.
		screen.mGattCallback.onCharacteristicChanged(gatt, measurement(0x02, 102, 0, 0, 4));
		idle();
		assertEquals("120", text(screen, R.id.textView_CalculatedCadence));
		assertEquals(120, service.cadencia);

		screen.mGattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertEquals(string(R.string.str048), text(screen, R.id.textView_Status));
		// Reset closes the old GATT and scans again with the same callback.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reset));
		assertTrue(shadowOf(gatt).isClosed());
		assertEquals(scan, shadowOf(adapter()).getSingleLeScanCallback());

		scan.onLeScan(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), -60, new byte[0]);
		idle();
		BluetoothGatt second = screen.mGatt;
		// Destroying the screen closes the GATT of the second device in onDestroy.
		activities.get(1).pause().stop().destroy();
		activities.remove(1);
		assertTrue(shadowOf(second).isClosed());
	}

	@Test
	public void crankDataIsReadAfterWheelDataAndAcrossTheRollover() {
		Service_SendData service = service();
		Activity_Ble_BikeCadence screen = start(Activity_Ble_BikeCadence.class, null);
		// Flag 0x03 puts the six wheel bytes first, so the crank data starts at offset 7:
		// revolutions 0xFFFF at time 0xFC00.
		screen.leeCad(measurement(0x03, 1, 2, 3, 4, 5, 6, 0xFF, 0xFF, 0x00, 0xFC));
		// Revolutions (1 − 65535) & 0xFFFF = 2 and ticks (0 − 64512) & 0xFFFF = 1024, which again
		// gives 120 rpm across the rollover.
		screen.leeCad(measurement(0x03, 9, 9, 9, 9, 9, 9, 0x01, 0x00, 0x00, 0x00));
		idle();
		assertEquals(120, service.cadencia);
	}
}
