/*
 * Support menu that lists contact by email, three web pages and the app version, and turns a tap
 * on a row into the matching intent. The rows are built in onCreate in a fixed order, and
 * setListAdapter wires the list to onListItemClick. That method counts positions in the same
 * order, so the two must be changed together. Each mail or web intent is started only when some
 * app can handle it.
 */
package com.telnedor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Activity_Support extends Activity {
	
	protected ListView mList;
	protected ListAdapter mAdapter;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_support);
		
		// Position order: 0 is mail, 1 is the blog's app page, 2 is the club site, 3 is the blog
		// and 4 is the version.
		List<Map<String, String>> menuItems = new ArrayList<Map<String, String>>();

		menuItems.add(new HashMap<String, String>() {
		    {
		        put("title", getString(R.string.str032));
		        put("desc", getString(R.string.str033));
		    }
		});

		menuItems.add(new HashMap<String, String>() {
		    {
		        put("title", getString(R.string.str034));
		        put("desc", getString(R.string.str035));
		    }
		});

		menuItems.add(new HashMap<String, String>() {
		    {
		        put("title", getString(R.string.str073));
		        put("desc", getString(R.string.str074));
		    }
		});
		
		menuItems.add(new HashMap<String, String>() {
		    {
		        put("title", getString(R.string.str075));
		        put("desc", getString(R.string.str076));
		    }
		});
		
		menuItems.add(new HashMap<String, String>() {
		    {
		        put("title", getString(R.string.str036));
		        // The version row shows the version name as its description, which is empty when
		        // the lookup fails.
		        put("desc", appVerNam());
		    }
		});
		
		SimpleAdapter adapter = new SimpleAdapter(this, menuItems,
		        android.R.layout.simple_list_item_2, 
		        new String[] {"title", "desc"}, 
		        new int[] {android.R.id.text1, android.R.id.text2});
		
		
		this.setListAdapter(adapter);

	}
	
	 /**
	  * ln_item steps from 0 upward, one step per row, and each branch fires when it equals the
	  * tapped position.
	  */
	 protected void onListItemClick(ListView l, View v, int position, long id) {
		 
		int ln_item = -1;
		 
		ln_item++;
		
		if (position==ln_item) {

			// Stays empty if the package lookup throws, which gives the subject "telneDor App
			// (Android ): ".
			String la_version = "";

	        try {
	            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
	    		la_version = pinfo.versionName;
	        } catch (Exception e) {
	        }
			
			// SENDTO with a bare mailto: URI limits the choice to email apps; the address and
			// subject are passed as extras.
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"soporte@cyclingclub.example"});
			intent.putExtra(Intent.EXTRA_SUBJECT, "telneDor App (Android "+ la_version + "): ");
			// resolveActivity returns null when no app can handle the intent; the tap then does
			// nothing rather than throwing ActivityNotFoundException.
			if (intent.resolveActivity(getPackageManager()) != null) {
			    startActivity(intent);
			}
		}else{
			ln_item++;
			if (position==ln_item) {
				Uri webpage = Uri.parse("http://www.cyclingclub.example/blog/app");
				Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
				if (intent.resolveActivity(getPackageManager()) != null) {
				    startActivity(intent);
				}
				
			}else{
				ln_item++;
				if (position==ln_item) {
					Uri webpage = Uri.parse("http://www.cyclingclub.example");
					Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
					if (intent.resolveActivity(getPackageManager()) != null) {
					    startActivity(intent);
					}
				}else{
					ln_item++;
					if (position==ln_item) {
						Uri webpage = Uri.parse("http://www.cyclingclub.example/blog");
						Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
						if (intent.resolveActivity(getPackageManager()) != null) {
						    startActivity(intent);
						}
					}else{
						ln_item++;
						if (position==ln_item) {
							// Version item: nothing to do
						}else{
							ln_item++;
							if (position==ln_item) {
								Intent licenseIntent = new Intent(this, Activity_License.class);
								startActivity(licenseIntent);				
							}else{
									Toast.makeText(this, "This menu item is not implemented", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		}
		 
	}

	 /**
	  * Same wiring as the dashboard's: only the first call binds, and the layout must contain a
	  * ListView with id android.R.id.list, so this runs after setContentView.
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
		    	Activity_Support.this.onListItemClick((ListView) parent, v, position, id);
		    }
		   });
		   mList.setAdapter(adapter);
		  }
		 }
	 
	    /**
	     * Returns the version name of the installed package, or an empty string when the lookup
	     * throws.
	     */
	    String appVerNam() {

	        String la_resultado = "";
	        
	        try {
	            PackageManager manager = this.getPackageManager();
	            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
	            la_resultado = info.versionName;
	        } catch (Exception e) {
	        }
	        
	        return la_resultado;
	    }

}
