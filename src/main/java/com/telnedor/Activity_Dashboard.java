/*
 * Main menu of the app. It lists five entries that open sensor screens, the ANT+ plugin manager or
 * settings, shows a web banner, and checks the saved account against a server. On each start,
 * while the account is not confirmed, carPre reads the username, key, wheel value and interval
 * from the default shared preferences. When all are set, carPre runs ComDatAccAsi in the
 * background, which posts the credentials and stores the interval the server returns. The task's
 * result sets pref_ok, which decides whether the next onStart repeats the check, and opening
 * settings clears pref_ok so edited values are reloaded on return.
 */
package com.telnedor;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Activity_Dashboard extends FragmentActivity {
	
	protected ListView mList;
	protected ListAdapter mAdapter;
    
	/**
	 * These fields mirror the stored preferences: carPre refills them, and the background check
	 * overwrites pref_intsub with the server's value.
	 */
	public String pref_username = "";
	public String pref_appkey = "";
	public int pref_wheel = 0;
	/**
	 * pref_saved is true when the username, the key and a positive wheel value are all present.
	 * pref_ok becomes true only after a check got a 200 answer, and while it is false every
	 * onStart reloads the preferences and checks again.
	 */
	boolean pref_saved = false;
	boolean pref_ok = false;
	/**
	 * The interval falls back to 20 when nothing is stored or when the server's value is unusable.
	 */
	int pref_intsub = 20;
	/**
	 * Set once in onCreate by bleSop and read when the BLE menu entry is tapped.
	 */
	boolean ble_supported = false;
	
	/**
	 * Reads the preferences into the fields and, when the account data are complete, starts the
	 * server check. Otherwise it clears both flags, so onStart shows the missing-settings toast.
	 */
	public void carPre(){
		
		SharedPreferences la_preferencias= PreferenceManager.getDefaultSharedPreferences(this);
		pref_username = la_preferencias.getString(Activity_Settings.KEY_PREF_USERNAME, "");    
		pref_appkey = la_preferencias.getString(Activity_Settings.KEY_PREF_APPKEY, "");
		pref_intsub = la_preferencias.getInt(Activity_Settings.KEY_PREF_INTSUB, 20);

		try{
			// The wheel value is kept as a string preference. A value that does not parse, such as
			// "abc", falls back to 2070, while a stored "0" parses to 0 and leaves the account
			// incomplete.
			pref_wheel = Integer.parseInt(la_preferencias.getString(Activity_Settings.KEY_PREF_WHEEL, "2070"));
		}catch  (NumberFormatException e){
			pref_wheel = 2070;
		}
		
		if (pref_username.length() > 0 && pref_appkey.length() > 0 && pref_wheel > 0) {
			pref_saved = true;
			// Each call starts a new task, and pref_ok stays false until that task finishes, so a
			// restart before then starts another one.
			new ComDatAccAsi().execute();
		} else {
			pref_saved = false;
			pref_ok = false;
		}	
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

    	// The version name only goes to the log; if the lookup fails, the exception text is logged
    	// instead.
    	try {
    	   String ls_versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    	   Log.i("telneDor", "Version: " + ls_versionName);
    	}
    	catch (PackageManager.NameNotFoundException e) {
    	   Log.i("telneDor", "Version: " + e.toString());
    	}
    			
		super.onCreate(savedInstanceState);
		
		ble_supported = bleSop();

		setContentView(R.layout.activity_dashboard);
		
		// The entry order here fixes the positions that onListItemClick tests: 0 and 1 are the
		// sensor samplers, 2 is BLE cadence, 3 is the plugin manager and 4 is settings.
		List<Map<String, String>> menuItems = new ArrayList<Map<String, String>>();

		menuItems.add(new HashMap<String, String>() {
		    {
		        put("title", getString(R.string.str004));
		        put("desc", getString(R.string.str011));
		    }
		});

		menuItems.add(new HashMap<String, String>() {
		    {
		        put("title", getString(R.string.str005));
		        put("desc", getString(R.string.str012));
		    }
		});

		menuItems.add(new HashMap<String, String>() {
		    {
		        put("title", getString(R.string.str045));
		        put("desc", getString(R.string.str046));
		    }
		});

		menuItems.add(new HashMap<String, String>() {
		    {
		        put("title", getString(R.string.str006));
		        put("desc", getString(R.string.str008));
		    }
		});
		
		menuItems.add(new HashMap<String, String>() {
		    {
		        put("title", getString(R.string.str007));
		        put("desc", getString(R.string.str009));
		    }
		});
		
		// Maps each row's "title" and "desc" values into the two text views of the stock two-line
		// list row.
		SimpleAdapter adapter = new SimpleAdapter(this, menuItems,
		        android.R.layout.simple_list_item_2, 
		        new String[] {"title", "desc"}, 
		        new int[] {android.R.id.text1, android.R.id.text2});
		
		
		// Must come after setContentView, because setListAdapter looks up the list view in the
		// inflated layout.
		this.setListAdapter(adapter);
		
		WebView mWebView = (WebView) findViewById(R.id.banner);
        
		// Only Spanish and English banners are requested; any other device language, such as "fr",
		// uses the "en" image.
		String la_idioma = Locale.getDefault().getLanguage();
        if (la_idioma.compareTo("es") != 0 && la_idioma.compareTo("en") != 0){la_idioma = "en";}

        String la_site = "app_banner_01_";
        
        String mime = "text/html";
        String encoding = "utf-8";
            
        // The banner image links to the club blog, and the image name is the prefix plus the
        // language, e.g. app_banner_01_es.gif.
        String text = "<html style=\"background-color:transparent;\"><body style=\"background-color:transparent;\"><div style=\"margin:0px;padding:0px;background-color:transparent;\"><a href=\"http://www.cyclingclub.example/blog\"><img src=\"http://www.bannerserver.example/app/"+la_site + la_idioma +".gif\" style=\"width:100%;\"></a></div></body></html>"    ;       
        
        mWebView.loadData(text, mime, encoding);
        // A transparent page and view background let the layout behind show through around the
        // banner.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
		
	}
		
	/**
	 * True only on API level 18 or later and when the device declares the Bluetooth LE feature.
	 * The version test comes first because that feature constant and BluetoothManager do not exist
	 * on older levels.
	 */
	public boolean bleSop(){
		
		boolean la_resultado = false;
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				la_resultado = true;
			}
		}
		
		return la_resultado;
		
	}
	@Override
	protected void onStart(){

		super.onStart();

		// Skips reloading once a check has succeeded; onListItemClick clears the flag before
		// opening settings, so new values are picked up.
		if (pref_ok==false){
			carPre();
		}
		
		// pref_saved reflects the carPre just run, or the last one that ran if the reload was
		// skipped.
		if (pref_saved==false){
			Toast.makeText(this, getString(R.string.str010),Toast.LENGTH_LONG).show();
		}
	
	}
	
	/**
	 * True only when the Bluetooth service and its adapter are present and the adapter is enabled;
	 * a null at either step counts as off.
	 */
	private boolean bluAct(){
	
		boolean la_activado = false;
		BluetoothManager mBTManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);		
		if (mBTManager!=null){
			BluetoothAdapter mBTAdapter = mBTManager.getAdapter();
			if (mBTAdapter!=null){
				if (mBTAdapter.isEnabled()){la_activado=true;}
			}
		}	
		
		return la_activado;
	}
    
	 /**
	  * Steps ln_item up from 0 and compares it to the tapped position, so each branch matches the
	  * entry at that index in the list built in onCreate. Inserting an entry there means adding a
	  * step here in the same place.
	  */
	 protected void onListItemClick(ListView l, View v, int position, long id) {
		 
		 int ln_item = -1;
		 
		 ln_item++;
		 if (position==ln_item) {Intent intent = new Intent(this, Activity_BikeCadenceSampler.class);startActivity(intent);}
		 else{
			 ln_item++;
			 if (position==ln_item) {Intent intent = new Intent(this, Activity_BikeSpeedDistanceSampler.class);startActivity(intent);}
			 else{
				 ln_item++;
				 if (position==ln_item) {
					 // Unsupported devices get a toast. If Bluetooth is off, the system enable
					 // dialog opens and the user must tap the entry again, because the cadence
					 // screen is not started afterwards.
					 if (ble_supported==false){
						 Toast.makeText(this, R.string.str044, Toast.LENGTH_LONG).show();
					 }else{
						 if (bluAct() == false){
							 Toast.makeText(this, R.string.str053, Toast.LENGTH_LONG).show();
							 Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							 startActivity(enableBtIntent);											 
						 }else{
							 Intent intent = new Intent(this, Activity_Ble_BikeCadence.class);startActivity(intent);
						 }
					 }
				 }
				 else{
					 ln_item++;
					 if (position==ln_item) {
						 
						 // When the plugin manager cannot be started, a dialog offers to open the
						 // store page of the ANT+ plugins package; the negative button only
						 // dismisses the dialog.
						 if (!AntPluginPcc.startPluginManagerActivity(this)){
							 
							 AlertDialog.Builder adlgBldr = new AlertDialog.Builder(this);
							 adlgBldr.setTitle(getString(R.string.str013));
							 adlgBldr.setMessage(getString(R.string.str014));
							 adlgBldr.setCancelable(true);
							 adlgBldr.setPositiveButton(getString(R.string.str015),
									 new DialogInterface.OnClickListener() {
								 public void onClick(final DialogInterface dialog, final int id) {
									 Intent startStore = new Intent(Intent.ACTION_VIEW, 
											 Uri.parse("market://details?id=com.dsi.ant.plugins.antplus"));
									 startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
									 startActivity(startStore);
								 }
							 });
							 
							 adlgBldr.setNegativeButton(getString(R.string.str016),
									 new DialogInterface.OnClickListener() {
								 public void onClick(final DialogInterface dialog, 
										 final int id) {
									 dialog.dismiss();
								 }
							 });
							 
							 final AlertDialog waitDialog = adlgBldr.create();
							 waitDialog.show();
						 }
						 
					 } else{
						 
						 ln_item++;
						 // Clearing pref_ok before leaving makes the next onStart reload the
						 // preferences and check the account again.
						 if (position==ln_item){Intent settingsIntent = new Intent(this, Activity_Settings.class);pref_ok = false;startActivity(settingsIntent);}
						 
						 else{Toast.makeText(this, "This menu item is not implemented", Toast.LENGTH_SHORT).show();}
					 }
				 }
			 }
		 }
	}
	 

	 /**
	  * Gives a FragmentActivity list-activity wiring. Only the first call takes effect; later ones
	  * return because mList is already set. It needs a ListView with id android.R.id.list in the
	  * current layout and forwards each row click to onListItemClick.
	  */
	 public void setListAdapter(ListAdapter adapter) {
		  synchronized (this) {
		   if (mList != null) {
		    return;
		   }
		   mAdapter = adapter;
		   mList = (ListView) findViewById(android.R.id.list);
		   mList.setOnItemClickListener(new ListView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	Activity_Dashboard.this.onListItemClick((ListView) parent, v, position, id);
		    }
		   });
		   mList.setAdapter(adapter);
		  }
		 }
	 
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.activity_dashboard, menu);
			return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
			// Four entries open the same text viewer and pick the asset through the "file" extra;
			// support opens its own screen, and any other id goes to the superclass.
			switch (item.getItemId()) {
			case R.id.menu_presentation: 
				Intent la_intent0 = new Intent(this, Activity_License.class);
				la_intent0.putExtra("file", "presentation");
				startActivity(la_intent0);
				break;
			case R.id.menu_faqs: 
				Intent la_intent1 = new Intent(this, Activity_License.class);
				la_intent1.putExtra("file", "faqs");
				startActivity(la_intent1);
				break;
			case R.id.menu_support: 
				Intent la_intent2 = new Intent(this, Activity_Support.class);
				startActivity(la_intent2);
				break;
			case R.id.menu_license: 
				Intent la_intent3 = new Intent(this, Activity_License.class);
				la_intent3.putExtra("file", "license");
				startActivity(la_intent3);
				break;
			case R.id.menu_about: 
				Intent la_intent4 = new Intent(this, Activity_License.class);
				la_intent4.putExtra("file", "about");
				startActivity(la_intent4);
				break;
			default:
				return super.onOptionsItemSelected(item);
			}
			
			return true;
		}
		
	    /**
	     * Returns the package version code, or -1 when the lookup throws; the value is sent to the
	     * server as the "ver" field.
	     */
	    int appVerCod() {

	        int la_resultado = -1;
	        
	        try {
	            PackageManager manager = this.getPackageManager();
	            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
	            la_resultado = info.versionCode;
	        } catch (Exception e) {
	        }
	        
	        return la_resultado;
	    }

		/**
		 * Posts the stored username, key, version code and app language to the server and reports
		 * one of three results to onPostExecute. "ok" means a 200 answer with a readable interval
		 * and message, and "ok1" means a 200 answer whose body could not be read or parsed.
		 * "error" means the request failed or any other status came back.
		 */
		public class ComDatAccAsi extends AsyncTask<String, String, String> {
			
			/**
			 * Holds the server message shown as a toast in onPostExecute; it stays empty when the
			 * body has no readable "men" field.
			 */
			String la_responseString = "";
			
		    protected String doInBackground(String... ar_parametro) {

				HttpResponse httpResponse;
				HttpClient httpclient;
				// This is the result for any exception before a status is read, including timeouts
				// and an unreachable host.
				String la_metodo = "error";

		    	try{
		    		
		    		String url = "https://www.cyclingclub.example/app_acceso.php";
		    		
		    		String usuCor=pref_username;
		    		String appKey=pref_appkey;
		    		
		    		HttpParams hpHttpParams = new BasicHttpParams();
		    		// Ten-second limits for connecting and for waiting on data make a silent
		    		// server end in "error" rather than blocking the task.
		    		HttpConnectionParams.setConnectionTimeout(hpHttpParams, 10000);
		    		HttpConnectionParams.setSoTimeout(hpHttpParams, 10000);

		    		httpclient =  new DefaultHttpClient(hpHttpParams);

		    		List<NameValuePair> la_parametros = new ArrayList<NameValuePair>(2);
	 		
		    		la_parametros.add(new BasicNameValuePair("cor", usuCor));
		    		la_parametros.add(new BasicNameValuePair("con", appKey));
		    		// The fields cor, con, ver and idi travel as a form-encoded POST body.
		    		la_parametros.add(new BasicNameValuePair("ver", String.valueOf(appVerCod())));
		    		la_parametros.add(new BasicNameValuePair("idi", getString(R.string.app_language)));
		    		
		    		HttpPost httppost = new HttpPost(url);
		    		httppost.setEntity(new UrlEncodedFormEntity(la_parametros));
               		httpResponse = httpclient.execute(httppost);
		            
		            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

		            	try{
		            		String json = EntityUtils.toString(httpResponse.getEntity());
		            		JSONObject obj = new JSONObject(json);
		            		// The interval arrives as a string. A value below 3 is replaced by 20,
		            		// so "2" becomes 20 while "30" is kept, and a non-number jumps to the
		            		// catch, which sets 20.
		            		pref_intsub = Integer.parseInt(obj.getString("app_int_sub"));
		            		if (pref_intsub<3){pref_intsub=20;}
		            		la_responseString = obj.getString("men");
		            	
		            		// Writes the accepted interval to the same key carPre reads, so it
		            		// survives restarts; commit blocks until written, here on the
		            		// background thread.
		            		SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(Activity_Dashboard.this).edit();
		            		editPrefs.putInt(Activity_Settings.KEY_PREF_INTSUB, pref_intsub);
		            		editPrefs.commit();
		            		
		            		return "ok";
		            	
		            	}catch (Exception e) {
		            		// A 200 answer that cannot be parsed still counts as success; only the
		            		// interval is reset.
		            		pref_intsub=20;
		            		return "ok1";
		            	}finally {
		            		// Each check has its own client; shutting it down closes its connection.
		            		httpclient.getConnectionManager().shutdown();
		            	}

		            }

		    	}
		    	catch (Exception e) {
		    		return la_metodo;
		        } 

		    	// Non-200 answer: show the server's message, if any
		    	try{
		    		// Reached only when the status is not 200; parse failures are ignored and
		    		// leave la_responseString as it was.
		    		String json = EntityUtils.toString(httpResponse.getEntity());
		    		JSONObject obj = new JSONObject(json);
		    		la_responseString = obj.getString("men");
		    	}catch (Exception e) {
		    	}
		    	// The 200 path shuts its client down in its finally block, and this line does the
		    	// same for the other statuses.
		    	httpclient.getConnectionManager().shutdown();
		    	
		        return "error";
		    }

		    protected void onProgressUpdate(Integer... progress) {
		    
		    }


		    /**
		     * Runs on the UI thread. It shows any server message first, and on "error" shows two
		     * failure toasts and keeps pref_ok false so the next onStart retries; both success
		     * results set pref_ok.
		     */
		    protected void onPostExecute(String result) {

		    	if (la_responseString.length()>0){Toast.makeText(Activity_Dashboard.this, la_responseString, Toast.LENGTH_LONG).show();}
		    	
				if(result=="error"){
			    	Toast.makeText(Activity_Dashboard.this, R.string.str001, Toast.LENGTH_LONG).show();	
			    	Toast.makeText(Activity_Dashboard.this, R.string.str002, Toast.LENGTH_LONG).show();
			    	pref_ok = false;
				}else{
					if(result=="ok" || result=="ok1"){
						pref_ok = true;
					}
				}

		    }
 

		}
	
}
