/*
 * Follows a new stage into Twitter against a local TwitterApiStub. With a saved token the tweet is
 * posted directly; without one, PrepareRequestTokenActivity is started to sign in, and the
 * browser's side is played by fetching the authorize URL and handing its redirect back to the
 * activity. The stub's statuses queue shows what reached the API. Because sign-in and posting run
 * on their own threads, the tests wait on that queue, or poll for started activities, with
 * timeouts.
 */
package edu.talleria.cs.mobile.plantsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import twitterstub.TwitterApiStub;

@RunWith(RobolectricTestRunner.class)
public class TweetTest
{
	static final String TWEET = "My plant just grew to Stage 1! #PlantSimulator";
	static TwitterApiStub twitter;
	
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	
	@BeforeClass
	public static void startTwitter() throws Exception
	{
		twitter = new TwitterApiStub();
		// twitter4j reads its configuration once, at its first use
		System.setProperty("twitter4j.oauth.consumerKey", "stub-consumer-key");
		System.setProperty("twitter4j.oauth.consumerSecret", "stub-consumer-secret");
		System.setProperty("twitter4j.oauth.requestTokenURL", twitter.url + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", twitter.url + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", twitter.url + "/oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", twitter.url + "/1.1/");
	}
	
	@AfterClass
	public static void stopTwitter()
	{
		twitter.stop();
	}
	
	// Reaches stage 1 from a saved 900 points
	static void growToStage1()
	{
		// 900 saved + 200 in one batch = 1100 points, past the first threshold; the budget of 1000
		// lets all 200 count.
		MainActivityTest.send(MainActivityTest.start(900, 1000).get(), 200);
	}
	
	// The activity the sign-in thread starts: the browser
	static Intent awaitStarted(Activity activity) throws InterruptedException
	{
		// Up to 100 tries 100 ms apart, about 10 seconds, because the browser is started from the
		// sign-in thread only after the request token comes back.
		for (int i = 0; i < 100; i++)
		{
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null)
				return started;
			Thread.sleep(100);
		}
		throw new AssertionError("nothing was started");
	}
	
	ActivityController<PrepareRequestTokenActivity> signInFromANewStage() throws InterruptedException
	{
		growToStage1();
		Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PrepareRequestTokenActivity.class.getName(), signIn.getComponent().getClassName());
		// Without a saved token, reaching the stage starts the sign-in activity, carrying the
		// tweet text as tweet_msg for after sign-in.
		assertEquals(TWEET, signIn.getStringExtra("tweet_msg"));
		return Robolectric.buildActivity(PrepareRequestTokenActivity.class, signIn).setup();
	}
	
	@Test
	public void signedInANewStageIsTweeted() throws Exception
	{
		prefs.edit().putString("oauth_token", "token").putString("oauth_token_secret", "secret").commit();
		growToStage1();
		// Posting happens off the test thread, so the poll waits up to 10 seconds for the stub to
		// record it.
		assertEquals(TWEET, twitter.statuses.poll(10, TimeUnit.SECONDS));
	}
	
	@Test
	public void signingInSavesTheTokenAndSendsThePendingTweet() throws Exception
	{
		ActivityController<PrepareRequestTokenActivity> signIn = signInFromANewStage();
		Intent browser = awaitStarted(signIn.get());
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The request token came from the stub, so the browser is sent to the stub's authorize
		// page with that token.
		assertTrue(browser.getDataString().startsWith(twitter.url + "/oauth/authorize?oauth_token="));
		
		// The browser's part: the user signs in, and the page redirects to the app's callback
		HttpURLConnection page = (HttpURLConnection)new URL(browser.getDataString()).openConnection();
		// Redirects are not followed: the Location header holds the app's callback URL with
		// oauth_token and oauth_verifier, which the activity receives through newIntent as a
		// browser would deliver it.
		page.setInstanceFollowRedirects(false);
		signIn.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		
		assertEquals(TWEET, twitter.statuses.poll(10, TimeUnit.SECONDS));
		assertTrue(TwitterUtils.isAuthenticated(prefs));
		// The activity finishes right after starting the token exchange, not after the exchange
		// completes.
		assertTrue(signIn.get().isFinishing());
	}
	
	@Test
	public void aDeclinedSignInSavesNothing() throws Exception
	{
		ActivityController<PrepareRequestTokenActivity> signIn = signInFromANewStage();
		awaitStarted(signIn.get());
		// A callback with no oauth_verifier, as when the user declines, saves no token and still
		// finishes the activity.
		signIn.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PrepareRequestTokenActivity.CALLBACK_URL + "?denied=x")));
		
		assertFalse(TwitterUtils.isAuthenticated(prefs));
		assertTrue(signIn.get().isFinishing());
	}
	
	@Test
	public void noTweetWithTwitterOffOrWithoutANetwork() throws Exception
	{
		prefs.edit().putBoolean("useTwitter", false).commit();
		growToStage1();
		// With useTwitter false no sign-in activity is started at all.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		
		prefs.edit().putBoolean("useTwitter", true).putString("oauth_token", "token").putString("oauth_token_secret", "secret").commit();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		growToStage1();
		// Even with a token saved, no active network means no tweet; 2 seconds is the window in
		// which a post would have shown up.
		assertNull(twitter.statuses.poll(2, TimeUnit.SECONDS));
	}
}
