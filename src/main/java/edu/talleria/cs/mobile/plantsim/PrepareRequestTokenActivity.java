package edu.talleria.cs.mobile.plantsim;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs the user in to Twitter with OAuth: it opens the authorization page in the browser, which
 * comes back to this activity through CALLBACK_URL. Then it saves the access token and sends the
 * tweet it was started with ("tweet_msg").
 */
public class PrepareRequestTokenActivity extends Activity 
{
	static final String CALLBACK_URL = "plantsim-oauth://callback";
	
	Twitter twitter = new TwitterFactory().getInstance();
	RequestToken requestToken;
	String tweetMsg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		tweetMsg = getIntent().getStringExtra("tweet_msg");
		
		// Network activity stays off the main thread
		new Thread() 
		{
			@Override
			public void run() 
			{
				try 
				{
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL())));
				} 
				catch (Exception ex) 
				{
					Log.e("PlantSim", "Could not get a request token", ex);
					finish();
				}
			}
		}.start();
	}
	
	// The browser comes back here with the callback URL once the user has answered
	@Override
	public void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		final String verifier = uri == null ? null : uri.getQueryParameter("oauth_verifier");
		
		// Without a verifier the user declined, and nothing is saved
		if (verifier != null)
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			new Thread() 
			{
				@Override
				public void run() 
				{
					try 
					{
						AccessToken token = twitter.getOAuthAccessToken(requestToken, verifier);
						prefs.edit().putString(TwitterUtils.ACCESS_TOKEN, token.getToken())
						            .putString(TwitterUtils.ACCESS_TOKEN_SECRET, token.getTokenSecret())
						            .commit();
						TwitterUtils.sendTweet(prefs, tweetMsg);
					} 
					catch (Exception ex) 
					{
						Log.e("PlantSim", "Could not sign in or tweet", ex);
					}
				}
			}.start();
		}
		
		finish();
	}
}
