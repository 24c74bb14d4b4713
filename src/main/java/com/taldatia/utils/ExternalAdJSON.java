/*
 * Fetches one promotional message as JSON when constructed and shows it in an AlertDialog. The
 * constructor opens the "ad_json" preferences and starts AdParse. AdParse builds a request URL
 * from the app package and device language, parses the response into an AdJSON off the UI thread,
 * and then calls showAd on the UI thread. showAd skips an ad the user has already answered, unless
 * the ad is forced, using one stored flag per ad id.
 */
package com.taldatia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ExternalAdJSON {
	
	Context mContext;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	public ExternalAdJSON(Context context) {
		
		mContext = context;
		prefs = mContext.getSharedPreferences("ad_json", Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		// The network request starts during construction, so the object must be created on the UI
		// thread, as AsyncTask requires.
		new AdParse().execute();
		
	}
	
	public static String URL = "https://adserver.example/appad.php";
	
	public String getApplicationPackage(){
		return mContext.getPackageName();
	}
	
	public static String TAG_ID = "id";
	public static String TAG_FORCE = "force";
	public static String TAG_BLOCK = "block";
	public static String TAG_PACKAGE = "package";
	public static String TAG_URL = "url";
	public static String TAG_ICON = "icon";
	public static String TAG_TITLE = "title";
	public static String TAG_MESSAGE = "message";
	public static String TAG_LANGUAGE = "language";
	public static String TAG_STR_YES = "str_yes";
	public static String TAG_STR_NO = "str_no";
		
	public void showAd(final AdJSON ad){
		// For an ad with id "7", the preference key is "dontshowagain_7".
		final String code = "dontshowagain_"+ad.getId();
		Log.d("CODE", code);
		// The dialog appears if the flag is unset or if force is true; a forced ad is shown again
		// even after the user has answered it.
		if(prefs.getBoolean(code, false) == false || ad.isForce()){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
			String message = ad.getMessage(); 
			
			builder.setMessage(message)
			.setTitle(ad.getTitle());
			builder.setPositiveButton(ad.getLabelYes(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both buttons set the same flag, so either answer hides a non-forced ad from
					// then on; commit writes it synchronously.
					editor.putBoolean(code, true);
					editor.commit();
					
					// ACTION_VIEW hands the ad's url to whatever app handles that URI.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl()));
					mContext.startActivity(intent);
					dialog.dismiss();
				}
			});
			// A blocking ad gets no negative button and cannot be cancelled with back or an
			// outside touch, so only the positive button closes it.
			if(ad.isBlock()){
				builder.setCancelable(false);
			}
			else{
				builder.setNegativeButton(ad.getLabelNo(), new Dialog.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(editor != null){
							editor.putBoolean(code, true);
							editor.commit();
						}
						dialog.dismiss();
					}
				
				});
			}
			
			
			
			if(ad.getIcon() != null){
				BitmapDrawable bmp = new BitmapDrawable(ad.getIcon());
				builder.setIcon(bmp);
			}
			
			AlertDialog dialog = builder.create();
			dialog.show();
		
		}
	}

	private Bitmap downloadBitmap(String url) throws IOException {
		    HttpUriRequest request = new HttpGet(url);
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpResponse response = httpClient.execute(request);

		    StatusLine statusLine = response.getStatusLine();
		    int statusCode = statusLine.getStatusCode();
		    
		    Bitmap bitmap = null;
		    if (statusCode == 200) {
		        HttpEntity entity = response.getEntity();
		        byte[] bytes = EntityUtils.toByteArray(entity);

		        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

		    }

		return bitmap;
	}

	private class AdParse extends AsyncTask<String, String, AdJSON>{

		@Override
		protected void onPreExecute() {
				
		}

		@Override
		protected AdJSON doInBackground(String... args) {
			JSONParser jParser = new JSONParser();
			
			//Adciona as variáveis package e language na URL
			String strURL = URL+"?package="+getApplicationPackage();
			strURL += "&language="+Locale.getDefault().getLanguage();
			Log.d("URL", strURL);
			JSONObject json = jParser.getJSONFromUrl(strURL);
			// A null from the parser ends the task with null, so no dialog is shown.
			if(json == null)
				return null;
			
			try{			
				// getString and getBoolean throw when a key is missing or has the wrong type, and
				// the catch below returns null, so all eleven keys are required.
				String id = json.getString(TAG_ID);
				String pack = json.getString(TAG_PACKAGE);
				boolean force = json.getBoolean(TAG_FORCE);
				boolean block = json.getBoolean(TAG_BLOCK);
				String title = json.getString(TAG_TITLE);
				String message = json.getString(TAG_MESSAGE);
				String url = json.getString(TAG_URL);
				String icon = json.getString(TAG_ICON);
				String language = json.getString(TAG_LANGUAGE);
				String strYes = json.getString(TAG_STR_YES);
				String strNo = json.getString(TAG_STR_NO);
				
				//O ícone não é baixado; apenas a URL é guardada
				Bitmap bmp = null;
				
				AdJSON ad = new AdJSON();
				ad.setId(id);
				ad.setPackage(pack);
				ad.setForce(force);
				ad.setBlock(block);
				ad.setTitle(title);
				ad.setMessage(message);
				ad.setUrl(url);
				ad.setLanguage(language);
				ad.setLabelNo(strNo);
				ad.setLabelYes(strYes);
				ad.setIcon(bmp);
				// Only the icon URL is kept; with the bitmap left null, showAd adds no icon to the
				// dialog.
				ad.setIconUrl(icon);
				
				return ad;			
							
			}catch(Exception e){				
				return null;
			}	
		}
		
		@Override
		protected void onPostExecute(AdJSON ad){
			// A null result, from missing JSON or bad fields, shows nothing, and neither does an
			// activity that the user has already left.
			if(ad != null && !(mContext instanceof Activity && ((Activity) mContext).isFinishing())){
				showAd(ad);
			}
		}
	}
	
}
