/*
 * Splash screen. It shows the launch page for the device language from the app assets, then after
 * five seconds opens the dashboard and finishes itself, so Back does not return here.
 */
package com.telnedor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Locale;

public class Activity_Launch extends Activity {

    // Holds the delayed start of the dashboard, so onDestroy can drop it.
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	String la_file = "launch";
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        
        WebView mWebView = (WebView) findViewById(R.id.texto);
        mWebView.setBackgroundColor(Color.TRANSPARENT); 
        
        String la_idioma = Locale.getDefault().getLanguage();
        // Any language other than Spanish or English loads the English page, launch_en.htm.
        if (la_idioma.compareTo("es") != 0 && la_idioma.compareTo("en") != 0){la_idioma = "en";}
        
        try {
        	
        	// Reads the whole asset into memory and loads it with the asset folder as base URL, so
        	// relative links and images in the page resolve to assets. If opening or reading
        	// throws, the page is loaded by its asset URL instead.
        	InputStream is = this.getAssets().open(la_file+"_"+la_idioma+".htm");
        	int size = is.available();
        	byte[] buffer = new byte[size];
        	is.read(buffer);
        	String content = new String(buffer);
        	mWebView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
        	is.close();
        		
        } 
        catch (Exception e) {
        	mWebView.loadUrl("file:///android_asset/"+la_file+"_"+la_idioma+".htm");
        }

        handler = new Handler();
        
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	
        		Intent intent = new Intent(Activity_Launch.this, Activity_Dashboard.class);
        		startActivity(intent);
        		finish();
            	
            }
        }, 5000);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before the 5 s pass does not open the dashboard.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
}
