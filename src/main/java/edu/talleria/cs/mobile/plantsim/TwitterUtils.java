package edu.talleria.cs.mobile.plantsim;

import android.content.SharedPreferences;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Posts tweets with the access token that PrepareRequestTokenActivity saved. The app's consumer key
 * and the API addresses come from twitter4j's own configuration (twitter4j.properties).
 */
public class TwitterUtils 
{
	static final String ACCESS_TOKEN = "oauth_token";
	static final String ACCESS_TOKEN_SECRET = "oauth_token_secret";
	
	// Only looks at the saved token, so it makes no network call and may run on the main thread.
	public static boolean isAuthenticated(SharedPreferences prefs) 
	{
		return prefs.getString(ACCESS_TOKEN, null) != null 
				&& prefs.getString(ACCESS_TOKEN_SECRET, null) != null;
	}
	
	public static void sendTweet(SharedPreferences prefs, String msg) throws TwitterException 
	{
		AccessToken token = new AccessToken(prefs.getString(ACCESS_TOKEN, null), 
				                            prefs.getString(ACCESS_TOKEN_SECRET, null));
		new TwitterFactory().getInstance(token).updateStatus(msg);
	}
}
