/*
 * Shows live speed and cadence from an ANT+ bike speed/distance sensor and passes the values to
 * the bound Service_SendData. onCreate finds the views, calls resetPcc to request sensor access
 * and reads the wheel size preference. On success, mResultReceiver calls subscribeToEvents. That
 * method subscribes to calculated speed and, for a combined sensor, requests a cadence PCC for the
 * same device. Speed readings are buffered in static lists and averaged over about two seconds
 * before display and guaVel, while cadence goes to guaCad. The service is bound and started in
 * onStart and unbound and stopped in onDestroy; mService stays null until onServiceConnected runs.
 */
package com.telnedor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;

public class Activity_BikeSpeedDistanceSampler extends Activity {
    
    
    // VARIABLES DE LA CONEXIÓN ///////////////////////////////////////////
    
	Service_SendData mService;
	
	// The Speed and Distance PCC used to access the speed and distance sensor
    AntPlusBikeSpeedDistancePcc bsdPcc = null;
    /**
     * Handle returned by requestAccess. resetPcc and onDestroy close it to release the speed PCC,
     * so that only one access request is held at a time.
     */
    PccReleaseHandle<AntPlusBikeSpeedDistancePcc> bsdReleaseHandle = null;
    
    // The Cadence PCC used to access the cadence of a combined speed and cadence sensor
    AntPlusBikeCadencePcc bcPcc = null;
    /**
     * Only assigned when the speed sensor reports itself as a combined speed and cadence sensor;
     * otherwise it stays null, which is why every close of it is guarded.
     */
    PccReleaseHandle<AntPlusBikeCadencePcc> bcReleaseHandle = null;
    
    // VARIABLES PARA CONTROL DE PANTALLA
    TextView tv_status;
    /**
     * These views must be assigned in onCreate before resetPcc runs, because resetPcc and
     * ponMarCer write to them.
     */
    public TextView tv_calculatedSpeed;
    public TextView tv_calculatedSpeedMph;
    public TextView tv_calculatedCadence;
    
    // VARIABLES PARA PREFERNCIAS
    int pref_wheel = 2070;
    
    // VARIABLES PARA CONTROL DE CICLO ÚLTIMOS VALORES DE VELOCIDAD
    static ArrayList<Float> la_ultVelRec = new ArrayList<Float>();
    /**
     * Whole-second timestamps kept parallel to la_ultVelRec: index i in both lists describes the
     * same reading, so entries are always added and removed in pairs. Both lists are static, so
     * they outlive a single activity instance.
     */
    static ArrayList<Long> la_ultVelRecSeg = new ArrayList<Long>();
    /**
     * Second of the last display update. The speed callback refreshes the display only once this
     * value is at least two seconds old.
     */
    static long la_segUltActVel = 0;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, and those views must exist
		// before resetPcc writes to them.
		setContentView(R.layout.activity_bike_cadence);
		
		// INICIALIZAR CONTROLES ---------------------------------------------------------
		tv_status = (TextView)findViewById(R.id.textView_Status);
		// VELOCIDAD EN KILÓMETROS POR HORA
		tv_calculatedSpeed = (TextView)findViewById(R.id.textView_CalculatedSpeed);
		// CADENCIA
        tv_calculatedCadence = (TextView)findViewById(R.id.textView_CalculatedCadence);
        // VELOCIDAD EN MILLAS POR HORA
		tv_calculatedSpeedMph = (TextView)findViewById(R.id.textView_CalculatedSpeedMph);
		
		// RESET DEL SENSOR ----------------------------------------------------------------------
		resetPcc();
		
