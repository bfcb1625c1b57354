/*
 * Drives MainActivity together with its growth services under Robolectric's simulated clock. The
 * activity starts a service with a "register" or "unregister" command, and each test builds that
 * service from the very intent the activity started. Advancing the main looper then lets the
 * once-a-second crediting run. One test feeds a fake light sensor and follows the points across a
 * pause and a resume; the other runs with no light sensor, where the simulated service supplies
 * the readings.
 */
package edu.talleria.cs.mobile.plantsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ProgressBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GrowthServicesTest
{
	Application app = RuntimeEnvironment.getApplication();
	
	// The service intent MainActivity started last
	Intent startedService(Class<?> service, String command)
	{
		// getNextStartedService takes the oldest start off Robolectric's queue, so each call
		// consumes one start and the calls must follow the order in which the activity issued
		// them.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		assertEquals(command, intent.getStringExtra("command"));
		return intent;
	}
	
	static void seconds(int n)
	{
		// Runs every main-looper task due within n seconds of simulated time; no real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
	}
	
	@Test
	public void lightReadingsGrowThePlantOnceASecond()
	{
		// Declaring the feature and registering a light sensor makes the activity start
		// LightSensorService; the range of 1000 is what the bar's maximum is later checked
		// against.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT, true);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(light).setMaximumRange(1000);
		SensorManager sensors = app.getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(light);
		
		// A budget of 250000 keeps the watering limit out of reach, so every reading is credited
		// in full.
		ActivityController<MainActivity> activity = MainActivityTest.start(0, 250000);
		ServiceController<LightSensorService> service = 
			Robolectric.buildService(LightSensorService.class, startedService(LightSensorService.class, "register"))
			           .create().startCommand(0, 1);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {300}).build());
		seconds(1);
		assertEquals("Points: 300.0", MainActivityTest.text(activity.get(), R.id.textView1));
		ProgressBar bar = activity.get().findViewById(R.id.light_intensity);
		assertEquals(1000, bar.getMax());
		assertEquals(300, bar.getProgress());
		
		// While paused the points wait in the preferences
		activity.pause();
		service.withIntent(startedService(LightSensorService.class, "unregister")).startCommand(0, 2);
		seconds(2);
		assertEquals("Points: 300.0", MainActivityTest.text(activity.get(), R.id.textView1));
		// The last reading, 300, counted for each of the two paused seconds: 2 × 300 = 600, kept
		// in the preferences instead of shown.
		assertEquals(600, MainActivityTest.saved().getFloat("pendingPoints", -1), 0);
		
		activity.resume();
		service.withIntent(startedService(LightSensorService.class, "register")).startCommand(0, 3);
		seconds(1);
		// 1200 = 300 shown before the pause + 600 pending + 300 for the second after resuming.
		assertEquals("Points: 1200.0", MainActivityTest.text(activity.get(), R.id.textView1));
	}
	
	@Test
	public void withoutALightSensorGrowthIsSimulated()
	{
		ActivityController<MainActivity> activity = MainActivityTest.start(0, 250000);
		ServiceController<SimulateGrowthService> service = 
			Robolectric.buildService(SimulateGrowthService.class, startedService(SimulateGrowthService.class, "register"))
			           .create().startCommand(0, 1);
		seconds(1);
		
		float points = activity.get().currentPoints;
		// The simulated reading for the one second lies between 200 and 300, and the bar, with a
		// maximum of 500, shows it cut to an int.
		assertTrue(points >= 200 && points <= 300);
		ProgressBar bar = activity.get().findViewById(R.id.light_intensity);
		assertEquals(500, bar.getMax());
		assertEquals((int)points, bar.getProgress());
		
		// Once stopped, the service makes up no more readings
		service.destroy();
		seconds(2);
		assertEquals(points, activity.get().currentPoints, 0);
	}
}
