/*
 * Runs as a queued background service that handles C2DM registration replies, push intents and
 * alarm-driven local notifications, while its static methods let the game register for push,
 * schedule and cancel alarms, and keep small per-type JSON files. runIntentInService takes a
 * shared wake lock before starting the service, and onHandleIntent releases it when handling
 * finishes. Each scheduled alarm's time stamp is appended to local_notify.txt, so
 * CancelAllLocalNotifications can rebuild and cancel every pending alarm. Push state is kept in
 * the "push_notifications" preferences, which the registration handler and the register,
 * unregister and query methods all share. init must run first, because the static methods use the
 * stored context and system services.
 */
package com.evrevel.igl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evrevel.Knights.Knights;
import com.evrevel.Knights.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the push message.
 * handles local and c2dm notifications
 */
public final class iglNotificationService extends IntentService {

    /**
     * Created lazily and shared by all intents. Each runIntentInService acquires it once, and the
     * matching release happens in onHandleIntent's finally block.
     */
    private static PowerManager.WakeLock sWakeLock;
    /**
     * The class object serves as the lock, guarding wake-lock creation and release.
     */
    private static final Object LOCK = iglNotificationService.class;
    
    /**
     * Type ids run from 0 to 14. NOTIF_TYPECOUNT bounds the loop that deletes the per-type files.
     */
    public static final int NOTIF_HP_FULL				= 0;
    public static final int NOTIF_REMINDER				= 1;
   	public static final int NOTIF_EXPANSION_COMPETE	= 2;
   	public static final int NOTIF_BUILDINGS_READY		= 3;
   	public static final int NOTIF_FUSION_COMPLETE		= 4;
   	public static final int NOTIF_CRAFT_COMPLETE		= 5;
   	public static final int NOTIF_BREW_COMPLETE		= 6;
   	public static final int NOTIF_CONSTRUCTION_COMPLETE= 7;
   	public static final int NOTIF_CHANCECHEST_READY	= 8;
   	public static final int NOTIF_ARENATOKEN			= 9;
   	public static final int NOTIF_DAILYGIFT			= 10;
   	public static final int NOTIF_QUEST				= 11;
   	public static final int NOTIF_REGULARKEY			= 12;
   	public static final int NOTIF_ENCHANTEDKEY			= 13;
   	public static final int NOTIF_FRIENDREQUEST		= 14;
    public static final int NOTIF_TYPECOUNT			= 15;
    
    /**
     * Set by init. Scheduling and cancelling do nothing while m_alarmManager is null, but the
     * other static methods dereference m_mainContext directly.
     */
    private static iglActivity 		m_mainContext 			= null;
    private static AlarmManager 	m_alarmManager 			= null;
    private static NotificationManager 	m_notificationManager 	= null;
    
    /**
     * Prefix for the per-type JSON files. Type 3, for example, maps to FILENAME + "_3".
     */
    public static String FILENAME = "hello_file";
    
    static void init(iglActivity context) {
    	m_mainContext 			= context;
    	m_alarmManager 			= (AlarmManager)m_mainContext.getSystemService(Context.ALARM_SERVICE);
    	m_notificationManager 	= (NotificationManager)m_mainContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }    
    
    public iglNotificationService() {
        super("Notification Service");
    }

