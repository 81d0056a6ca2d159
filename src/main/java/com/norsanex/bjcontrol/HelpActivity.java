/*
 * Shows the bundled HTML help in a WebView, preferring a copy for the device language and falling
 * back to the default help folder. On recreation the WebView's saved state is restored instead of
 * loading the page again. The action bar gets the primary bar colour, and on Lollipop or newer the
 * status bar gets a darker shade of it.
 */
package com.norsanex.bjcontrol;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class HelpActivity extends AppCompatActivity {

    WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myWebView = (WebView) findViewById(R.id.webView);

        // Restoring skips the load below, so the page the user had navigated to is kept.
        if (savedInstanceState != null) {
            // Restore the state of the WebView
            myWebView.restoreState(savedInstanceState);
        } else {
            AssetManager assetManager = getResources().getAssets();
            InputStream ims = null;
            // Fallback used when no localized help folder exists.
            String url = "file:///android_asset/help/index.html";
            try {
                // Use the localized help if it exists for the current language
                ims = assetManager.open("help." + Locale.getDefault().getLanguage() + "/index.html");
                // The stream only checks that the file exists, so it is closed at once.
                ims.close();
                url = "file:///android_asset/help." + Locale.getDefault().getLanguage() + "/index.html";
            } catch (IOException e) {

            }

            myWebView.loadUrl(url);
        }

        int color = getResources().getColor(R.color.bar_primary);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bar_primary)));

        // Lollipop or newer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int newColor = color;
            float[] hsv = new float[3];
            Color.colorToHSV(newColor, hsv);
            // Same 20% darkening of the HSV value as in the gallery screen, applied to the status
            // bar only.
            hsv[2] *= 0.8f;
            newColor = Color.HSVToColor(hsv);
            window.setStatusBarColor(newColor);
            window.setNavigationBarColor(color);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the WebView's page and history so onCreate can restore them after recreation.
        myWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        myWebView.restoreState(savedInstanceState);
    }

}
