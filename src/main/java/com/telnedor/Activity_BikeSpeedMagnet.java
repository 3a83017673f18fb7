/*
 * Reads the magnetometer at the fastest rate, turns each reading into a field magnitude, and
 * collects magnitudes with millisecond timestamps in static lists that every instance of the
 * activity shares. When 512 samples have been collected, it runs an FFT, takes the strongest
 * non-constant frequency, and converts it into a speed using the wheel setting. onCreate loads
 * that setting, fills two WebViews and registers the sensor listener. onResume and onPause
 * register and unregister the listener. onStart binds and starts Service_SendData, which ponMarCer
 * uses to report a zero speed, and onDestroy unbinds and stops it.
 */
package com.telnedor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.FloatMath;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Activity_BikeSpeedMagnet extends Activity implements SensorEventListener {
	TextView tv_status;
    /**
     * In onSensorChanged, the cadence view shows the milliseconds between the last two samples,
     * and the mph view shows how many samples are in the buffer.
     */
    public TextView tv_calculatedCadence, tv_calculatedSpeed, tv_calculatedSpeedMph;
    /**
     * Paired with la_ultMagRecMs by index: entry i here is the magnitude taken at entry i's time
     * there, so both lists must grow, shrink and clear together.
     */
    static ArrayList<Float> la_ultMagRec = new ArrayList<Float>();
    static ArrayList<Long> la_ultMagRecMs = new ArrayList<Long>();
    static ArrayList<Float> la_ultVelPicRec = new ArrayList<Float>();
    static ArrayList<Long> la_ultVelPicRecSeg = new ArrayList<Long>();
    static long la_segUltActVel = 0;
    /**
     * Divided by 1000 in the speed formula. 2070 is the default and also the fallback when the
     * stored text is not a number.
     */
    int pref_wheel = 2070;
    
    private SensorManager mSensorManager;
    private Sensor mMagnetometer; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_cadence);
        
        tv_status = (TextView) findViewById(R.id.textView_Status);
        tv_calculatedCadence = (TextView) findViewById(R.id.textView_CalculatedCadence);
        tv_calculatedSpeed = (TextView) findViewById(R.id.textView_CalculatedSpeed);
        tv_calculatedSpeedMph = (TextView) findViewById(R.id.textView_CalculatedSpeedMph);
        
        // Binding happens only in onStart, so mService is still null here, and the try in
        // ponMarCer absorbs the failed guaVel call.
        resetPcc();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        try {
        	// The preference is stored as a string, so it is parsed here. If the key is missing,
        	// getString returns "2070".
        	pref_wheel = Integer.parseInt(sharedPref.getString("pref_wheel", "2070"));
        }
        catch(NumberFormatException nfe) {
             pref_wheel = 2070;
        }

        
        final WebView pie = (WebView) findViewById(R.id.pie);
		// Wraps the str030 text in a transparent page so it blends with the layout behind the
		// WebView.
		String pieHtml = "<html style=\"margin:0px;padding:0px;background-color:transparent;\"><head><meta charset=\"UTF-8\"></head><body style=\"margin:0px;padding:0px;background-color:transparent;\"><p style=\"text-align:justify;color:#666666;font-size:small;background-color:transparent;margin:0px;padding:0px;width:100%;\">" + getString(R.string.str030) + "</p></body></html>";
		pie.loadDataWithBaseURL(null, pieHtml, "text/html", "utf-8", null);
		pie.setBackgroundColor(0x00000000);

        final WebView mWebView = (WebView) findViewById(R.id.banner);
        String la_idioma = Locale.getDefault().getLanguage();
        // Any language other than Spanish or English falls back to English, since the banner image
        // name ends in the language code.
        if(la_idioma.compareTo("es")!=0 & la_idioma.compareTo("en")!=0)
        	la_idioma="en";
        
    	String image = "<html style=\"background-color:transparent;\"><body style=\"background-color:transparent;\"><div style=\"margin:0px;padding:0px;width:100%;background-color:transparent;\"><a href=\"http://www.app-blog.example/blog\"><img src=\"http://www.banners.example/app/app_banner_02_" + la_idioma + ".gif\" style=\"width:100%;\"></a></div></body></html>";
    	mWebView.loadData(image, "text/html", "utf-8");
        mWebView.setBackgroundColor(0x00000000);
        
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        
        mSensorManager.registerListener(this, mMagnetometer , SensorManager.SENSOR_DELAY_FASTEST);
    }

    private void resetPcc()
    {
    	// Sets the startup status text and zeroes the cadence view; ponMarCer then zeroes both
    	// speed views.
    	tv_status.setText(getText(R.string.str026));
    	tv_calculatedCadence.setText("0");
        ponMarCer();
    }
    
    Service_SendData mService;
    boolean mBound = false;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to Service_SendData, cast the IBinder and get the service instance
            Service_SendData.LocalBinder binder = (Service_SendData.LocalBinder) service;
            // mService is usable only from this point, which is later than the moment mBound
            // becomes true in onStart.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding made in onStart stays until onDestroy unbinds it.
        }
    };
    
    @Override
    protected void onDestroy() {
    	// The service is unbound whenever onStart bound it, whether or not it has connected.
    	if (mBound) {
    		Intent intent = new Intent(this, Service_SendData.class);
            unbindService(mConnection);
            mBound = false;
            // The service must be stopped as well as unbound, because onStart both binds and
            // starts it.
            stopService(intent);
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_bike_cadence, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_reset:
                resetPcc();
                // Overwrites the status that resetPcc just set, so a reset from the menu shows
                // str027 rather than the startup text.
                tv_status.setText(getText(R.string.str027));
                return true;
            case R.id.menu_finish:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();        
        Intent intent = new Intent(this, Service_SendData.class);
        // mBound holds bindService's return value, so it is true as soon as binding is requested,
        // even before onServiceConnected runs.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        startService(intent);
    }

    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Finishes the activity, just as the menu_finish item does.
     */
    public void selfDestruct(View view){
        finish();
    }
    
    /**
     * Zeroes both speed views and sends 0 to the service. Any exception, including a null mService
     * before the connection arrives, is swallowed.
     */
    void ponMarCer()
    {
    	tv_calculatedSpeed.setText("0.0");
    	tv_calculatedSpeedMph.setText("0.0");
    	try {
    		mService.guaVel(0);
		} catch (Exception e) {
			
		}
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mMagnetometer , SensorManager.SENSOR_DELAY_FASTEST);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor callbacks while the activity is not in the foreground; onResume registers
        // them again.
        mSensorManager.unregisterListener(this);
    }


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		  // Serializes this instance's updates to the shared static buffers and views.
		  synchronized (this) {
	          if (event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD){
	        	  long la_tiempo = Calendar.getInstance().getTimeInMillis();
	        	  // The length of the field vector does not depend on how the phone is oriented:
	        	  // for example, (3, 4, 0) gives 5.
	        	  float la_magnitud = FloatMath.sqrt( (event.values[0]*event.values[0]) + (event.values[1]*event.values[1]) + (event.values[2]*event.values[2]) );
	        	  la_ultMagRec.add(la_magnitud);
	        	  if(la_ultMagRecMs.size()>0)
	        	  {
	        		  // event.timestamp is in nanoseconds, so dividing by 1,000,000 gives
	        		  // milliseconds. For example, samples at 1000 ms and 1010 ms show "10".
	        		  tv_calculatedCadence.setText(String.format("%.0f", (float) (event.timestamp/1000000 - la_ultMagRecMs.get(la_ultMagRecMs.size()-1) ) ).replace(",", "."));
	        		  la_ultMagRecMs.add(event.timestamp/1000000);
	        	  }
	        	  else
	        	  {
	        		  // The first sample has no predecessor, so it is only stored.
	        		  la_ultMagRecMs.add(event.timestamp/1000000);
	        	  }
	        	  tv_calculatedSpeedMph.setText(String.valueOf(la_ultMagRec.size()));
	        	  
	        	  while(la_ultMagRec.size()>512)
	        	  {
	        		  la_ultMagRec.remove(0);
	        		  la_ultMagRecMs.remove(0);	
	        	  }
	        	  
	        	  // Each estimate uses exactly 512 samples, a size the FFT is built for.
	        	  if(la_ultMagRec.size()==512)
	        	  {	        		  
	        		  tv_calculatedSpeed.setText("0.0");	

	        		  // Analizamos la señal recibida mediante la tranformada rápida de Fourier
	        		  FFT la_fft = new FFT(512);
	        		  double y[] = new double[512];
	        		  double x[] = new double[512];
	        		  for (int z = 0; z < la_ultMagRec.size(); z++)
	        		  {
	        			  // longValue drops the fractional part of each magnitude before the
	        			  // transform. y is zero because the input is purely real.
	        			  x[z]=la_ultMagRec.get(z).longValue();
	        			  y[z]=0.0;
	        		  }
	        		  // After this call, the code reads x and y as the real and imaginary parts of
	        		  // each frequency bin.
	        		  la_fft.fft(x,y);

	        		  double la_maxVal = 0;
	        		  int la_maxPos = 0;
	        		  // Starting at 1 skips bin 0, which holds the constant part of the field
	        		  // magnitude and would otherwise always win. Bins above n/2 mirror the lower
	        		  // ones for a real signal, so the search stops at n/2.
	        		  for (int i = 1; i <= x.length / 2; ++i) {
        		        // Squared magnitude of the bin; taking its square root is not needed just
        		        // to compare bins.
        		        double d = x[i]*x[i] + y[i]*y[i];
	        		        if (d>la_maxVal) {
	        		        	la_maxVal = d;
	        		        	la_maxPos = i;
	        		        }
	        		  }
	        		  
	        		  // Speed grows linearly with the peak bin and the wheel setting. A bin is the
	        		  // sample rate measured from the block's timestamps (ms) over 512. For example,
	        		  // samples 10 ms apart and bin 10 with pref_wheel 2070 give
	        		  // 100/512 × 10 × 2.07 × 3.6 ≈ 14.55, shown as "14.6".
	        		  float la_vel = (float) ((511 * 1000.0 / (la_ultMagRecMs.get(511) - la_ultMagRecMs.get(0)) / 512 * la_maxPos)*(pref_wheel/1000.0)*3.6f);
	        		  // Locales that write decimals with a comma would print "14,6", so the comma
	        		  // is replaced to always show a dot.
	        		  tv_calculatedSpeed.setText(String.format("%.1f", la_vel).replace(",", "."));
	        		  
	        		  // Blocks do not overlap, so the next estimate waits for 512 new samples,
	        		  // which is about 5.1 s at 10 ms per sample.
	        		  la_ultMagRec.clear();
	        		  la_ultMagRecMs.clear();
	        	  	}
	        	  }
	          }
	}

}
