package com.sytera.rexracer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sytera.dynamicads.WebAccess;
import com.sytera.dynamicads.WebData;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {

	// Use your PROJECT ID from Google API as senderId
	public static String senderId = "senderId not set";
	// Use your server url
	public static String serverUrl = "serverUrl not set";
	
	@Override
	public void onRegistered(Context context, String registrationId) {
		String deviceKey = context.getSharedPreferences("Server", Context.MODE_PRIVATE).getString("deviceKey", "");
		
		WebData[] data = new WebData[3];
		data[0] = new WebData("_function", "External_PushToken");
		data[1] = new WebData("token", registrationId);
		data[2] = new WebData("deviceKey", deviceKey);
		
		String serverResponse = WebAccess.sendRequest(data, serverUrl);
		Log.v("GCM", "Token: " + serverResponse);

		SharedPreferences settings = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("id", serverResponse);
		editor.commit();


		String gcmid = GCMRegistrar.getRegistrationId(context);
		if (gcmid.equals("") == false)
		{
			Log.v("GCM", "GCM Established: "+gcmid);
			UnityPlayer.UnitySendMessage("PushNotifications", "GcmidRegistered", gcmid);

		}

	}

	@Override
	protected String[] getSenderIds(Context context) {
		return new String[] {senderId};
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.v("GCM", "An error occurred");

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.v("GCM", "Push Notification recieved.");

		Bundle extras = intent.getExtras();

		String title = extras.getString("title");
		String body = extras.getString("message");
		String link = extras.getString("url");
		String icon = extras.getString("icon");
		String img = extras.getString("img");


		boolean canSendPush = checkIfHasSentAlreadyRecently(context);
		
		if (canSendPush && !checkIfAppInstalled(link))
		{
			generateNotification(context, title, body, link, icon, img);
		}


	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.v("GCM", "Unregisted.");

	}

	@SuppressLint("NewApi")
	public void generateNotification(Context context, String title, String body, String link, String iconUrl, String imgUrl) {

		Bitmap iconImg = getBitmapFromURL(iconUrl);
		Bitmap imgImg = getBitmapFromURL(imgUrl);

		if (iconImg != null)
		{
			if (imgImg != null)
			{
				//get the small icon.
				Resources resources = context.getResources();

				int iconId = resources.getIdentifier("ic_notif", "drawable", context.getPackageName());



				//convert icon to correct dpi.
				float density = context.getResources().getDisplayMetrics().density;
				int iconSize = 64; // 64x64
				int finalIconSize = (int)(iconSize*density);
				iconImg  = Bitmap.createScaledBitmap(iconImg, finalIconSize, finalIconSize, false);


				Log.w("GCM", "Preparing notification. using icon img " + imgUrl);


				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+link));
				PendingIntent pIntent = PendingIntent.getActivity(context, 0,
						intent, 0);

				
				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setContentTitle(title)
				.setSmallIcon(iconId)
				.setLargeIcon(iconImg)       
				.setContentText(body);

				NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
				style.bigPicture(imgImg);                 
				style.setBigContentTitle(title);   

				mBuilder.setStyle(style);
				
				mBuilder.setContentIntent(pIntent);
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mBuilder.setSound(notification);


				NotificationManager mNotificationManager =
						(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				Notification notif = mBuilder.build();
				notif.vibrate = new long[] {500, 200, 200, 500};
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					notif.priority = Notification.PRIORITY_HIGH; 
				mNotificationManager.notify(101, notif);


				//track so it's not too spammy
				writeToFile(context, context.getPackageName() + "//" + System.currentTimeMillis());
			}
			else
			{
				Log.w("GCM", "Large image is null using link: " + imgUrl);
			}
		}
		else
		{
			Log.w("GCM", "Icon image is null using link: " + iconUrl);
		}

	}

	private static Bitmap getBitmapFromURL(String link)
	{
		Bitmap bitmap = null;
		HttpURLConnection connection = null;


		try {
			URL url = new URL(link);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
			Log.w("GCM", "Notification image downloaded " + bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return bitmap;
	}

	private boolean checkIfHasSentAlreadyRecently(Context context)
	{
		boolean canSendPush = true;

		String notifFile = readFromFile(context);
		Log.v("GCM", "Notifications File: " + notifFile);
		if (notifFile != null && notifFile.length() > 0)
		{
			String[] parts = notifFile.split("//");  	
			if (parts.length > 1)
			{
				String lastNotificationTimeStr = parts[1];
				long lastNotificationTime = Long.parseLong(lastNotificationTimeStr);

				long difference = System.currentTimeMillis() - lastNotificationTime;

				Log.v("GCM", "time since last notification: "+ difference);

				if (difference < 6 * 60 * 60 * 1000)
				{		
					canSendPush = false;
				}
			}
		}

		return canSendPush;


	}


	private boolean checkIfAppInstalled(String appPackage)
	{
		boolean appInstalled = false;

		PackageManager pm = getApplicationContext().getPackageManager();

		List<ApplicationInfo> appInfo = pm.getInstalledApplications(0);


		for (int i = 0; i < appInfo.size(); i++) 
		{
			if (appInfo.get(i).packageName.equals(appPackage))
			{
				appInstalled = true;
				break;
			}
		}

		return appInstalled; 
	}

	private void writeToFile(Context context, String data) {

		String path = getFilePathAndEnsureItExists();

		//write it 
		if (path != null)
		{
			try {

				File myFile = new File(path);
				FileOutputStream fos = new FileOutputStream(myFile);

				if (fos != null) {

					OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
					Log.v("GCM", "Writing data to file: " + data);
					try {
						outputStreamWriter.write(data);
						outputStreamWriter.close();

					}
					catch (IOException e) {
						e.printStackTrace();
					} 
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}


		}



	}

	private String readFromFile(Context context) {

		String ret = "";

		try {
			String path = getFilePathAndEnsureItExists();
			if (path == null) {
				return ret;
			}

			InputStream inputStream = new FileInputStream(path);

			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
			Log.e("GCM", "FileNotFoundException: File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("GCM", "IOException: Can not read file: " + e.toString());
		}

		return ret;
	}

	private String getFilePathAndEnsureItExists()
	{
		String pathDir = Environment.getExternalStorageDirectory().toString() + "/prefs/gcm/";

		String path = pathDir + "config.txt";
		Log.v("GCM", "Path Dir: " + pathDir);

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			File folder = new File(pathDir);
			boolean success = true;
			if (!folder.exists()) {
				success = folder.mkdirs();
			}

			if (success)
			{
				File myFile = new File(path);
				if (!myFile.exists())
				{
					try {
						myFile.createNewFile();
					} catch (IOException e) {
						return null;
					}
				}
				return path;
			}
		}

		return null;
	}

}
