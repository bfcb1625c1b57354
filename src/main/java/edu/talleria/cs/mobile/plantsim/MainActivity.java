/*
 * Shows the plant's points, growth stage and latest light level, fed by one of two background
 * services. onResume starts LightSensorService if the device has a light sensor, otherwise
 * SimulateGrowthService, passing a Messenger on handler so each one-second tick arrives in
 * handleMessage. handleMessage caps the new points by the remaining watering budget, adds them to
 * currentPoints, saves both in the "pendingPoints" preferences file the services also use, and
 * calls updateUI. updateUI recomputes the stage with getLevel and, on a change, shows a toast and
 * notification, swaps the image and may post a tweet.
 */
package edu.talleria.cs.mobile.plantsim;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity 
{
	/**
	 * Points the plant may still earn before it needs watering; the stored default is 0, so
	 * nothing is credited until waterPlant sets it to POINTS_BEFORE_WATERING_NEEDED.
	 */
	float pointsBeforeWaterNeeded;
	final int POINTS_BEFORE_WATERING_NEEDED = 250000;
	
	float currentPoints = 0;
	int currentLevel = 0;
	/**
	 * Stage thresholds from the resource array; getLevel reads them in order.
	 */
	int levelPoints[];
	
	ProgressBar bar;
	TextView levelText;
	TextView pointText;
	TextView waterText;
	ImageView treeImage;
	SharedPreferences.Editor prefsEditor;
	
	Handler handler = new Handler()
	{
		@Override
        public void handleMessage(Message msg) 
		{
			float pendingPoints;
			
			Bundle b = msg.getData();
			
			pendingPoints = b.getFloat("pendingPoints");
			
			// If the batch would use up the budget, only the remainder is credited and the water
			// prompt appears; e.g. budget 200 and pending 300 credits 200 and leaves 0, so later
			// batches credit nothing until watering.
			if (pendingPoints >= pointsBeforeWaterNeeded)
			{
				pendingPoints = pointsBeforeWaterNeeded;
				waterText.setVisibility(View.VISIBLE);
			}
			else
			{
				waterText.setVisibility(View.INVISIBLE);
			}
			
			pointsBeforeWaterNeeded -= pendingPoints;

			currentPoints += pendingPoints;
			// Saved on every message so the totals survive the activity being destroyed.
			prefsEditor.putFloat("currentPoints", currentPoints);
			prefsEditor.putFloat("pointsBeforeWaterNeeded", pointsBeforeWaterNeeded);
			prefsEditor.commit();
			
			// The bar shows the raw reading against the service's maximum, both truncated to int.
			bar.setMax((int)b.getFloat("maximumReading"));
			bar.setProgress((int)b.getFloat("previousReading"));
			
			updateUI();					
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		bar = findViewById(R.id.light_intensity);
		pointText = findViewById(R.id.textView1);
		treeImage = findViewById(R.id.imageView1);
		levelText = findViewById(R.id.stage);
		waterText = findViewById(R.id.waterTextView);
		
		SharedPreferences prefs = getSharedPreferences("pendingPoints", MODE_PRIVATE);
		
		currentPoints = prefs.getFloat("currentPoints", 0);
		pointsBeforeWaterNeeded = prefs.getFloat("pointsBeforeWaterNeeded", 0);

		pointText.setText("Points: " + currentPoints);
		prefsEditor = prefs.edit();
		
		// Retrieve the levels from a standard Android resource array and copy them into our array
		levelPoints = getResources().getIntArray(R.array.level_points);
		
		// The switch below covers stages 0 to 4; any higher stage leaves the image as the layout
		// set it.
		currentLevel = getLevel(currentPoints);
		
		// Choose the correct icon for the level of the plant
		switch(currentLevel)
		{
		  case 0:
	        treeImage.setImageResource(R.drawable.stage_0);
	        break;
		  case 1:
			treeImage.setImageResource(R.drawable.stage_1);
			break;
		  case 2:
			treeImage.setImageResource(R.drawable.stage_2);
			break;
		  case 3:
			treeImage.setImageResource(R.drawable.stage_3);
			break;
		  case 4:
			treeImage.setImageResource(R.drawable.stage_4);
			break;
		  default:
			break;
		}
		
		levelText.setText(" Stage: " + currentLevel);
	}
	
	@Override 
	protected void onResume() 
	{
		super.onResume();
		
		// onPause repeats this feature check so register and unregister reach the same service.
		boolean light_sensor = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
		
		if (light_sensor)
		{
		  Intent i = new Intent(this, LightSensorService.class);
		  i.putExtra("command", "register");
		  // A new Messenger on the same handler is built each time; the service keeps only the
		  // latest registration.
		  i.putExtra("messenger",  new Messenger(handler));
		  startService(i);
		}
		else
		{
		  Intent i = new Intent(this, SimulateGrowthService.class);
		  i.putExtra("command", "register");
		  i.putExtra("messenger",  new Messenger(handler));
		  startService(i);
		}		
	}		
	
	@Override
    protected void onPause() 
	{
		// Only the light-sensor service acts on "unregister"; SimulateGrowthService keeps its
		// messenger while paused.
		boolean light_sensor = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
		
		if (light_sensor)
		{
		  Intent i = new Intent(this, LightSensorService.class);
		  i.putExtra("command", "unregister");
		  i.putExtra("messenger",  new Messenger(handler));
		  startService(i);
		}
		
		super.onPause();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	public void waterPlant(View v) 
	{
		// Refills the budget; any points still left in it are replaced, not added to.
		pointsBeforeWaterNeeded = POINTS_BEFORE_WATERING_NEEDED;
	}

	/**
	 * Counts thresholds reached from the start of the array and stops at the first one missed;
	 * e.g. with thresholds {100, 1000, 5000} and 1200 points the loop sets 1, then 2, then breaks,
	 * returning stage 2. Fewer points than the first threshold give 0.
	 */
	int getLevel(float points)
	{
		int newLevel = 0;
		
		for (int i = 0; i < levelPoints.length; i++)
		{
			if (points >= levelPoints[i])
				newLevel = i + 1;
			else
			  break;
		}
		
		return newLevel;
	}
	
	void updateUI()
	{
		pointText.setText("Points: " + currentPoints);
	
		int newLevel = getLevel(currentPoints);
		
		// The user's plant has reached a new level
		if (newLevel != currentLevel)
		{
			Toast.makeText(this, "Congrats, your plant has reached stage " + newLevel + "!", 
					       Toast.LENGTH_LONG).show();
			
			
			// Create a notification saying the user has leveled up their plant!
			NotificationManager notificationManager = 
					(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
			// Create an auto-cancelling notification
			Notification notification = new Notification(R.drawable.ic_launcher, "Plant Simulator",
															System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
			// Create a PendingIntent for relaunching the main activity of the application
			Intent intent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
                                                           
			// Set the notification's text and launch intent, then send it to the NotificationManager 
			notification.setLatestEventInfo(this, "Congrats!", "Your plant has reached stage " + newLevel, contentIntent);
		    notification.number++;
		    	
		    // The fixed id 0 makes each new stage notification replace the previous one instead of
		    // stacking.
		    notificationManager.notify(0, notification);
		    
		    // Change the tree icon as a visual indicator of growth
		    switch(newLevel)
		    {
		      case 0:
			    treeImage.setImageResource(R.drawable.stage_0);
			    break;				
		      case 1:
		        treeImage.setImageResource(R.drawable.stage_1);
			    break;
		      case 2:
			    treeImage.setImageResource(R.drawable.stage_2);
			    break;
		      case 3:
		    	treeImage.setImageResource(R.drawable.stage_3);
		    	break;
		      case 4:
		    	treeImage.setImageResource(R.drawable.stage_4);
		    	break;
		      default:
		    	break;
		    }
		    
		    // Check if the user has Twitter support enabled
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    
			// If the user has network access and Twitter support, upload an update
		    if (isNetworkAvailable())
		    {
			  // Tweeting is on by default when the preference was never set.
			  if (prefs.getBoolean("useTwitter", true))
			  {
				  if (TwitterUtils.isAuthenticated(prefs))
				  {
				    sendTweet("My plant just grew to Stage " + newLevel + "! #PlantSimulator");
				  }
				  else
				  {
					// If the user hasn't yet authenticated with Twitter, start the process 
				    Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
				    // Users not yet authenticated are sent to PrepareRequestTokenActivity, with
				    // the message carried in the "tweet_msg" extra.
				    i.putExtra("tweet_msg", "My plant just grew to Stage " + newLevel + "! #PlantSimulator");
				    startActivity(i);
				  }
			  }
			 }
		  }
		
		  // Stored after the checks above so the next call compares against this stage.
		  currentLevel  = newLevel;
		  levelText.setText(" Stage: " + currentLevel);
	  }
	
	private boolean isNetworkAvailable() 
	{
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // No active network, or one not yet connected, counts as unavailable and skips tweeting.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	void sendTweet(final String msg) 
	{
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    // Launch a new thread to avoid network activity in the main activity thread
	    Thread t = new Thread() 
	    {
	        @Override
	        public void run() 
	        {
	            try 
	            {
				  // Upload the tweet with the user's previously-dispensed API credentials
		          TwitterUtils.sendTweet(prefs, msg);
	            } 
	            catch (Exception ex) 
	            {
	              // Failures are only logged; the message is not retried.
	              ex.printStackTrace();
	            }
	        }
	    };
	    
	    // The thread is not joined, so updateUI returns before the upload finishes.
	    t.start();
	}
}
