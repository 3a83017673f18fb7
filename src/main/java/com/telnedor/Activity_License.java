/*
 * Shows an HTML page from the assets, chosen by the "file" extra and the device language. For
 * example, "faqs" opens faqs_es.htm on a Spanish device and faqs_en.htm on any device whose
 * language is not Spanish.
 */
package com.telnedor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Locale;

public class Activity_License extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        Intent intent = getIntent();
        String la_file = intent.getStringExtra("file");    	
    			
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        
        WebView mWebView = (WebView) findViewById(R.id.texto);
        mWebView.setBackgroundColor(Color.TRANSPARENT); 
        
        String la_idioma = Locale.getDefault().getLanguage();
        if (la_idioma.compareTo("es") != 0 && la_idioma.compareTo("en") != 0){la_idioma = "en";}
        
        try {
        	
        	InputStream is = this.getAssets().open(la_file+"_"+la_idioma+".htm");
        	int size = is.available();
        	byte[] buffer = new byte[size];
        	is.read(buffer);
        	String content = new String(buffer);
        	// The asset-folder base URL lets relative references in the page load from assets. On
        	// any exception the page is loaded directly by its asset URL.
        	mWebView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8", null);
        	is.close();
        		
        } 
        catch (Exception e) {
        	mWebView.loadUrl("file:///android_asset/"+la_file+"_"+la_idioma+".htm");
        }

    }
    
}
