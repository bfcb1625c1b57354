/*
 * Checks how MainActivity handles growth batches without any service running. start() seeds the
 * preferences a previous run would leave, and send() hands the activity's handler a message shaped
 * like a service batch, calling handleMessage directly so it takes effect at once. The tests cover
 * the stage shown on opening, the cap the watering budget puts on credited points, watering to
 * restore that budget, and what reaching a new stage shows. GrowthServicesTest and TweetTest reuse
 * these helpers.
 */
package edu.talleria.cs.mobile.plantsim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	static SharedPreferences saved()
	{
		// The points, the watering budget and the pending points are all kept in the private
		// preferences file named "pendingPoints".
		return RuntimeEnvironment.getApplication().getSharedPreferences("pendingPoints", Context.MODE_PRIVATE);
	}
	
	// Starts the app as a previous run left it, with these points and watering budget saved
	static ActivityController<MainActivity> start(float points, float budget)
	{
		// commit() writes synchronously, so the values are in place before setup() takes the
		// activity through create, start and resume and it reads them.
		saved().edit().putFloat("currentPoints", points).putFloat("pointsBeforeWaterNeeded", budget).commit();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}
	
	// A batch as a growth service sends it
	static void send(MainActivity activity, float points)
	{
		Bundle b = new Bundle();
		b.putFloat("pendingPoints", points);
		// previousReading and maximumReading drive the light-intensity bar, here as progress 40 of
		// 500.
		b.putFloat("previousReading", 40);
		b.putFloat("maximumReading", 500);
		Message m = new Message();
		m.setData(b);
		activity.handler.handleMessage(m);
	}
	
	static String text(MainActivity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
	
	static int plantImage(MainActivity activity)
	{
		// Robolectric records the resource a drawable was loaded from, which lets the plant image
		// be compared by drawable id.
		return shadowOf(((ImageView)activity.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
	}
	
	@Test
	public void opensWithTheSavedPointsAndItsStage()
	{
		// 25000 saved points fall in stage 2; the budget plays no part, since no batch is sent.
		MainActivity activity = start(25000, 100).get();
		
		assertEquals("Points: 25000.0", text(activity, R.id.textView1));
		assertEquals(" Stage: 2", text(activity, R.id.stage));
		assertEquals(R.drawable.stage_2, plantImage(activity));
	}
	
	@Test
	public void creditsABatchUpToTheWateringBudget()
	{
		MainActivity activity = start(0, 300).get();
		View waterNotice = activity.findViewById(R.id.waterTextView);
		
		send(activity, 250);
		assertEquals("Points: 250.0", text(activity, R.id.textView1));
		assertEquals(View.INVISIBLE, waterNotice.getVisibility());
		
		send(activity, 250);
		// Budget 300: the first 250 leaves 50, so the second batch adds only 50, giving 300
		// points, a budget of 0 and the water notice shown.
		assertEquals("Points: 300.0", text(activity, R.id.textView1));
		assertEquals(View.VISIBLE, waterNotice.getVisibility());
		assertEquals(300, saved().getFloat("currentPoints", -1), 0);
		assertEquals(0, saved().getFloat("pointsBeforeWaterNeeded", -1), 0);
		
		ProgressBar bar = activity.findViewById(R.id.light_intensity);
		assertEquals(500, bar.getMax());
		// The bar shows the batch's previousReading, not the points.
		assertEquals(40, bar.getProgress());
	}
	
	@Test
	public void wateringLetsTheNextBatchGrowThePlant()
	{
		MainActivity activity = start(0, 0).get();
		send(activity, 250);
		// With a budget of 0 nothing of the batch is credited.
		assertEquals("Points: 0.0", text(activity, R.id.textView1));
		
		ViewGroup layout = (ViewGroup)activity.findViewById(R.id.stage).getParent();
		// The last child of the layout holding the stage text is the watering control; after the
		// click the budget is POINTS_BEFORE_WATERING_NEEDED, and the next 250 are credited in full
		// and taken from it.
		layout.getChildAt(layout.getChildCount() - 1).performClick();
		send(activity, 250);
		
		assertEquals("Points: 250.0", text(activity, R.id.textView1));
		assertEquals(activity.POINTS_BEFORE_WATERING_NEEDED - 250, saved().getFloat("pointsBeforeWaterNeeded", -1), 0);
	}
	
	@Test
	public void aNewStageShowsAToastANotificationAndTheNextPlant()
	{
		MainActivity activity = start(900, 1000).get();
		// 900 + 200 = 1100 points, within the budget of 1000, crosses into stage 1.
		send(activity, 200);
		
		assertEquals("Congrats, your plant has reached stage 1!", ShadowToast.getTextOfLatestToast());
		assertEquals(" Stage: 1", text(activity, R.id.stage));
		assertEquals(R.drawable.stage_1, plantImage(activity));
		Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals(MainActivity.class.getName(), 
		             shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		
		int[] levels = activity.levelPoints;
		// One point below levelPoints[0] is level 0, one below levelPoints[1] is level 1, and
		// exactly levelPoints[3] is already level 4, so reaching a threshold advances the level.
		assertEquals(0, activity.getLevel(levels[0] - 1));
		assertEquals(1, activity.getLevel(levels[1] - 1));
		assertEquals(4, activity.getLevel(levels[3]));
	}
}
