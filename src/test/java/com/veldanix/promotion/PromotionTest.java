/*
 * Tests Promotion end to end against a loopback HTTP server whose responses come from the files
 * map, with a generated PNG as the banner image. Each test writes the campaign it needs with
 * serveCampaign and loads it through a helper that pumps the main looper until the listener
 * answers. The tests then check the intent that show starts, display counting across loads, which
 * app is picked, the failure codes, the banner layout at fixed screen qualifiers, and what the
 * banner screen's buttons and back key do.
 */
package com.veldanix.promotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    /**
     * Maps request path to response body; tests change it between loads to swap what the server
     * returns.
     */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private HttpServer server;
    private String base;
    private Activity game;
    private String reported;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A 600 by 400 image gives the 3:2 ratio that the layout test's numbers rely on.
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        files.put("/one.png", png.toByteArray());
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Takes triples of package name, image path and display limit: ("com.example.one", "/one.png",
     * "3") becomes one app with packageName com.example.one, imageUrl base + "/one.png" and
     * displayLimit 3, the limit written unquoted as a JSON number.
     */
    private void serveCampaign(String... apps) {
        StringBuilder json = new StringBuilder("{\"apps\": [");
        for (int i = 0; i < apps.length; i += 3)
            json.append(i == 0 ? "" : ",").append("{\"packageName\": \"").append(apps[i])
                .append("\", \"imageUrl\": \"").append(base).append(apps[i + 1])
                .append("\", \"displayLimit\": ").append(apps[i + 2]).append("}");
        files.put("/campaign.json", json.append("]}").toString().getBytes());
    }

    private Promotion load(String path) throws InterruptedException {
        return load(new Promotion(game), path);
    }

    /**
     * Clears reported first so the wait loop ends on this load's answer, not an earlier one; after
     * 1000 × 5 ms with no answer, reported stays null and the caller's assertions fail.
     */
    private Promotion load(Promotion promotion, String path) throws InterruptedException {
        reported = null;
        promotion.setListener(new Promotion.Listener() {
            public void onPromotionLoaded(Promotion p) { reported = "loaded"; }
            public void onPromotionFailedToLoad(Promotion p, int errorCode) { reported = "failed " + errorCode; }
        });
        promotion.loadCampaign(base + path);
        for (int i = 0; i < 1000 && reported == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return promotion;
    }

    /**
     * A limit of 3 leaves room for tests that call this twice, since each show counts one display.
     */
    private PromotionActivity showBanner() throws InterruptedException {
        serveCampaign("com.example.one", "/one.png", "3");
        Promotion promotion = load("/campaign.json");
        promotion.show();
        return Robolectric.buildActivity(PromotionActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private View view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /**
     * getIdentifier returns 0 for an unknown name, so this asserts the animation exists before its
     * id is compared.
     */
    private int anim(String name) {
        int id = game.getResources().getIdentifier(name, "anim", game.getPackageName());
        assertNotEquals(0, id);
        return id;
    }

    @Test
    public void loadsShowsAndCountsTheDisplayAgainstTheLimit() throws Exception {
        // A limit of 1 means a single show uses up the app.
        serveCampaign("com.example.one", "/one.png", "1");
        Promotion promotion = load("/campaign.json");
        assertEquals("loaded", reported);
        assertTrue(promotion.isLoaded() && promotion.hasPromotion());

        promotion.show();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.one", intent.getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
        assertTrue(new File(intent.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH)).isFile());
        assertEquals(anim("fade_in"), shadowOf(game).getPendingTransitionEnterAnimationResourceId());

        // Shown once with a limit of 1: a later load skips it, on this Promotion and on a new one.
        assertFalse(load(promotion, "/campaign.json").hasPromotion());
        // A new Promotion reads the count stored through the first, so the limit holds across
        // instances.
        assertFalse(load("/campaign.json").hasPromotion());
    }

    @Test
    public void picksTheFirstAppUnderItsLimitAndNotInstalled() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(game.getPackageManager()).installPackage(installed);
        // A limit of 0 excludes an app before any display, and an installed app is skipped
        // whatever its limit, leaving the third.
        serveCampaign("com.example.spent", "/one.png", "0", "com.example.installed", "/one.png", "5",
            "com.example.one", "/one.png", "2");
        Promotion promotion = load("/campaign.json");
        promotion.show();
        assertEquals("com.example.one", shadowOf(game).getNextStartedActivity().getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void noEligibleAppLoadsWithoutPromotionAndShowsNothing() throws Exception {
        serveCampaign("com.example.spent", "/one.png", "0");
        Promotion promotion = load("/campaign.json");
        // Having no eligible app is still a successful load, just one with nothing to show.
        assertEquals("loaded", reported);
        assertFalse(promotion.hasPromotion());
        promotion.show();
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void unreadableCampaignFailsWithOneAndUnreadableImageWithTwo() throws Exception {
        // A 404 and a body that isn't JSON both give code 1, while an image that can't be fetched
        // gives 2.
        load("/missing.json");
        assertEquals("failed 1", reported);
        files.put("/campaign.json", "not a campaign".getBytes());
        load("/campaign.json");
        assertEquals("failed 1", reported);
        serveCampaign("com.example.one", "/one.png", "3");
        Promotion promotion = load("/campaign.json");
        // A later load whose image fails leaves nothing to show, not the earlier image.
        serveCampaign("com.example.two", "/missing.png", "3");
        assertFalse(load(promotion, "/campaign.json").isLoaded());
        assertEquals("failed 2", reported);
    }

    @Test
    public void bannerIsFittedAndCentredWithTheButtonsAtItsBottomCorners() throws Exception {
        // At mdpi one dp is one pixel, so the screen is 1000 by 2000 px.
        RuntimeEnvironment.setQualifiers("w1000dp-h2000dp-mdpi");
        PromotionActivity activity = showBanner();
        FrameLayout.LayoutParams banner = (FrameLayout.LayoutParams) view(activity, "banner_image").getLayoutParams();
        // The 600 by 400 image scaled to 900 wide is 600 high, leaving (1000 − 900) / 2 = 50 at
        // each side and (2000 − 600) / 2 = 700 above and below.
        assertArrayEquals(new int[] {900, 600, 50, 700}, new int[] {banner.width, banner.height, banner.leftMargin, banner.topMargin});
        FrameLayout.LayoutParams close = (FrameLayout.LayoutParams) view(activity, "closeBtn").getLayoutParams();
        // A bottom margin of 700 puts the 112 px button's bottom edge on the banner's bottom edge,
        // and the left margin of 50 puts it on the banner's left edge.
        assertArrayEquals(new int[] {112, 112, 50, 700, Gravity.BOTTOM}, new int[] {close.width, close.height, close.leftMargin, close.bottomMargin, close.gravity});
        FrameLayout.LayoutParams validate = (FrameLayout.LayoutParams) view(activity, "validateBtn").getLayoutParams();
        // The same placement at the banner's right edge, through the right margin and right
        // gravity.
        assertArrayEquals(new int[] {112, 112, 50, 700, Gravity.BOTTOM | Gravity.RIGHT}, new int[] {validate.width, validate.height, validate.rightMargin, validate.bottomMargin, validate.gravity});
    }

    @Test
    public void bannerOrValidateOpensTheStoreFinishesAndDeletesTheImage() throws Exception {
        // Each id gets its own fresh banner screen.
        for (String id : new String[] {"banner_image", "validateBtn"}) {
            PromotionActivity activity = showBanner();
            String image = activity.getIntent().getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH);
            view(activity, id).performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.example.one", store.getDataString());
            assertTrue(activity.isFinishing());
            // Following the store link also removes the temporary image.
            assertFalse(new File(image).exists());
        }
    }

    @Test
    public void closeOrBackFinishesWithoutTheStore() throws Exception {
        PromotionActivity activity = showBanner();
        String image = activity.getIntent().getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH);
        view(activity, "closeBtn").performClick();
        assertTrue(activity.isFinishing());
        // Closing uses the fade_out exit animation, pairing with the fade_in that show starts
        // with.
        assertEquals(anim("fade_out"), shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(image).exists());

        // The back key is checked only for finishing without opening the store.
        activity = showBanner();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