		// LEER PREFERENCIAS ---------------------------------------------------------------------
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// The preference is stored as a string and parsed here. A non-numeric value such as
			// "abc" throws and falls back to 2070. subscribeToEvents scales this value by 0.001,
			// so 2070 becomes a 2.07 m wheel circumference.
			pref_wheel = Integer.parseInt(preferences.getString("pref_wheel", "2070"));
		} catch(NumberFormatException e) {
			// NO HACER NADA, SIMPLEMENTE SE ASIGNA EL VALOR POR DEFECTO
			pref_wheel = 2070;
		}
		
		// CAMPO INFORMATIVO --------------------------------------------------------------------------
		WebView pieWebView = (WebView)findViewById(R.id.pie);
		// Wraps the localized text str030 in a minimal page with zero margins and transparent
		// backgrounds, so the WebView blends into the layout.
		String pieHtml = "<html style=\"margin:0px;padding:0px;background-color:transparent;\">" +
				"<head><meta charset=\"UTF-8\"></head>" +
				"<body style=\"margin:0px;padding:0px;background-color:transparent;\">" +
				"<p style=\"text-align:justify;color:#666666;font-size:small;background-color:transparent;margin:0px;padding:0px;width:100%;\">" +
				this.getString(R.string.str030) +
				"</p>" +
				"</body></html>";
		// A null base URL is passed, and the page is given an explicit UTF-8 charset to match the
		// meta tag.
		pieWebView.loadDataWithBaseURL(null, pieHtml, "text/html", "utf-8", null);
		// Makes the WebView itself transparent, because the page background alone would still show
		// the WebView's default background.
		pieWebView.setBackgroundColor(0x00000000);
		
		// PATROCINADOR (DETECCIÓN AUTOMÁTICA DE IDIOMA) ----------------------------------------------
		WebView bannerWebView = (WebView)findViewById(R.id.banner);
		// Only "es" and "en" have banner images, so any other language code (for example "fr")
		// falls back to "en" and the image name ends in _en.
		String la_idioma = Locale.getDefault().getLanguage();
		if (la_idioma.compareTo("es")!=0 && la_idioma.compareTo("en")!=0) {
			la_idioma = "en";
		}
		String bannerHtml = "<html style=\"background-color:transparent;\"><body style=\"background-color:transparent;\"><div style=\"margin:0px;padding:0px;width:100%;background-color:transparent;\">" +
				"<a href=\"http://www.app-blog.example/blog\"><img src=\"http://www.banner-images.example/banners/banner_app_02_" + la_idioma + ".gif\" style=\"width:100%;\"></a></div></body></html>";
		// Loads the banner page into the second WebView and, on the next line, makes that view
		// transparent like the footer.
		bannerWebView.loadData(bannerHtml, "text/html", "utf-8");
		bannerWebView.setBackgroundColor(0x00000000);
		
	}
	
	/**
	 * Releases the sensor handles first, then unbinds and stops the service only if onStart's bind
	 * succeeded, and calls super last.
	 */
	@Override
	protected void onDestroy() {
	    bsdReleaseHandle.close();
	    if(bcReleaseHandle != null) bcReleaseHandle.close();
	    
	    // PARAR SERVICIO
	    if (mBound){
	    	Intent i = new Intent(this, Service_SendData.class);
            // Unbinding alone would not end the service, because onStart also started it with
            // startService; stopService is needed as well.
            unbindService(mConnection);
            mBound = false;
            stopService(i);
        }
	    
	    super.onDestroy();
	}
	
	/**
	 * Closes any previous handles so that a reset does not leave an old PCC open. It then resets
	 * the status and cadence, zeroes the speed display and the service value, and requests access
	 * again. Results arrive later in mResultReceiver and state changes in
	 * mDeviceStateChangeReceiver.
	 */
	private void resetPcc() {
		
		if(bsdReleaseHandle != null) bsdReleaseHandle.close();
		if(bcReleaseHandle != null) bcReleaseHandle.close();
		
		tv_status.setText(this.getText(R.string.str026));
        tv_calculatedCadence.setText("0");
        
        ponMarCer();
		// The activity is passed both as the Activity and as the Context argument.
		bsdReleaseHandle = AntPlusBikeSpeedDistancePcc.requestAccess(this, this,
				mResultReceiver, mDeviceStateChangeReceiver);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu that supplies the reset and finish items handled below.
		getMenuInflater().inflate(R.menu.activity_heart_rate, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId())
        {
            // The status text set here replaces the str026 text that resetPcc has just written.
            case R.id.menu_reset:
                resetPcc();
                tv_status.setText(this.getText(R.string.str027));                          
                break;
                
            case R.id.menu_finish:
                // Finishing leads to onDestroy, which also stops the data service.
                this.finish();
                break;
                
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
	}

	/**
	 * Handles the answer to resetPcc's access request. Every outcome except SUCCESS,
	 * DEPENDENCY_NOT_INSTALLED and ADAPTER_NOT_DETECTED shows a toast; every failure sets status
	 * str018 and zeroes speed through ponMarCer.
	 */
	AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> mResultReceiver = 
    new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>()
    {
        // Handle the result, connecting to events on success or reporting failure to user.
        @Override
        public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult resultCode,
            DeviceState initialDeviceState)
        {
            switch(resultCode)
            {
                case SUCCESS:
                    // bsdPcc must be stored before subscribeToEvents, which dereferences it.
                    bsdPcc = result;
                    tv_status.setText(result.getDeviceName() + ": " + initialDeviceState);
                    subscribeToEvents();
                    break;
                case CHANNEL_NOT_AVAILABLE:
                    Toast.makeText(Activity_BikeSpeedDistanceSampler.this, Activity_BikeSpeedDistanceSampler.this.getText(R.string.str017), Toast.LENGTH_LONG).show();
                    tv_status.setText(Activity_BikeSpeedDistanceSampler.this.getText(R.string.str018));
                    ponMarCer();
                    break;
                // Offers the store page for the USB adapter service. The negative button dismisses
                // the dialog and retries via resetPcc. The return has the same effect as break,
                // because nothing follows the switch.
                case ADAPTER_NOT_DETECTED:
                	tv_status.setText(Activity_BikeSpeedDistanceSampler.this.getText(R.string.str018));
                    ponMarCer();
                    AlertDialog.Builder adlgBldrAdapter = new AlertDialog.Builder(Activity_BikeSpeedDistanceSampler.this);
                    adlgBldrAdapter.setTitle(getString(R.string.str040));
					adlgBldrAdapter.setMessage(getString(R.string.str041));
					adlgBldrAdapter.setCancelable(true);
					adlgBldrAdapter.setPositiveButton(getString(R.string.str015), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent startStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dsi.ant.usbservice"));
							startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(startStore);
						}						
					});
					adlgBldrAdapter.setNegativeButton(getString(R.string.str016), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							resetPcc();
						}
					});	    	
					final AlertDialog waitDialogAdapter = adlgBldrAdapter.create();
					waitDialogAdapter.show();
					return;
                case BAD_PARAMS:
                    //Note: Since we compose all the params ourself, we should never see this result
                    Toast.makeText(Activity_BikeSpeedDistanceSampler.this, Activity_BikeSpeedDistanceSampler.this.getText(R.string.str020), Toast.LENGTH_LONG).show();
                    tv_status.setText(Activity_BikeSpeedDistanceSampler.this.getText(R.string.str018));
                    ponMarCer();
                    break;
                case OTHER_FAILURE:
                    Toast.makeText(Activity_BikeSpeedDistanceSampler.this, Activity_BikeSpeedDistanceSampler.this.getText(R.string.str021), Toast.LENGTH_LONG).show();
                    tv_status.setText(Activity_BikeSpeedDistanceSampler.this.getText(R.string.str018));
                    ponMarCer();
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                	tv_status.setText(Activity_BikeSpeedDistanceSampler.this.getText(R.string.str018));
                    ponMarCer();
                    AlertDialog.Builder adlgBldr = new AlertDialog.Builder(Activity_BikeSpeedDistanceSampler.this);
                    adlgBldr.setTitle(Activity_BikeSpeedDistanceSampler.this.getText(R.string.str013));
					adlgBldr.setMessage(Activity_BikeSpeedDistanceSampler.this.getText(R.string.str022));
					adlgBldr.setCancelable(true);
					adlgBldr.setPositiveButton(Activity_BikeSpeedDistanceSampler.this.getText(R.string.str015), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The package name comes from the cadence PCC class's
							// getMissingDependencyPackageName, not from the speed PCC.
							Intent startStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AntPlusBikeCadencePcc.getMissingDependencyPackageName()));
							startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(startStore);
						}						
					});
					adlgBldr.setNegativeButton(Activity_BikeSpeedDistanceSampler.this.getText(R.string.str016), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});	    	
					final AlertDialog waitDialog = adlgBldr.create();
					waitDialog.show();
                    break;
                // A user cancel only updates the status line and zeroes speed; no toast is shown.
                case USER_CANCELLED:
                	tv_status.setText(Activity_BikeSpeedDistanceSampler.this.getText(R.string.str023));
                	ponMarCer();
                    break;
                case UNRECOGNIZED:
                    // An unrecognized result gets its own message, str024; any other code falls
                    // through to the default branch with str025.
                    Toast.makeText(Activity_BikeSpeedDistanceSampler.this,
                    		Activity_BikeSpeedDistanceSampler.this.getText(R.string.str024),
                        Toast.LENGTH_LONG)
                        .show();
                        tv_status.setText(Activity_BikeSpeedDistanceSampler.this.getText(R.string.str018));
                        ponMarCer();
                    break;
                default:
                    Toast.makeText(Activity_BikeSpeedDistanceSampler.this, Activity_BikeSpeedDistanceSampler.this.getText(R.string.str025), Toast.LENGTH_LONG).show();
                    tv_status.setText(Activity_BikeSpeedDistanceSampler.this.getText(R.string.str018));
                    ponMarCer();
                    break;

            }
        }  
    };
    
    //Receives state changes and shows it on the status display line 
    AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiver =
        new AntPluginPcc.IDeviceStateChangeReceiver()
        {
            // Plugin callbacks are posted to the UI thread, because TextViews may only be changed
            // there.
            @Override
            public void onDeviceStateChange(final DeviceState newDeviceState)
            {
            	Activity_BikeSpeedDistanceSampler.this.runOnUiThread(new Runnable()
                {        	
                    @Override
                    public void run()
                    {
                    	tv_status.setText(bsdPcc.getDeviceName() + ": " + newDeviceState.toString());
                    	// A DEAD device drops the PCC reference and zeroes the speed shown and
                    	// sent. A new connection requires resetPcc, for example through the reset
                    	// menu item.
                    	if(newDeviceState == DeviceState.DEAD){
                    		bsdPcc = null;
                    		ponMarCer();
                    	}
                    }
                });
            }
        };
        
    // Handle the subscription of all events.
    private void subscribeToEvents() 
    {
    	// The receiver gets the circumference in metres (pref_wheel millimetres × 0.001). Its
    	// speed is multiplied by 3.6 below to give km/h, for example 5 m/s → 18 km/h.
    	bsdPcc.subscribeCalculatedSpeedEvent(
    		new AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver
    		(new BigDecimal(0.001 * pref_wheel))    
    		{
	            @Override
	            public void onNewCalculatedSpeed(final long estTimestamp, final EnumSet<EventFlag> eventFlags,
	                final BigDecimal calculatedSpeed) 
	            {
	            	Activity_BikeSpeedDistanceSampler.this.runOnUiThread(new Runnable()
	                {	            		            		
	                    @Override
	                    public void run()
	                    {	 
	                    	// Any exception in the buffering below clears both lists completely,
	                    	// so that they restart empty and in step.
	                    	try {
		                    	// Current time truncated to whole seconds; all window arithmetic
		                    	// below works in seconds.
		                    	long la_ahora = Calendar.getInstance().getTimeInMillis() / 1000l;
	                    		// GUARDAR VALOR DE VELOCIDAD
	                    		la_ultVelRec.add(calculatedSpeed.multiply(new BigDecimal(3.6)).floatValue());
	                    		// GUARDAR SEGUNDO PARA QUE A LOS DOS SEGUNDOS SE PUEDE BORRAR
	                    		la_ultVelRecSeg.add(la_ahora);
	                    		// HACER ALGO SI HAN PASADO MÁS DE UN SEGUNDO DESDE LA ÚLTIMA VEZ
	                    		if (la_ahora > la_segUltActVel + 1l) {
	                    			// BORRAR LOS ELEMENTOS DE HACE MÁS DE DOS SEGUNDOS
	                    			while (la_ultVelRec.size() > 0 && la_ultVelRecSeg.get(0) < (la_ahora - 2l)) {
	                    				// Entries older than now-2 are dropped from the front,
	                    				// since timestamps are appended in order. With now = 102,
	                    				// readings from seconds 100, 101 and 102 are kept and
	                    				// averaged.
	                    				la_ultVelRec.remove(0);
	                    				la_ultVelRecSeg.remove(0);
	                    			}
	                    			// CALCULAR MEDIA
	                    			float la_velMed = 0f;
	                    			// Sums the kept km/h values; the next line divides by the
	                    			// count to get the mean.
	                    			for (int la_i=0; la_i < la_ultVelRec.size(); la_i++) {
	                    				la_velMed += la_ultVelRec.get(la_i);
	                    			}
	                    			// The reading just added carries the current second and is
	                    			// never removed, so the count is at least one here.
	                    			if (la_ultVelRec.size() > 0) la_velMed /= la_ultVelRec.size();
	                    			// HACER SI VELOCIDAD VÁLIDA (MENOR A 100)
	                    			if (la_velMed < 100) {
		                    			
		                    			// %.1f uses the default locale, which may print a comma.
		                    			// The replace forces a dot, so 23.46 appears as "23.5"
		                    			// even in Spanish.
		                    			tv_calculatedSpeed.setText(String.format("%.1f", la_velMed).replace(",", "."));
			                    		// VALORES DE VELOCIDAD EN MILLAS POR HORA (CALCULADO A PARTIR DE KILÓMETROS POR HORA)
			                    		tv_calculatedSpeedMph.setText(String.format("%.1f",la_velMed/1.60934).replace(",","."));
	
			                    		// Only averages below 100 km/h are displayed and sent.
			                    		// la_segUltActVel advances even when an average is
			                    		// rejected, so the next attempt waits two more seconds.
			                    		mService.guaVel(la_velMed);
	                    			}
	                    			la_segUltActVel = la_ahora;
	                    		}
	                    	} catch (Exception e) {
	                    		// LIMPIAR LA_ULTMVELREC y LA_ULTVELRECSEG SI HAY ALGÚN PROBLEMA
	                    		while (la_ultVelRec.size() > 0) la_ultVelRec.remove(0);
	                    		while (la_ultVelRecSeg.size() > 0) la_ultVelRecSeg.remove(0);
	                    	}
	                    }
	                });
	            }
	        }
    	);
    	
    	
    	// Cadence only exists on combined sensors. In both branches the cadence display and the
    	// service value start at 0.
    	if(bsdPcc.isSpeedAndCadenceCombinedSensor())
	    {
	    	// The cadence PCC is requested for the same ANT device number as the speed PCC, so
	    	// both readings come from one physical sensor.
	    	Activity_BikeSpeedDistanceSampler.this.runOnUiThread(new Runnable()
	    	{
	    	    @Override
	    	    public void run()
	    	    {
	    	    	tv_calculatedCadence.setText("0");
	                // mService may still be null if the service connection has not completed yet.
	                if (mService != null) mService.guaCad(0);
	    	    	
	    	        // request the cadence PCC of the combined sensor
	    	    	bcReleaseHandle = AntPlusBikeCadencePcc.requestAccess(
	    	    	        Activity_BikeSpeedDistanceSampler.this, 
	    	    	        bsdPcc.getAntDeviceNumber(), 
	    	    	        0,
	    	    	        true, 
	    	    	        new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>(){

	    	    	        @Override
	    	    	        public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode,
	    	    	                DeviceState initialDeviceStateCode) 
	    	    	        {
	    	    	        	switch(resultCode)
	        	                {
	        	                    case SUCCESS:
	        	                        // The PCC is kept in bcPcc, and its cadence events are
	        	                        // posted to the UI thread like the speed events.
	        	                        bcPcc = result;
	        	                        
	        	                        //subscribe to the cadence event
	        	        	            bcPcc.subscribeCalculatedCadenceEvent(
	        	        	                new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver()
	        	        	                {
	        	           	                    @Override
	        	        	                    public void onNewCalculatedCadence(final long estTimestamp,
	        	        	                        final EnumSet<EventFlag> eventFlags,
	        	        	                        final BigDecimal calculatedCadence)
	        	        	                    {
	        	        	                    	Activity_BikeSpeedDistanceSampler.this.runOnUiThread(new Runnable()
	        	        	                    	{
	        	        	                    	    @Override
	        	        	                    	    public void run()
	        	        	                    	    {	        
	        	        	                    	       	// CEILING rounds the display up, while guaCad
	        	        	                    	       	// receives intValue, which truncates: a cadence of
	        	        	                    	       	// 85.2 shows "86" but sends 85.
	        	        	                    	       	tv_calculatedCadence.setText(String.valueOf(calculatedCadence.setScale(0,RoundingMode.CEILING)));
	        	        	                    	    	if (mService != null) mService.guaCad(calculatedCadence.intValue());
	        	        	                    	    } 
	        	        	                    	});  	        	                    	
	        	        	        	            }            	                    
	        	        		            }
	        	            	        );
	        	                        break;
	        	                    // Every failed cadence request shows and sends 0 cadence.
	        	                    case CHANNEL_NOT_AVAILABLE:	                        
	        	                    case OTHER_FAILURE:
	        	                    case DEPENDENCY_NOT_INSTALLED:
	        	                    case BAD_PARAMS:
	        	                    	tv_calculatedCadence.setText("0");
	        	                    	if (mService != null) mService.guaCad(0);
	        	                        break;
	        	                    default:
	        	                    	tv_calculatedCadence.setText("0");
	        	                    	if (mService != null) mService.guaCad(0);
	        	                    	break;
	        	                }
	    	    	        }
	    	    	    },
	    	    	    // Receives state changes and resets the cadence display
	    	    	    new AntPluginPcc.IDeviceStateChangeReceiver()
	    	    	    {
	    	                @Override
	    	    	        public void onDeviceStateChange(final DeviceState newDeviceState)
	    	    	        {
	    	                	Activity_BikeSpeedDistanceSampler.this.runOnUiThread(new Runnable()
	    	                    {	                    	 
	                        		@Override
	                        		public void run() 
	                        		{
	                        			// Any state other than TRACKING shows 0. The service gets
	                        			// 0 on every state change, and the next cadence event
	                        			// sends the real value again.
	                        			if (newDeviceState != DeviceState.TRACKING) {
	                        				tv_calculatedCadence.setText("0");
	                        			}
	                        			if (mService != null) mService.guaCad(0);
	                        			// A DEAD cadence device drops the PCC reference; the speed
	                        			// PCC is not affected.
	                        			if (newDeviceState == DeviceState.DEAD) {
	                        				bcPcc = null;
	                        			}
	                        		}
	    	                	}); 
	    	                }
	            	    }    	    	   
	        	    );
	    	    } 
	    	});
	    }
    	else
    	{
	    	// A speed-only sensor has no cadence, so the display and the service stay at 0.
	    	Activity_BikeSpeedDistanceSampler.this.runOnUiThread(new Runnable()
	    	{
    			@Override
	    	    public void run()
	    	    {
	    	    	tv_calculatedCadence.setText("0");
	    	    	if (mService != null) mService.guaCad(0);
	    	    }
	    	});
    	}
    }
    
    /**
     * Binds and starts the service. BIND_AUTO_CREATE creates it if needed, and startService keeps
     * it alive independently of the binding until onDestroy stops it.
     */
    @Override
	protected void onStart() {
		super.onStart();
		
		// BINDEAR Y ARRANCAR SERVICIO
		Intent inte = new Intent(this, Service_SendData.class);
		// mBound first records whether the bind request was accepted; onServiceConnected later
		// sets it to true again.
		mBound = bindService(inte, mConnection, Context.BIND_AUTO_CREATE);
		startService(inte);		
	}
	
	/**
	 * Nothing is released on stop; the binding and the sensor handles are kept until onDestroy.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
    
    // ACCIÓN DEL BOTÓN DE AUTODESTRUCCIÓN ----------------------------------------------------------
    public void selfDestruct(View v) {
    	// EL SERVICIO DE ENVÍO DE VALORES SE PARA AL DESTRUIR LA ACTIVIDAD
    	finish();
    }
    
    // INTERFAZ DE COMUNICACIÓN CON EL SERVICIO
	private ServiceConnection mConnection = new ServiceConnection() {

        // The cast to LocalBinder gives direct access to the service object; from now on, calls
        // such as guaVel and guaCad reach the service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // CONECTADO CON EL SERVICIO QUE ESTÁ CORRIENDO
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
     * Tells onDestroy whether an unbind and stop are needed; it is cleared there after unbinding.
     */
    boolean mBound = false;
    
    /**
     * Resets both speed displays to "0.0" and reports 0 km/h to the service. The catch swallows
     * the failure that occurs when mService is not yet connected.
     */
    void ponMarCer() {
    	tv_calculatedSpeed.setText("0.0");
    	tv_calculatedSpeedMph.setText("0.0");
    	try {mService.guaVel(0f);} catch (Exception e) {;}
    }
}
