/*
 * Shows the promotion that Promotion.show opens, reading the temporary image path and target
 * package from the intent extras. The banner is scaled to fit inside 90% of the screen while
 * keeping the image's aspect ratio, and it is centered. Close and validate buttons sit at the
 * banner's bottom-left and bottom-right corners. Tapping the image or the validate button opens
 * the store page for the package. Every exit ends in finish, which deletes the temporary image.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

public class PromotionActivity extends Activity {

    private String tmpImagePath;
    private String packageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources are resolved by name at runtime rather than through generated R constants; the
        // trailing comments give the matching constant.
        setContentView(getResources().getIdentifier("promotion", "layout", getPackageName())); // R.layout.promotion
        // Intent
        tmpImagePath = getIntent().getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH);
        packageName = getIntent().getStringExtra(Promotion.EXTRA_PACKAGE_NAME);
        assert tmpImagePath != null && packageName != null;
        ImageView imgView = (ImageView) findViewById(getResources().getIdentifier("banner_image", "id", getPackageName())); // R.id.banner_image
        // Screen size
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // The 90% box is the largest area the banner may fill.
        int bannerLayoutWidth = (int)(screenWidth * 0.9);
        int bannerLayoutHeight = (int)(screenHeight * 0.9);
        // Load image
        Bitmap image = Utils.getBitmap(tmpImagePath);
        // If the bitmap cannot be decoded, the image view keeps its layout defaults, and the
        // buttons are still sized and placed from the unscaled 90% box.
        if (image != null)
        {
            imgView.setImageBitmap(image);

            // Example: on a 1000x2000 screen the box is 900x1800. A 400x200 image gives a height
            // of 900*200/400 = 450, which is under 1800, so the banner becomes 900x450. A 100x400
            // image gives 3600, which is not under 1800, so the width becomes 1800*100/400 = 450.
            // Casting to float keeps the division from truncating early.
            if ((float) bannerLayoutWidth * image.getHeight() / image.getWidth() < bannerLayoutHeight)
                bannerLayoutHeight = (int)((float) bannerLayoutWidth * image.getHeight() / image.getWidth());
            else
                bannerLayoutWidth = (int)((float) bannerLayoutHeight * image.getWidth() / image.getHeight());

            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);
            layout.gravity = Gravity.TOP;
            // With top gravity, margins of half the leftover space center the banner on both axes.
            layout.leftMargin = (screenWidth - bannerLayoutWidth) / 2;
            layout.topMargin = (screenHeight - bannerLayoutHeight) / 2;
            imgView.setLayoutParams(layout);
        }
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });
        // Link close button
        ImageView closeBtn = (ImageView) findViewById(getResources().getIdentifier("closeBtn", "id", getPackageName())); // R.id.closeBtn
        // Each button is square with a side of one-eighth of the banner width; these margins line
        // it up with the centered banner's bottom-left corner.
        FrameLayout.LayoutParams closeBtnLayout = new FrameLayout.LayoutParams(bannerLayoutWidth / 8, bannerLayoutWidth / 8);
        closeBtnLayout.gravity = Gravity.BOTTOM;
        closeBtnLayout.leftMargin = (screenWidth - bannerLayoutWidth) / 2;
        closeBtnLayout.bottomMargin = (screenHeight - bannerLayoutHeight) / 2;
        closeBtn.setLayoutParams(closeBtnLayout);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        // Link validate button
        ImageView validateBtn = (ImageView) findViewById(getResources().getIdentifier("validateBtn", "id", getPackageName())); // R.id.validateBtn
        FrameLayout.LayoutParams validateBtnLayout = new FrameLayout.LayoutParams(bannerLayoutWidth / 8, bannerLayoutWidth / 8);
        // Right gravity with a right margin mirrors the close button onto the banner's
        // bottom-right corner.
        validateBtnLayout.gravity = Gravity.BOTTOM|Gravity.RIGHT;
        validateBtnLayout.rightMargin = (screenWidth - bannerLayoutWidth) / 2;
        validateBtnLayout.bottomMargin = (screenHeight - bannerLayoutHeight) / 2;
        validateBtn.setLayoutParams(validateBtnLayout);
        validateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });
    }

    private void openStore()
    {
        Utils.openStore(this, packageName);
        finish();
    }

    private void back()
    {
        finish();
        // This runs after finish to set the exit animation to fade_out, with 0 for no enter
        // animation.
        overridePendingTransition(0, getResources().getIdentifier("fade_out", "anim", getPackageName())); // 0 for no animation
    }

    @Override
    public void onBackPressed() {
        // The default Activity back handling calls finish, so the temporary image is deleted on
        // this path too.
        super.onBackPressed();
        overridePendingTransition(0, getResources().getIdentifier("fade_out", "anim", getPackageName())); // 0 for no animation
    }

    @Override
    public void finish() {
        // The file is removed on every exit, so the path passed in the intent no longer points to
        // a file afterward.
        File file = new File(tmpImagePath);
        file.delete();
        super.finish();
    }

}