    /**
     * The lock is acquired before startService so the device stays awake until onHandleIntent
     * releases it. The intent is redirected to this class by setting its component.
     */
    static void runIntentInService(Context context, Intent intent) {
        synchronized (LOCK) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iglNotificationService");
            }
        }
        sWakeLock.acquire();
        intent.setClassName(context, iglNotificationService.class.getName());
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the IntentService worker thread. An unrecognised
        // action is ignored, but the wake lock is still released.
        try {
            String action = intent.getAction();
            if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
                handleRegistration(intent);
            } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            	handlePushNotification(intent);
            } else if(action.equals("com.evrevel.igl.NOTIFICATION")){
            	handleLocalNotification(intent);
            }
        } finally {
            synchronized (LOCK) {
                sWakeLock.release();
            }
        }
    }
    
    /**
     * Handles a registration event.
     * This function is called when the application receives a registration from c2dm.
     */
    private void handleRegistration(Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");
        
        if (registrationId != null)
        {
        	// Records that an ID was actually received. RegisterForPushNotifications checks this
        	// "registered" flag.
        	SharedPreferences pref = getSharedPreferences("push_notifications", Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = pref.edit();
        	editor.putBoolean("registered",true);
        	editor.putString("registration_id",registrationId);
        	editor.commit();
        }
        
        if(unregistered != null)
        {
        	SharedPreferences pref = getSharedPreferences("push_notifications", Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = pref.edit();
        	editor.putBoolean("registered",false);
        	editor.commit();
        }
        
        // SERVICE_NOT_AVAILABLE is not logged; any other error text is.
        if (error != null && !"SERVICE_NOT_AVAILABLE".equals(error)) {
            Log.i("iglIntentService", "Received error: " + error);
        }
    }
    
    private void handlePushNotification(Intent intent) {	
    }

    private void handleLocalNotification(Intent intent) {
    	
        // Both extras are put there by ScheduleLocalNotification.
        String body = intent.getExtras().getString("notification_body");
        Log.i("iglIntentService",body);
        int time_stamp = intent.getExtras().getInt("time_stamp");
        
        NotificationCompat.Builder noti = new NotificationCompat.Builder(this.getApplicationContext());
        noti.setContentTitle("Knights");
        noti.setContentText(body);
        noti.setSmallIcon(R.drawable.icon);
        // Converts the time stamp from seconds to milliseconds. The long literal avoids int
        // overflow: 3000000 s becomes 3000000000 ms, which is above Integer.MAX_VALUE.
        noti.setWhen(time_stamp*1000L);
        
        // Opening the notification brings the game activity to the front
        Intent resultIntent = new Intent(this, Knights.class);
        // Brings an existing game activity to the front instead of stacking a new copy.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every local notification shares request code 0, so FLAG_UPDATE_CURRENT reuses one
        // content intent for all of them.
        noti.setContentIntent(PendingIntent.getActivity(this, 0, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT));
        
        //setting additional notification options --//
        Notification notification = noti.build();
        // Makes the notification dismiss itself when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the time stamp. A second alarm with the same stamp replaces it,
        // and CancelLocalNotification removes it by that stamp.
        notificationManager.notify(time_stamp, notification);
    }
    
    /*-----------------------------------------------------------------------------------------------------
     * Activity Interface Including Ability to Register for Push Notifications
     *-----------------------------------------------------------------------------------------------------*/
    
    public static void RegisterForPushNotifications(int sender_id)
    {
    	// Sends a registration request unless an ID has already arrived for this same sender.
    	// "enabled" records that registration was requested, while "registered" is set only when
    	// handleRegistration receives an ID.
    	SharedPreferences pref = m_mainContext.getSharedPreferences("push_notifications", Context.MODE_PRIVATE);
    	
    	boolean enabled = pref.getBoolean("registered", false);
        int id = pref.getInt("sender_id", -1);
    	if(!enabled || id != sender_id)
    	{
	        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
	        // The C2DM protocol expects this "app" pending intent, which identifies the requesting
	        // application.
	        registrationIntent.putExtra("app",PendingIntent.getBroadcast(m_mainContext.getApplicationContext(),0,new Intent(),0));
	        registrationIntent.putExtra("sender",String.valueOf(sender_id));
	        m_mainContext.startService(registrationIntent);
	        
	        SharedPreferences.Editor editor = pref.edit();
	    	editor.putBoolean("enabled",true);
	    	editor.putInt("sender_id",sender_id);
	    	editor.commit();
    	}
    }
    
    public static void UnRegisterForPushNotifications()
    {
    	// Clears "enabled" immediately. "registered" is cleared only when handleRegistration
    	// receives the unregistered reply.
    	Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage("com.google.android.gsf");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(m_mainContext.getApplicationContext(), 0, new Intent(), 0));
		m_mainContext.startService(unregIntent);
		
    	SharedPreferences pref = m_mainContext.getSharedPreferences("push_notifications", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putBoolean("enabled",false);
    	editor.commit();
    }
    
   public static boolean IsRegisterdForPushNotifications()
   {
	   // Reads "enabled", so it reports that registration was requested and not revoked, not that
	   // an ID was received.
	   SharedPreferences pref = m_mainContext.getSharedPreferences("push_notifications", Context.MODE_PRIVATE);
	   return pref.getBoolean("enabled", false);
   }
    
    /*-----------------------------------------------------------------------------------------------------
     * Local Notification Activity Interface including ability to set, cancel all, and cancel local notification.
     *-----------------------------------------------------------------------------------------------------*/

    public static void ScheduleLocalNotification(int time_stamp, String body)
    {
    	// Does nothing before init.
    	if(m_alarmManager != null){
            Intent intent = new Intent("com.evrevel.igl.NOTIFICATION");
            intent.putExtra("notification_body", body);
            intent.putExtra("time_stamp", time_stamp);
            // Using the time stamp as the request code gives each stamp its own pending intent.
            // Scheduling the same stamp again updates that intent's extras.
            PendingIntent sender = PendingIntent.getBroadcast(m_mainContext, time_stamp, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Records the stamp so CancelAllLocalNotifications can find this alarm later.
            LogTimeStamp(time_stamp);
            // Fires at a wall-clock time in milliseconds and wakes the device if it is asleep.
            m_alarmManager.set(AlarmManager.RTC_WAKEUP, time_stamp*1000L,sender);
    	}
    }

    /**
     * Turns the type's JSON file into a key-to-number map. A missing or empty file gives an empty
     * map. A non-numeric value throws inside the try, so the map keeps only the entries read
     * before it.
     */
    public static Map<String, Double> getLog(int timeType,Context con)
	{
    	Map<String, Double> map = new HashMap<String, Double>();
    	String data = readJSON(timeType,con);
    	int stringLength = data.length();

    	try {

    		if (stringLength > 0) {
    			JSONObject jObject = new JSONObject(data);
    			
				Iterator<?> keys = jObject.keys();

				while( keys.hasNext() ){
				    String key = (String)keys.next();
				    Double value = jObject.getDouble(key);
				    Log.i(iglNotificationService.class.getName(),key + ":" + value);
				    map.put(key, value);
				}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return map;
	}

	/**
	 * Replaces the type's file with the serialized object; it does not append.
	 */
	public static void writeJSON(int type, Context con, JSONObject jObject) {
		try {
			FileOutputStream fos = con.openFileOutput(FILENAME+"_"+type, Context.MODE_PRIVATE);
			fos.write(jObject.toString().getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string when the file is missing or a read fails. Lines are joined without
	 * separators.
	 */
	public static String readJSON(int type,Context con)
	{
		FileInputStream in;
		String result ="";

		File fl = con.getFileStreamPath(FILENAME+"_"+type);
		if(fl.exists())
		{
			try {
				in = con.openFileInput(FILENAME+"_"+type);
				InputStreamReader isr = new InputStreamReader ( in ) ;
				BufferedReader input = new BufferedReader ( isr );

				StringBuilder buffer = new StringBuilder();
				String line = null;

				while((line = input.readLine()) !=null ){
					buffer.append(line);
				}
				in.close();
				result = buffer.toString();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Removes the type's JSON file from app storage.
	 */
	public static void deleteFile(int type, Context c)
	{
		c.deleteFile(FILENAME+"_"+type);
	}
    
    /**
     * Rebuilds a pending intent that matches the scheduled one: same action and same request code,
     * with extras ignored when matching. It then cancels both the alarm and any notification
     * already shown with that id, and drops the stamp from the log.
     */
    public static void CancelLocalNotification(int time_stamp)
    {
    	if(m_alarmManager != null){
            Intent intent = new Intent("com.evrevel.igl.NOTIFICATION");
            PendingIntent sender = PendingIntent.getBroadcast(m_mainContext, time_stamp, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            m_alarmManager.cancel(sender);
            m_notificationManager.cancel(time_stamp);
            RemoveTimeStamp(time_stamp);
    	}
    }
    
    public static void CancelAllLocalNotifications()
    {
		try {
			File inputFile = new File(m_mainContext.getFilesDir(),"local_notify.txt");
			// A missing log file skips the per-alarm loop silently.
			DataInputStream datain = new DataInputStream(new FileInputStream(inputFile));
			try {
				while(true){
					// Reads stamps until the end of the file is reached.
					int time_stamp = datain.readInt();
					Log.i("iglNotificationService" , "removing: " + Integer.toString(time_stamp));
					
		            Intent intent = new Intent("com.evrevel.igl.NOTIFICATION");
		            PendingIntent sender = PendingIntent.getBroadcast(m_mainContext, time_stamp, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		            m_alarmManager.cancel(sender);
		            m_notificationManager.cancel(time_stamp);
				}
			} catch (EOFException e) {
				// The log is deleted only after every stamp has been read.
				datain.close();		
				inputFile.delete();
			}
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			
		}
		
        // Also removes shown notifications that are not in the log.
        m_notificationManager.cancelAll();
        // Deletes the JSON files for all types from 0 to 14.
        for(int i=0;i<NOTIF_TYPECOUNT;i++){
        	deleteFile(i,m_mainContext);
        }
    }
    
    /*-----------------------------------------------------------------------------------------------------
     * File IO functions for maintaining alarms
     *-----------------------------------------------------------------------------------------------------*/
    
    private static void LogTimeStamp(int time_stamp)
    {
		try {
			// Opens the log in append mode. Each stamp is a 4-byte big-endian int, and duplicate
			// stamps are kept.
			DataOutputStream dataout = new DataOutputStream(new FileOutputStream(new File(m_mainContext.getFilesDir(),"local_notify.txt"),true));
			dataout.writeInt(time_stamp);
			dataout.flush();
			dataout.close();
		} catch (FileNotFoundException e) {
			Log.i("iglNotificationService","failed to create/open local_notify.txt");
		} catch (IOException e) {
			Log.i("iglNotificationService","failed to add int to data stream");
		}
    }
    
    private static void RemoveTimeStamp(int time_stamp)
    {
		// Copies every stamp except the target into a temporary file, then renames that file over
		// the log, so all copies of the stamp are dropped. For example, [5, 9, 5] with 5 removed
		// becomes [9].
		try {
			File inputFile = new File(m_mainContext.getFilesDir(),"local_notify.txt");
			DataInputStream datain = new DataInputStream(new FileInputStream(inputFile));
			
			File tempFile = new File(m_mainContext.getFilesDir(),"local_notify_temp.txt");
			DataOutputStream dataout = new DataOutputStream(new FileOutputStream(tempFile));
			
			try {
				while(true){
					int val = datain.readInt();
					if(val != time_stamp) {
						dataout.writeInt(val);
					}
				}
			} catch (EOFException e) {
				datain.close();
				dataout.close();
				tempFile.renameTo(inputFile);
			}
		} catch (FileNotFoundException e) {
			Log.i("iglNotificationService","failed to create/open local_notify.txt");
		} catch (IOException e) {
			Log.i("iglNotificationService","failed to add int to data stream");
		}
    }
}
