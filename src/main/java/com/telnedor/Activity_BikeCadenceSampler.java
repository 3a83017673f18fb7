/*
 * Requests ANT+ cadence access when the screen is created and again on each reset. It reports
 * every cadence the plugin computes through the inherited ponCad, which shows it and sends it to
 * Service_SendData. mResultReceiver handles the outcome of the request: on success it subscribes
 * mCadenceReceiver, and on failure it shows a toast or a store dialog. mDeviceStateChangeReceiver
 * keeps the status line current and zeroes the cadence when the device goes DEAD. resetPcc always
 * closes the previous handle before asking again, so at most one request is held.
 */
package com.telnedor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumSet;

/**
 * Screen that reads an ANT+ cadence sensor, shows its cadence and passes it on to
 * Service_SendData.
 */
public class Activity_BikeCadenceSampler extends Activity_CadenceBase {

	// VARIABLES DE LA CONEXIÓN ///////////////////////////////////////////

	AntPlusBikeCadencePcc bcPcc = null;
	/**
	 * Handle returned by requestAccess; onDestroy closes it, and resetPcc closes it before
	 * replacing it.
	 */
	PccReleaseHandle<AntPlusBikeCadencePcc> bcReleaseHandle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must come before resetPcc, because the base onCreate sets the layout and tv_status,
		// which resetPcc writes to at once.
		super.onCreate(savedInstanceState);

		// RESET DEL SENSOR ----------------------------------------------------------------------
		resetPcc();
	}

	@Override
	protected void onDestroy() {
		// The handle is non-null here because onCreate always sets it through resetPcc.
		bcReleaseHandle.close();
		super.onDestroy();
	}

	/**
	 * Shows str026 and a zero cadence, then issues a new request. Its result arrives later in
	 * mResultReceiver, and state changes arrive in mDeviceStateChangeReceiver.
	 */
	private void resetPcc() {

		if(bcReleaseHandle != null) bcReleaseHandle.close();

		tv_status.setText(this.getText(R.string.str026));
		ponCadCer();
		// The activity is passed both as the activity and as the context of the request.
		bcReleaseHandle = AntPlusBikeCadencePcc.requestAccess(this, this,
				mResultReceiver, mDeviceStateChangeReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_bike_cadence, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_reset:
				resetPcc();
				// Set after resetPcc, so it replaces the str026 that resetPcc wrote while the
				// cadence stays "0".
				tv_status.setText(this.getText(R.string.str027));
				return true;
			case R.id.menu_finish:
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * SUCCESS and USER_CANCELLED return early, so they skip the shared str018 status at the end of
	 * the switch.
	 */
	AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> mResultReceiver =
			new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {
		@Override
		public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode,
				DeviceState initialDeviceState) {
			// Every failure sets the status to str018 and the cadence to 0, as on the speed screen.
			switch(resultCode) {
				case SUCCESS:
					// Kept so that the state receiver can read the device name.
					bcPcc = result;
					tv_status.setText(result.getDeviceName() + ": " + initialDeviceState);
					bcPcc.subscribeCalculatedCadenceEvent(mCadenceReceiver);
					return;
				case CHANNEL_NOT_AVAILABLE:
					aviso(R.string.str017);
					break;
				case ADAPTER_NOT_DETECTED:
					// Retry is true: cancelling this dialog calls resetPcc, which searches again.
					dlgTie(R.string.str040, R.string.str041, "com.dsi.ant.usbservice", true);
					break;
				case BAD_PARAMS:
					aviso(R.string.str020);
					break;
				case OTHER_FAILURE:
					aviso(R.string.str021);
					break;
				case DEPENDENCY_NOT_INSTALLED:
					// Retry is false here; the package to install comes from the plugin itself.
					dlgTie(R.string.str013, R.string.str022, AntPlusBikeCadencePcc.getMissingDependencyPackageName(), false);
					break;
				// A cancelled request shows no toast, only str023.
				case USER_CANCELLED:
					tv_status.setText(getText(R.string.str023));
					ponCadCer();
					return;
				case UNRECOGNIZED:
					aviso(R.string.str024);
					break;
				default:
					aviso(R.string.str025);
					break;
			}
			tv_status.setText(getText(R.string.str018));
			ponCadCer();
		}
	};

	/**
	 * Posts to the UI thread because ponCad writes to a TextView. For example, 85.2 shows as "86"
	 * with CEILING, and intValue sends 85.
	 */
	AntPlusBikeCadencePcc.ICalculatedCadenceReceiver mCadenceReceiver =
			new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver() {
		@Override
		public void onNewCalculatedCadence(final long estTimestamp, final EnumSet<EventFlag> eventFlags,
				final BigDecimal calculatedCadence) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// La pantalla redondea hacia arriba; el servicio recibe el valor truncado
					ponCad(String.valueOf(calculatedCadence.setScale(0, RoundingMode.CEILING)), calculatedCadence.intValue());
				}
			});
		}
	};

	/**
	 * Only DEAD drops bcPcc and zeroes the cadence; any other state just updates the status line.
	 */
	AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiver =
			new AntPluginPcc.IDeviceStateChangeReceiver() {
		@Override
		public void onDeviceStateChange(final DeviceState newDeviceState) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Text has the form "Crank: TRACKING".
					tv_status.setText(bcPcc.getDeviceName() + ": " + newDeviceState.toString());
					if (newDeviceState == DeviceState.DEAD) {
						bcPcc = null;
						ponCadCer();
					}
				}
			});
		}
	};

	// MENSAJE DE ERROR -------------------------------------------------------------------------
	private void aviso(int ar_texto) {
		Toast.makeText(this, getText(ar_texto), Toast.LENGTH_LONG).show();
	}

	// DIÁLOGO QUE LLEVA A LA TIENDA; CANCELAR PUEDE VOLVER A BUSCAR -------------------------------
	private void dlgTie(int ar_titulo, int ar_mensaje, final String ar_paquete, final boolean ar_reintentar) {
		// The dialog is cancelable. The positive button opens the store page of ar_paquete; the
		// negative one dismisses it and, when ar_reintentar is true, restarts the search.
		AlertDialog.Builder adlgBldr = new AlertDialog.Builder(this);
		adlgBldr.setTitle(getText(ar_titulo));
		adlgBldr.setMessage(getText(ar_mensaje));
		adlgBldr.setCancelable(true);
		adlgBldr.setPositiveButton(getText(R.string.str015), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent startStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ar_paquete));
				startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startStore);
			}
		});
		adlgBldr.setNegativeButton(getText(R.string.str016), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (ar_reintentar) resetPcc();
			}
		});
		adlgBldr.create().show();
	}
}
