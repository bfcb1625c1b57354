/*
 * Generates a random reading of 200 to 300 each second for devices without a light sensor, which
 * is when MainActivity starts this service. Each reading is added to pending points, which are
 * sent with the reading and a fixed maximum of 500 to the registered Messenger and cleared only on
 * a successful send. The total is persisted to the same "pendingPoints" file LightSensorService
 * uses, so both services resume from one shared total.
 */
package edu.talleria.cs.mobile.plantsim;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class SimulateGrowthService extends Service implements Runnable 
{
	SharedPreferences.Editor prefsEditor;
	float pendingPoints = 0;
	float previousReading = 0;
	float maximumReading = 0;
	int Min = 200;
	int Max = 300;
		
	Handler repeatHandler = new Handler();
	Messenger activityMessenger = null;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Fixed so the activity's bar spans 0 to 500 around readings of 200 to 300.
		maximumReading = 500;
		
		repeatHandler.postDelayed(this, 1000);
		
		SharedPreferences prefs = getSharedPreferences("pendingPoints", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		pendingPoints = prefs.getFloat("pendingPoints", 0);
	}
	
	@Override
	public void onDestroy() 
	{
		repeatHandler.removeCallbacks(this);
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// the only command we support is "register"
		if (intent != null)
		{
		  // Only "register" is acted on; any other command leaves the messenger as it is.
		  if(intent.getStringExtra("command").equals("register"))
		  {
			activityMessenger = intent.getParcelableExtra("messenger");
		  }
		}
		
		return START_STICKY;
	}		
	
	// This gets triggered by the handler loop
	@Override
	public void run() 
	{
		// Math.random() lies in [0,1), so times 101 truncates to 0..100, giving a reading of
		// 200..300 inclusive.
		previousReading = Min + (int)(Math.random() * ((Max-Min) + 1));
		pendingPoints += previousReading;
		
		if (activityMessenger != null)
		{
			Message m = new Message();
			Bundle b = new Bundle();
			b.putFloat("maximumReading", maximumReading);
			b.putFloat("pendingPoints", pendingPoints);
			b.putFloat("previousReading", previousReading);
			m.setData(b);
                                  
			try 
			{
				activityMessenger.send(m);
				
				// Only clear the pending points if they were successfully sent to the
				// Activity
				pendingPoints = 0;
			}
			catch (RemoteException e) 
			{
				activityMessenger = null;
			}
		}
		
		prefsEditor.putFloat("pendingPoints", pendingPoints);
		prefsEditor.commit();
		
		repeatHandler.postDelayed(this, 1000);
	}
}
