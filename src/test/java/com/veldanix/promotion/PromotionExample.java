/*
 * Runs a Promotion against a real campaign URL taken from the campaign system property and prints
 * what happens instead of asserting. It loads the campaign and pumps the main looper until the
 * listener answers. When the campaign is loaded, it shows the promotion, builds the banner screen
 * from the intent that show started, and prints the package and banner size.
 */
package com.veldanix.promotion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game's part, with Robolectric as the device: loads the campaign at -Dcampaign, shows
 * the promotion and opens its banner screen. Started as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionExample {

    private boolean answered;

    @Test
    public void run() throws Exception {
        // Routes Android log output to standard output.
        ShadowLog.stream = System.out;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Promotion promotion = new Promotion(game);
        promotion.setListener(new Promotion.Listener() {
            public void onPromotionLoaded(Promotion p) {
                answered = true;
                System.out.println("Promotion loaded, hasPromotion " + p.hasPromotion());
            }

            public void onPromotionFailedToLoad(Promotion p, int errorCode) {
                answered = true;
                System.out.println("Promotion failed to load, code " + errorCode);
            }
        });
        promotion.loadCampaign(System.getProperty("campaign"));
        // Loader results are posted to the main looper, which Robolectric runs only when idle() is
        // called; this waits at most 2000 × 5 ms, about 10 seconds.
        for (int i = 0; i < 2000 && !answered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // On failure or timeout nothing is shown.
        if (promotion.isLoaded()) {
            promotion.show();
            Intent intent = shadowOf(game).getNextStartedActivity();
            PromotionActivity screen = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
            View banner = screen.findViewById(screen.getResources().getIdentifier("banner_image", "id", screen.getPackageName()));
            System.out.println("Showing " + intent.getStringExtra(Promotion.EXTRA_PACKAGE_NAME)
                + ", banner " + banner.getLayoutParams().width + "x" + banner.getLayoutParams().height);
        }
    }
}
