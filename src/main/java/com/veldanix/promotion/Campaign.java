/*
 * Turns the server's campaign JSON into a list of apps, each pairing the server's package name,
 * image URL and display limit with a display count read from private preferences keyed by package
 * name. Counts are read once, when the campaign is built, so a campaign built earlier doesn't see
 * increases made later through another instance.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps of one campaign, as the campaign server sends them. Display counts belong to the
 * device: they are kept in SharedPreferences under each app's package name.
 */
public class Campaign {

    private static final String PREFERENCES = "com.veldanix.promotion.Campaign";

    private final List<App> apps = new ArrayList<App>();

    public Campaign(Context context, String json) throws JSONException
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Any missing key or wrong type, here or in any item, throws, so a campaign is built whole
        // or not at all.
        JSONArray array = new JSONObject(json).getJSONArray("apps");
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject o = array.getJSONObject(i);
            String packageName = o.getString("packageName");
            // An app never shown has no stored key and starts at 0; apps that share a package name
            // share one stored count.
            apps.add(new App(packageName, o.getString("imageUrl"), preferences.getInt(packageName, 0), o.getInt("displayLimit")));
        }
    }

    public List<App> getApps()
    {
        return apps;
    }

    public void increaseDisplayCount(Context context, App app)
    {
        app.displayCount++;
        // apply writes in the background, so the count in memory is already current when this
        // returns.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(app.packageName, app.displayCount).apply();
    }

    public static class App
    {
        private final String packageName;
        private final String imageUrl;
        private int displayCount;
        private final int displayLimit;

        App(String packageName, String imageUrl, int displayCount, int displayLimit)
        {
            this.packageName = packageName;
            this.imageUrl = imageUrl;
            this.displayCount = displayCount;
            this.displayLimit = displayLimit;
        }

        public String getPackageName()
        {
            return packageName;
        }

        public String getImageUrl()
        {
            return imageUrl;
        }

        public int getDisplayCount()
        {
            return displayCount;
        }

        public int getDisplayLimit()
        {
            return displayLimit;
        }
    }
}
