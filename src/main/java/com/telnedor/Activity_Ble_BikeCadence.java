package com.telnedor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.UUID;

/**
 * Screen that reads the cadence of a Bluetooth LE cycling speed and cadence sensor (CSC service),
 * shows it and passes it on to Service_SendData.
 */
public class Activity_Ble_BikeCadence extends Activity_CadenceBase {

	// UUIDS DEL SERVICIO DE VELOCIDAD Y CADENCIA (CSC) ////////////////////
	static final UUID CSC_SERVICE = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
	static final UUID CSC_MEASUREMENT = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
	static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	BluetoothAdapter mBluetoothAdapter;
	BluetoothGatt mGatt;

	/**
	 * Last crank page: cumulative revolutions and event time in 1/1024 s, both uint16; -1 means no
	 * page yet.
	 */
	int mUltRev = -1, mUltTie = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The dashboard opens this screen only with Bluetooth LE supported and switched on.
		mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		busSen();
	}

	@Override
	protected void onDestroy() {
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		if (mGatt != null) mGatt.close();
		super.onDestroy();
	}

	// BUSCAR SENSOR: CIERRA LA CONEXIÓN ANTERIOR Y VUELVE A ESCANEAR -------------------------------
	private void busSen() {
		if (mGatt != null) mGatt.close();
		mGatt = null;
		mUltRev = -1;

		tv_status.setText(getText(R.string.str026));
		ponCadCer();
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		mBluetoothAdapter.startLeScan(new UUID[] {CSC_SERVICE}, mLeScanCallback);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_ble_bike_cadence, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_reset:
				busSen();
				return true;
			case R.id.menu_finish:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// EL PRIMER SENSOR ENCONTRADO SE CONECTA
	BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mGatt != null) return;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mGatt = device.connectGatt(Activity_Ble_BikeCadence.this, false, mGattCallback);
				}
			});
		}
	};

	BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						tv_status.setText(getText(R.string.str047));
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						tv_status.setText(getText(R.string.str048));
						ponCadCer();
					}
				}
			});
		}

		// ACTIVAR NOTIFICACIONES DE LA MEDIDA CSC
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService la_servicio = gatt.getService(CSC_SERVICE);
			if (status != BluetoothGatt.GATT_SUCCESS || la_servicio == null) return;
			BluetoothGattCharacteristic la_medida = la_servicio.getCharacteristic(CSC_MEASUREMENT);
			if (la_medida == null) return;
			gatt.setCharacteristicNotification(la_medida, true);
			BluetoothGattDescriptor la_descriptor = la_medida.getDescriptor(CLIENT_CONFIG);
			la_descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(la_descriptor);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (CSC_MEASUREMENT.equals(characteristic.getUuid())) leeCad(characteristic);
		}
	};

	/**
	 * Reads the crank data of a CSC Measurement (flag bit 1), which follows the wheel data (6
	 * bytes) when flag bit 0 is set. The cadence comes from the revolutions and 1/1024 s ticks
	 * since the previous page, both counted modulo 2^16.
	 */
	void leeCad(BluetoothGattCharacteristic ar_medida) {
		int la_flags = ar_medida.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		if ((la_flags & 0x02) == 0) return;
		int la_pos = 1 + ((la_flags & 0x01) != 0 ? 6 : 0);
		int la_rev = ar_medida.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, la_pos);
		int la_tie = ar_medida.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, la_pos + 2);
		if (mUltRev >= 0) {
			int la_difRev = (la_rev - mUltRev) & 0xFFFF;
			int la_difTie = (la_tie - mUltTie) & 0xFFFF;
			if (la_difTie > 0) {
				final int la_cadencia = 60 * 1024 * la_difRev / la_difTie;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ponCad(String.valueOf(la_cadencia), la_cadencia);
					}
				});
			}
		}
		mUltRev = la_rev;
		mUltTie = la_tie;
	}
}
