package com.telnedor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the two cadence screens (ANT+ and Bluetooth LE): layout activity_bike_cadence with its
 * status and cadence views, and Service_SendData bound and started while the screen lives.
 */
public abstract class Activity_CadenceBase extends Activity {

	Service_SendData mService;
	boolean mBound = false;

	// VARIABLES PARA CONTROL DE PANTALLA
	TextView tv_status;
	public TextView tv_calculatedCadence;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bike_cadence);

		// INICIALIZAR CONTROLES ---------------------------------------------------------
		tv_status = (TextView)findViewById(R.id.textView_Status);
		tv_calculatedCadence = (TextView)findViewById(R.id.textView_CalculatedCadence);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// BINDEAR Y ARRANCAR SERVICIO
		Intent inte = new Intent(this, Service_SendData.class);
		mBound = bindService(inte, mConnection, Context.BIND_AUTO_CREATE);
		startService(inte);
	}

	@Override
	protected void onDestroy() {
		// PARAR SERVICIO
		if (mBound){
			Intent i = new Intent(this, Service_SendData.class);
			unbindService(mConnection);
			mBound = false;
			stopService(i);
		}

		super.onDestroy();
	}

	// ACCIÓN DEL BOTÓN DE AUTODESTRUCCIÓN ----------------------------------------------------------
	public void selfDestruct(View v) {
		finish();
	}

	// INTERFAZ DE COMUNICACIÓN CON EL SERVICIO
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Service_SendData.LocalBinder binder = (Service_SendData.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The binding made in onStart stays until onDestroy unbinds it.
		}
	};

	/**
	 * Shows a cadence and sends it to the service, which may not be bound yet.
	 */
	void ponCad(String ar_texto, int ar_cadencia) {
		tv_calculatedCadence.setText(ar_texto);
		try {mService.guaCad(ar_cadencia);} catch (Exception e) {;}
	}

	/**
	 * Resets the cadence display to zero and sends 0 to the service.
	 */
	void ponCadCer() {
		ponCad("0", 0);
	}
}
