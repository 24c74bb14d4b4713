package com.taldatia.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.taldatia.App;
import com.taldatia.MainActivity;
import com.taldatia.database.DataHelper;
import com.taldatia.entity.Network;
import com.taldatia.entity.Video;
import com.renberia.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * IntentService that downloads one Video per intent. It posts a notification keyed by the video id
 * and broadcasts progress, not-found and finish events within the app.
 */
public class DownloadService extends IntentService {

	public static final String PROGRESS_ACTION = "com.taldatia.download.PROGRESS";
	public static final String FINISH_ACTION = "com.taldatia.download.FINISH";
	public static final String NOT_FOUND_ACTION = "com.taldatia.download.NOT_FOUND";
	public static final String VIDEO = "video";
	public Video video;
	public int icon;
	public NotificationManager notificationManager;
	private long lastTime=0;
	/**
	 * Set by onDestroy. The read loop checks it to abort and delete the partial file.
	 */
	private volatile boolean stopped=false;
	NotificationCompat.Builder mBuilder;
	public int lengthOfFile;
	File file;
	Notification notification;
	private Network network;
	/**
	 * Stops onDestroy from cancelling the finished or failed notification.
	 */
	private boolean completed=false;
	private DataHelper dataHelper;


	public DownloadService() {
		super("DownloadService");
	}
	 @Override
    public void onCreate() {   
        super.onCreate();
    }
	 public Video getVideo() {
		return video;
	}
	
	@Override
	public void onDestroy(){
		stopped=true;
		Log.d("Destroy", "Sim");
		// An unfinished download's ongoing notification is removed; a completed or failed one stays visible.
		if(!completed){	
			notificationManager.cancel(getVideo().getId());
		}
		super.onDestroy();
	}
	
	/**
	 * Call only after video and network are set, because the title and the notification id come
	 * from them.
	 */
	public void createNotification(){
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		icon = R.drawable.ic_notification;
		String status = "0%";
		String title=getResources().getString(R.string.notification_ongoing_label)+": "+network.getName();
	
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(title)
		 .setContentText(status)
		 .setSmallIcon(icon)
		 .setOngoing(true);
		 
		Intent intent = new Intent(this, MainActivity.class);
    	intent.putExtra("select_tab", "downloads");
    	// FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request code
    	// 0, so a tap opens the downloads tab.
    	PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);
		notificationManager.notify(getVideo().getId(), mBuilder.build());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
    	
		Log.d("Start", "sim");
		//Obtém o vídeo
		video=(Video)intent.getSerializableExtra(VIDEO);
		// The intent must carry a Video under VIDEO.
		network=Network.getNetwork(video.getNetwork(), this);
		dataHelper=new DataHelper(getApplicationContext());
        createNotification();
        
        Log.d("Url", getVideo().getUrl());
        boolean failed=true;
		try {
			URL url = new URL(getVideo().getUrl());
			HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            // 60 s limit for connecting and for each read.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            lengthOfFile = connection.getContentLength();
            //Cria o diretório se não já tiver sido criado
            File dir=new File(App.getDownloadDirectoryPath());
            if(!dir.mkdirs()){
            	dir.isDirectory();
            }
            //Local onde será salvo o arquivo
            File arquivo = new File(file, getVideo().getFilePath());
            FileOutputStream output = new FileOutputStream(arquivo);
            //Cria o diretório se não já tiver sido criado
            if(!arquivo.mkdirs()){
            	dir.isDirectory();
            }
            InputStream input = null;
            try{
                input = connection.getInputStream();
            }catch (FileNotFoundException e) {
            	// A missing resource surfaces here as FileNotFoundException. The failure
            	// notification replaces the ongoing one and stays after the service ends, and the
            	// method returns without publishing completion. Any other error goes on to the
            	// failure below.
            	publishNotFound();
            	output.close();
            	Log.d("Erro", "5");
            	return;
            }catch (Exception e) {
            	throw e;
            }
            
            // Copies the body in 1 KB chunks.
            byte data[] = new byte[1024];
            long total = 0;
            int count=0;
            while ((count = input.read(data)) != -1) {
            	if(!stopped){
            		total += count;
            		// publishing the progress....
            		// With no length (-1, chunked) or 0 the progress stays 0.
            		int progress = lengthOfFile > 0 ? (int) (total * 100 / lengthOfFile) : 0;
            		video.setProgress(progress);
            		publishProgress(progress);
            		
            		output.write(data, 0, count);
            	}
            	else{
            		try{
            			arquivo.delete();
            		}catch(Exception e){
            			Log.d("Erro", "6");
            		}
            		break;
            	}
            }
            output.close();
            input.close();
            failed=false;
       } catch (IllegalArgumentException e) {
    	   Log.d("Erro", "1");
    	   e.printStackTrace();
       } catch (IllegalStateException e) {
    	   Log.d("Erro", "2");
            e.printStackTrace();
       } catch (IOException e) {
    	   Log.d("Erro", "3");
            e.printStackTrace();
       }catch(Exception e){
    	   Log.d("Erro", "4");
       }
		
		Log.d("Complete", "completou");
        // An error above is a failure, not a completion.
        if(!stopped && failed){
        	publishNotFound();
        }else if(!stopped){
        	completed=true;
        	publishComplete();
        }
	}
	
	//Notifica uma falha caso o vídeo não seja encontrado ou o download falhe
	private void publishNotFound() {
		String title=getResources().getString(R.string.notification_fail_label)+": "+network.getName();
		String status=getResources().getString(R.string.notification_fail_status);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(status);
		mBuilder.setOngoing(false);
		completed=true;
		notificationManager.notify(getVideo().getId(), mBuilder.build());
		Intent intent = new Intent(NOT_FOUND_ACTION);
        intent.putExtra(VIDEO, video);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
	}

	private void publishComplete(){
		// Updates both the in-memory Video sent in the broadcast and the stored row.
		getVideo().setProgress(100);
		getVideo().setDownloading(false);
		getVideo().setCompleted(true);
		
		dataHelper.setVideoField(getVideo().getId(), "progress", "100");
		dataHelper.setVideoField(getVideo().getId(), "downloading", 0+"");
		
		String title=getResources().getString(R.string.notification_completed_label)+": "+network.getName();
		String status=getResources().getString(R.string.notification_completed_status);
		mBuilder.setProgress(100, 100, false);
		mBuilder.setContentText(status);
		mBuilder.setContentTitle(title);
		// Clearing the ongoing flag lets the user swipe the finished notification away.
		mBuilder.setOngoing(false);
		
		notificationManager.notify(getVideo().getId(), mBuilder.build());
		
        Intent intent = new Intent(FINISH_ACTION);
        intent.putExtra(VIDEO, video);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        
	}
	
	public void updateNotification(int progress){
		mBuilder.setProgress(100, progress, false);
		mBuilder.setContentText(video.getStatusString());
		notificationManager.notify(getVideo().getId(), mBuilder.build());
	}
	
	/**
	 * Throttled to at most one broadcast and notification update per 300 ms. Calls in between are
	 * dropped, so some percentages are never sent.
	 */
	private void publishProgress(int progress){
		Calendar cal = Calendar.getInstance();
		long time=cal.getTime().getTime();
		// lastTime starts at 0, so the first call always passes.
		if(time-lastTime>300){
			lastTime=time;
			getVideo().setProgress(progress);
			getVideo().setDownloading(true);
			getVideo().setCompleted(false);
			
	        Intent intent = new Intent(DownloadService.PROGRESS_ACTION);
	        intent.putExtra(DownloadService.VIDEO, video);
	        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	        
	          
	        updateNotification(progress);
		}
	}

}
