package com.quarobex.quickcirclereddit;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a subreddit's listing into four arrays indexed together, in the listing's order: thumbnails,
 * titles, URLs and subreddits. The server is the system property reddit.base, default http://reddit.com.
 */
public class RedditUtils {

	private static final String TAG = "RedditUtils";

	private final String listingUrl;

	private volatile String[] subTitles = null;
	private volatile String[] subUrls = null;
	private volatile String[] subSubr = null;
	// Published last: callers wait until it is set, then read the other three.
	private volatile String[] subThumbs = null;

	/**
	 * An empty name is reddit's front page.
	 */
	public RedditUtils(String subreddit) {
		String base = System.getProperty("reddit.base", "http://reddit.com");
		listingUrl = base + (subreddit.isEmpty() ? "" : "/r/" + subreddit) + "/.json";
	}

	/**
	 * Downloads and parses the listing on a background thread. A failed download publishes an empty
	 * listing, so that callers waiting for the thumbnails go on.
	 */
	public void fetchJSON() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(listingUrl).openStream();
					String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
					in.close();
					JSONArray posts = new JSONObject(json).getJSONObject("data").getJSONArray("children");
					String[] thumbs = new String[posts.length()];
					String[] titles = new String[posts.length()];
					String[] urls = new String[posts.length()];
					String[] subs = new String[posts.length()];
					for (int i = 0; i < posts.length(); i++) {
						JSONObject post = posts.getJSONObject(i).getJSONObject("data");
						thumbs[i] = post.getString("thumbnail");
						titles[i] = post.getString("title");
						urls[i] = post.getString("url");
						subs[i] = post.getString("subreddit");
					}
					subTitles = titles;
					subUrls = urls;
					subSubr = subs;
					subThumbs = thumbs;
				} catch (Exception e) {
					Log.e(TAG, "Could not read " + listingUrl, e);
					subTitles = subUrls = subSubr = new String[0];
					subThumbs = new String[0];
				}
			}
		}).start();
	}

	public String[] getSubThumbs() {
		return subThumbs;
	}

	public String[] getSubTitles() {
		return subTitles;
	}

	public String[] getSubUrls() {
		return subUrls;
	}

	public String[] getSubSubr() {
		return subSubr;
	}
}
