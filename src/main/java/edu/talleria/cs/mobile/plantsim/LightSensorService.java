/*
 * Reads the light sensor and, once a second on the main thread's handler, adds the latest lux
 * reading to a running point total. Each tick sends the total, the last reading and the sensor's
 * maximum range to the Messenger an activity registered through startService commands. The total
 * is zeroed only if that send succeeds. Otherwise it is written to the "pendingPoints" preferences
 * file each tick and reloaded in onCreate, so points survive the service being recreated.
 */
package edu.talleria.cs.mobile.plantsim;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class LightSensorService extends Service implements SensorEventListener,  
                                                           Runnable
{
	SharedPreferences.Editor prefsEditor;
	/**
	 * Points accrued since the last successful send; e.g. a steady 300 lux reading adds 300 per
	 * tick.
	 */
	float pendingPoints = 0;
	/**
	 * Latest lux value; run reuses it every tick until the sensor reports a change.
	 */
	float previousReading = 0;
	float maximumReading = 0;
	
	Handler repeatHandler = new Handler();
	
	Messenger activityMessenger = null;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		SensorManager sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE); 
		Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT); 
		
		maximumReading = lightSensor.getMaximumRange();
		   
		sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_GAME); 
		
		// Starts the one-second loop; run reposts itself at its end, and onDestroy removes it.
		repeatHandler.postDelayed(this, 1000);
		
		SharedPreferences prefs = getSharedPreferences("pendingPoints", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		pendingPoints = prefs.getFloat("pendingPoints", 0);
	}
	
	@Override
	public void onDestroy() 
	{
		SensorManager sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE); 
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT); 
           
        sensorManager.unregisterListener(this, lightSensor); 
        repeatHandler.removeCallbacks(this);

		
		super.onDestroy();
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Register or unregister the Activity's messenger
		if (intent != null)
		{
		  if(intent.getStringExtra("command").equals("register"))
		  {
			activityMessenger = intent.getParcelableExtra("messenger");
		  }
		  else
		  {
            // Unregister clears the messenger only when the one sent equals the one held;
            // otherwise the held one stays.
            if (activityMessenger != null && intent.getStringExtra("command").equals("unregister"))
            {
		       Messenger m = intent.getParcelableExtra("messenger");
		       if (activityMessenger.equals(m))
		         activityMessenger = null;
            }
		  }
		}
		
		// START_STICKY asks the system to restart the service after it is killed; such a restart
		// can deliver a null intent, which the check above skips.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, 
								  int accuracy) 
	{
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		if (event.sensor.getType() == Sensor.TYPE_LIGHT) 
		{
			previousReading = event.values[0];
			Log.i("PlantSim", previousReading + " at " + event.timestamp/1000000000);
		}
	}
	
	// This gets triggered by the handler loop
	@Override
	public void run() 
	{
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
				// A dead receiver is dropped, so points keep accumulating and persisting until an
				// activity registers again.
				activityMessenger = null;
			}
		}
		
		prefsEditor.putFloat("pendingPoints", pendingPoints);
		prefsEditor.commit();
		
		repeatHandler.postDelayed(this, 1000);
	}
}
