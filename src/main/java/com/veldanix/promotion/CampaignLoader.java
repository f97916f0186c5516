/*
 * Fetches campaign JSON from a URL on a new thread for each load call and builds a Campaign from
 * it there. It then posts the result to the activity's main thread, where the listener hears
 * either the campaign or failure code 1.
 */
package com.veldanix.promotion;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Reads a campaign over HTTP off the main thread and reports on the main thread.
 */
public class CampaignLoader {

    Activity activity;
    String url;
    Listener listener;

    public CampaignLoader(Activity activity, String url, Listener listener)
    {
        this.activity = activity;
        this.url = url;
        this.listener = listener;
    }

    public void load()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Campaign campaign = null;
                try {
                    StringBuilder json = new StringBuilder();
                    // Lines are rejoined with newlines; try-with-resources closes the stream even
                    // when reading fails.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
                        for (String line; (line = reader.readLine()) != null; )
                            json.append(line).append('\n');
                    }
                    // Any exception, whether network or JSON, leaves campaign null.
                    campaign = new Campaign(activity, json.toString());
                } catch (Exception e) {
                    // Unreadable URL or not a campaign: reported below as a failure.
                }
                // A final copy is needed for the inner Runnable to capture the result.
                final Campaign loaded = campaign;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both callbacks run on the main thread.
                        if (loaded != null)
                            listener.onCampaignLoaded(loaded);
                        else
                            listener.onCampaignFailedToLoad(1);
                    }
                });
            }
        }).start();
    }

    public interface Listener
    {
        void onCampaignLoaded(Campaign campaign);
        void onCampaignFailedToLoad(int errorCode);
    }
}
