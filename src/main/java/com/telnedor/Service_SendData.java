/*
 * Uploads the latest speed and cadence readings to a remote PHP endpoint by HTTP POST, from a
 * started service that bound clients feed. Clients get the instance through LocalBinder and push
 * readings with guaVel and guaCad, which clear the matching sent flag. onStartCommand reads
 * credentials and the interval from preferences, shows a notification, builds the HTTP client
 * around a shared cookie store and starts a chain of one-shot timers. Each tick launches an
 * EnvDatAsi task when the speed is unsent and schedules the next tick. The first successful POST
 * logs in and takes the interval from the JSON reply; later POSTs carry only the changed readings,
 * and repeated failures force a new login.
 */
package com.telnedor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Service_SendData extends Service {
	
	/**
	 * Latest readings; pulso and potencia are only ever reset to zero here.
	 */
	float velocidad;
	int cadencia;
	int pulso;
	int potencia;
	
	/**
	 * True means the current value is already posted or there is nothing new; guaVel and guaCad
	 * set them false, and a successful check in doInBackground sets them true.
	 */
	boolean velEnv, cadEnv;
	
	/**
	 * Last posted speed formatted to one decimal, plus the epoch second of the last successful
	 * POST; doInBackground uses both to skip repeated speeds.
	 */
	String ultVelEnvRecOk = ""; 
	long ultVelEnvRecOkMarHor = 0;
    
    String username = "", password = "";
    String host = "www.cycling-stats.example";
	String url = "https://"+host+"/app_guardar_datos.php";
    
    /**
     * Credentials with all whitespace removed, sent only in the login request.
     */
    String usuCor = "", appKey = "";
	boolean sesionIniciada = false;
	/**
	 * Consecutive failed uploads; reset to 0 on any 200 reply and used to lengthen the delay
	 * between ticks.
	 */
	int errSubCon = 0;
	int appVerCod = 0;
	
	/**
	 * Seconds between ticks; defaults to 20, and any value below 3 is replaced by 20.
	 */
	int la_intSub = 20;
	
	// LOCAL BINDER AND CLASS IMPLEMENTATION:
    public class LocalBinder extends Binder {
        /**
         * Bound clients call guaVel and guaCad directly on the returned instance.
         */
        Service_SendData getService() {
            // Return this instance of Service_SendData so clients can call public methods
            return Service_SendData.this;
        }
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
	
	/**
	 * Synchronized on the service, the same lock doInBackground holds while checking and marking
	 * readings, so a reading that arrives mid-check is not marked as sent unseen.
	 */
	public synchronized void guaVel(float ar_velocidad){
    	    	
        	velocidad = ar_velocidad;
        	velEnv = false;   
    }
	
	public synchronized void guaCad(int ar_cadencia){
    	    	
        	cadencia = ar_cadencia;
        	cadEnv = false;   
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

   	    // Readings start marked as sent, so nothing is posted until a client supplies one.
   	    velocidad = 0; cadencia = 0; pulso=0; potencia=0;    
   	    velEnv = true; cadEnv = true;
   	    
   	    SharedPreferences la_preferencias = PreferenceManager.getDefaultSharedPreferences(this);
        usuCor = la_preferencias.getString("pref_username", "").replaceAll("\\s+","");
        appKey = la_preferencias.getString("pref_appkey", "").replaceAll("\\s+","");
        la_intSub = la_preferencias.getInt("pref_intsub", 20);
        if (la_intSub<3) la_intSub = 20;
	   	     
        // Guarda el código de la app
        try {
        	PackageManager manager = this.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
	        appVerCod = info.versionCode;
        } 
        catch (Exception e) {
        	appVerCod = -1;
        }
    
    	// Inicializa el temporizador de la tarea de envío de datos; a repeated start stops the
    	// running timer first, so only one chain uploads.
    	if (timer != null) timer.cancel();
    	// First tick one second after start.
    	iniTemEnvDat(1);
    	 
        
        Intent notificationIntent = new Intent();
        PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the Notification.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("telneDor")
                        .setContentText(getText(R.string.str028));

        // Mostramos la notificación
        NotificationManager mNotificationManager = 
        		(NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        
        // Id 1 is the same id onDestroy cancels.
        mNotificationManager.notify(
        	    1,
        	    mBuilder.build());
    	
        // Configure the cookieStore
        cookieStore = new BasicCookieStore();

        localContext = new BasicHttpContext();
        // The cookie store rides on this context, so the session cookie set at login is sent with
        // every later POST that uses it.
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        
        //Set up the HttpClient
        HttpParams httpParameters = new BasicHttpParams();
        // 10 s connect and read timeouts; a timeout surfaces as an IOException and counts as a
        // failure.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000); // Timeout Limit
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);

        httpclient = new DefaultHttpClient(httpParameters);
        
        // Every start forces a fresh login on the next upload.
        sesionIniciada = false;
        
        return START_STICKY;
    }
	
	/**
	 * Calls onDestroy directly, which cancels the notification and stops the timer.
	 */
	public void onStopCommand(Intent intent, int flags, int startId) {
		onDestroy();
	}
    
    @Override
    public void onDestroy() {
   		super.onDestroy();
   		// Fecha la notificación
   		NotificationManager mNotificationManager = 
        		(NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
    		// Cancels the notification.
   		mNotificationManager.cancel(1);
   		// Stops the upload timer, which would otherwise keep running after the service is gone.
   		if (timer != null) timer.cancel();
    }
	
    // Funcion que inicializa el timer del del envío de datos 
    Timer timer;
    
    /**
     * Each call makes a new Timer and replaces the field, scheduling a single run after
     * ar_segundos seconds, e.g. 20 becomes 20000 ms.
     */
    void iniTemEnvDat(int ar_segundos){
		  
		  timer = new Timer();
		  
		  timer.schedule(new tarEnvDat(), ar_segundos*1000);
    }
    
    // Tarea para enviar los datos 
    class tarEnvDat extends TimerTask {
		  		  
		  public void run() {
				  	
			  	  // Only the speed flag is checked, so a pending cadence alone does not start an
			  	  // upload.
			  	  if (!velEnv){
				  
					// Ejecuta la tarea en Async
					new EnvDatAsi().execute();
			  	  }
			  			  				
			  	  // The current timer is cancelled and a new one is scheduled after min(25,
			  	  // la_intSub + 2·errSubCon) seconds, e.g. interval 20 with 2 failures gives 24,
			  	  // with 3 failures 26 capped to 25, and an interval of 30 still gives 25.
			  	  timer.cancel();
				  
				  // Reinicia el timer
				  iniTemEnvDat(Math.min(25, la_intSub + errSubCon*2));
				  
		  }
    } 
    
    /**
     * Reads versionCode fresh on each call, giving -1 if the lookup throws; the login request uses
     * it.
     */
    int appVerCod(){
    	
    	int la_resultado = -1;
    	
    	try {
        	PackageManager manager = this.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
	        la_resultado = info.versionCode;
        } 
        catch (Exception e) {
        	la_resultado = -1;
        }
    	
    	return la_resultado;
    }
    
    /**
     * Shared HTTP state built in onStartCommand and used from the AsyncTask worker threads.
     */
    HttpContext localContext;
    HttpResponse httpResponse;
    HttpClient httpclient;
    HttpPost httppost;
    BasicCookieStore cookieStore;
    
    // Clase para enviar datos en un hilo en 2º plano
    public class EnvDatAsi extends AsyncTask<String, String, String> {        	
          	/**
          	 * Server message from the JSON field "men", shown as a toast when the task finishes.
          	 */
          	String la_responseString = "";

          @Override
          protected String doInBackground(String... ar_parametro) {
        	  
        	  // Si la velocidad reportada es igual a la última que se reportó ok, no la reporta
        	  // salvo que vaya con más de X segundos de retraso
        	  // The readings are checked and marked under the same lock as guaVel and guaCad.
        	  synchronized (Service_SendData.this) {
        		  // A speed equal at one decimal to the last posted one is skipped if the last
        		  // success is at most 55 s old when the speed is 0, or 22 s otherwise; e.g. 25.3
        		  // posted at t=100, then 25.34 reads as the same string, skipped at t=115 but
        		  // posted at t=130.
        		  if (ultVelEnvRecOk.equals(String.format("%.1f",velocidad)) && (System.currentTimeMillis()/1000 - ultVelEnvRecOkMarHor <= (velocidad==0. ? 55:22)))
        			  velEnv = true;
        	  }
        		  
              String la_respuestaAsi = "error";
              
              // With nothing to post, the task returns "ok" without touching the network.
              if (velEnv==false){              
              
	              try {
	
	                  //Conectamos por httppost a la url PHP elegida y enviamos las variables por POST
	                  
	                  List<NameValuePair> la_parametros = new ArrayList<NameValuePair>(2);
	                  
	                  // Before login the request carries only cor, con, ver and idi; readings wait
	                  // for the next tick.
	                  if (sesionIniciada==false){
	                	  
	                	  la_parametros.add(new BasicNameValuePair("cor",usuCor));
	                      la_parametros.add(new BasicNameValuePair("con",appKey));
	                      la_parametros.add(new BasicNameValuePair("ver",String.valueOf(appVerCod())));
	                      la_parametros.add(new BasicNameValuePair("idi",getString(R.string.app_language)));
	                  }
	                  else synchronized (Service_SendData.this) {
	                	  
	                	  // Readings are marked as sent when added to the request, before the
	                	  // reply arrives.
	                	  if (velEnv==false){
		                      // The comma is replaced so the server always gets a dot decimal,
		                      // e.g. "12,50" becomes "12.50".
		                      la_parametros.add(new BasicNameValuePair("vel",String.format("%.2f",velocidad).replace(",", ".")));
		                      velEnv = true;
		                      ultVelEnvRecOk = String.format("%.1f",velocidad);
	                	  }
	                	  
	                	  if (cadEnv==false){
		                      la_parametros.add(new BasicNameValuePair("cad",String.valueOf(cadencia)));
		                      cadEnv = true;
	                	  }
		            	  
	                  }
	                  
	                  la_parametros.add(new BasicNameValuePair("ver",String.valueOf(appVerCod)));
	                  
	                  httppost = new HttpPost(url);
	                  httppost.setEntity(new UrlEncodedFormEntity(la_parametros));
	                  httpResponse = httpclient.execute(httppost, localContext);
	                  StatusLine statusLine = httpResponse.getStatusLine();

	                  // On a status other than 200 the "men" text is read if possible, the failure
	                  // is counted, the last posted speed is cleared so the next one is not
	                  // skipped, and the third consecutive failure forces a new login.
	                  if(statusLine.getStatusCode() != HttpStatus.SC_OK){
	                	  
	                	  try {
	                		  String la_response = EntityUtils.toString(httpResponse.getEntity());
	                          // convertir a JSON
	                          JSONObject json = new JSONObject(la_response);
	                          la_responseString = json.getString("men"); 
	                	  } catch (Exception e2) {
	                  		
	                  	  }
	                	  
	                	  errSubCon++;	                	  
	                	  ultVelEnvRecOk = "";
	                	  if(errSubCon>2) sesionIniciada = false;
	                	  la_respuestaAsi = "error";
	                  }
	                  else{ //si ha enviado bien los datos
	                	  
	                	  // A login reply sets the interval from "app_int_sub", falling back to 20
	                	  // when missing, unparsable or below 3.
	                	  if (sesionIniciada==false){
	                		  
	                		  try {
		  	                		String la_response = EntityUtils.toString(httpResponse.getEntity());
		  	                          // convertir a JSON
		  	                          JSONObject json = new JSONObject(la_response);
		  	                          la_intSub = Integer.parseInt(json.getString("app_int_sub"));
		  	                          if (la_intSub<3) la_intSub = 20;
		  	                          la_responseString = json.getString("men"); 
		  	                	} catch (Exception e2) {
		  	                		la_intSub = 20;
		  	                  	}
	                		
	                		  // Cleared so the first reading after login is never skipped.
	                		  ultVelEnvRecOk = "";
	                	  }
	                	  // Reading the reply to its end frees the connection for the next request.
	                	  else httpResponse.getEntity().consumeContent();
	                	  
	                	  sesionIniciada = true;
	
	                      errSubCon = 0;
	                      // Start of the skip window checked at the top of doInBackground.
	                      ultVelEnvRecOkMarHor = System.currentTimeMillis()/1000;
	                      la_respuestaAsi = "ok";
	                  }
	
	              }
	              catch (UnsupportedEncodingException e1) {
	
	              }
	              catch (ClientProtocolException e2) {}
	              catch (IOException e3) {
	            	  // A timeout or lost connection is a failure like any status other than 200.
	            	  errSubCon++;
	            	  // Other exceptions above return "error" without counting a failure.
	            	  ultVelEnvRecOk = "";
	            	  if(errSubCon>2) sesionIniciada = false;
	              }
              }
              else{
            	  la_respuestaAsi = "ok";
              }
        	  
              return la_respuestaAsi;
          }     
          
          protected void onProgressUpdate(Integer... progress) {
          }       
          
          @Override
          protected void onPostExecute(String result) {
        	  
        	  // The message belongs to this task only, so each toast shows this request's reply.
        	  if (la_responseString.length()>0)
        		  Toast.makeText(Service_SendData.this, la_responseString, Toast.LENGTH_LONG).show();
               
               // Shows the short failure toast when the task reports "error".
               if (result=="error") Toast.makeText(Service_SendData.this, R.string.str029, Toast.LENGTH_SHORT).show();
          }
    }	
}
