/*
 * Loads a promotion campaign from a URL, selects one app to advertise, downloads that app's image
 * to a temporary path, then lets the caller open a full-screen promotion for it. The caller sets a
 * listener, calls loadCampaign, waits for onPromotionLoaded, and then calls show. The campaign and
 * photo loaders report back through callbacks that update the shared fields campaign, app, loaded
 * and tmpImagePath. A campaign failure reports error code 1 and a photo failure reports error code
 * 2.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Promotion {

    public static final String EXTRA_TMP_IMAGE_PATH = "com.veldanix.EXTRA_TMP_IMAGE_PATH";
    public static final String EXTRA_PACKAGE_NAME = "com.veldanix.EXTRA_PACKAGE_NAME";

    public static final boolean DEBUG_LOG = true;

    Activity activity;
    Listener listener;
    /**
     * True only once the selected app's image has been downloaded; show does nothing while it is
     * false.
     */
    boolean loaded;
    Campaign campaign;
    Campaign.App app;
    CampaignLoader campaignLoader;
    PhotoLoader photoLoader;
    String tmpImagePath;
    Context context;

    public Promotion(Activity activity)
    {
        this.activity = activity;
        this.listener = null;
        this.loaded = false;
        this.app = null;
        this.campaignLoader = null;
        this.photoLoader = null;
        this.tmpImagePath = null;
        context = activity;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void loadCampaign(String url)
    {
        // The loader reference is held only until one of its callbacks runs, then cleared; a new
        // call replaces any loader still pending.
        campaignLoader = new CampaignLoader(activity, url, new CampaignLoader.Listener() {
            @Override
            public void onCampaignLoaded(Campaign campaign) {
                if (DEBUG_LOG) Log.d("Promotion", "onCampaignLoaded");
                Promotion.this.onCampaignLoaded(campaign);
                campaignLoader = null;
            }

            @Override
            public void onCampaignFailedToLoad(int errorCode) {
                if (DEBUG_LOG) Log.d("Promotion", "onCampaignFailedToLoad");
                if (Promotion.this.listener != null)
                    Promotion.this.listener.onPromotionFailedToLoad(Promotion.this, 1);
                campaignLoader = null;
            }
        });

        campaignLoader.load();
    }

    private void onCampaignLoaded(Campaign campaign)
    {
        this.campaign = campaign;

        // Pick the first app still under its display limit and not yet installed
        app = null;
        // Both fields are reset so a second campaign result never keeps the app or ready state
        // from an earlier one.
        loaded = false;
        for (int i = 0; i < campaign.getApps().size(); i++)
        {
            Campaign.App a = campaign.getApps().get(i);
            // An app is skipped once its count reaches its limit (count 3 with limit 3 is skipped,
            // count 2 is kept) or when its package is already installed.
            if (a.getDisplayCount() >= a.getDisplayLimit() || Utils.isAppInstalled(activity, a.getPackageName())) continue;
            app = a;
            break;
        }
        // When no app qualifies, the listener still receives onPromotionLoaded, but hasPromotion
        // and isLoaded both return false, so callers must check them before showing.
        if (app != null) {
            photoLoader = new PhotoLoader(activity, app.getImageUrl(), new PhotoLoader.Listener() {
                @Override
                public void onPhotoLoaded(String photoUrl, String tmpPath) {
                    if (DEBUG_LOG) Log.d("Promotion", "onPhotoLoaded - " + tmpPath);
                    Promotion.this.onPhotoLoaded(photoUrl, tmpPath);
                    photoLoader = null;
                }

                @Override
                public void onPhotoFailedToLoad(String photoUrl, int errorCode) {
                    if (DEBUG_LOG) Log.d("Promotion", "onPhotoLoaded");
                    if (Promotion.this.listener != null)
                        Promotion.this.listener.onPromotionFailedToLoad(Promotion.this, 2);
                    photoLoader = null;
                }
            });
            photoLoader.load();
        }
        else if (listener != null)
            listener.onPromotionLoaded(this);
    }

    private void onPhotoLoaded(String url, String path)
    {
        loaded = true;
        tmpImagePath = path;
        if (listener != null)
            listener.onPromotionLoaded(this);
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Can be true while isLoaded is false: after an app is chosen but before its image arrives, or
     * when the image download failed.
     */
    public boolean hasPromotion()
    {
        return app != null;
    }

    public void show()
    {
        if (loaded && app != null)
        {
            if (DEBUG_LOG) Log.d("Promotion", "Showing promotion - " + tmpImagePath);
            // The count is raised before the screen opens, so each successful show call uses up
            // one display toward the app's limit.
            campaign.increaseDisplayCount(activity, app);
            Intent intent = new Intent(activity.getApplicationContext(), PromotionActivity.class);
            intent.putExtra(EXTRA_TMP_IMAGE_PATH, tmpImagePath);
            intent.putExtra(EXTRA_PACKAGE_NAME, app.getPackageName());
            activity.startActivity(intent);
            // The fade_in animation is looked up by name; if it is absent, getIdentifier returns
            // 0, which means no enter animation.
            activity.overridePendingTransition(context.getResources().getIdentifier("fade_in", "anim", context.getPackageName()), 0); // 0 for no animation
        }
    }

    public interface Listener
    {
        void onPromotionLoaded(Promotion promotion);
        void onPromotionFailedToLoad(Promotion promotion, int errorCode);
    }
}
