/*
 * Shows the about screen: a bolded version line, a link that opens the vendor site, and a support
 * menu entry that opens a dialog with app and device details, which it can hand to an email app.
 * onCreate also colors the action bar from bar_primary and, from Lollipop on, the status and
 * navigation bars too.
 */
package com.norsanex.bjcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity
{
    /**
     * Hard-coded version string used in both the about line and the support details, so the two
     * always show the same value.
     */
    final String version = "1.0.3";

    TextView textViewAbout;
    TextView textViewURL;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textViewAbout = (TextView)findViewById(R.id.textViewAbout);
        // Html.fromHtml turns the strong tag into bold styling instead of showing it as literal
        // text.
        textViewAbout.setText(Html.fromHtml("Control by <strong>ExampleCo!</strong> (v"+version+")"));

        textViewURL = (TextView)findViewById(R.id.textViewURL);
        textViewURL.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String url = "http://www.vendor.example";
                // An ACTION_VIEW intent with an http URI lets the system choose an app, such as a
                // browser, to open the page.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        int primaryColor = getResources().getColor(R.color.bar_primary);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bar_primary)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // let the window draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // status bar gets a darker shade of the bar color
            float[] hsv = new float[3];
            Color.colorToHSV(primaryColor, hsv);
            // Scales the HSV value to 80% so the status bar is a darker shade of the same hue;
            // e.g. a value of 1.0 becomes 0.8.
            hsv[2] *= 0.8f;
            window.setStatusBarColor(Color.HSVToColor(hsv));
            window.setNavigationBarColor(primaryColor);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_support:
                // Declared final so the anonymous email listener can capture it; the same text is
                // shown in the dialog and sent as the email body.
                final String About = "App version:  " + version + "\n" +
                        "Device manufacturer:  " + android.os.Build.MANUFACTURER + "\n" +
                        "Device model:  " + android.os.Build.MODEL + "\n" +
                        "Android SDK version:  " + android.os.Build.VERSION.SDK_INT + "\n\n";
                new AlertDialog.Builder(this)
                        .setTitle(R.string.action_support)
                        .setMessage(About)
                        .setPositiveButton("Email ExampleCo!", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setType("message/rfc822");
                                intent.setData(Uri.parse("mailto:"));
                                intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@vendor.example"});
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Control for Android Support information");
                                intent.putExtra(Intent.EXTRA_TEXT   , About);
                                // Starts the email activity only when some app can handle the
                                // intent, because startActivity with no match throws
                                // ActivityNotFoundException.
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(true)
                        .setIcon(R.drawable.ic_info_black_24dp)
                        .show();
                // Leaving the switch returns true, which marks the menu item as handled.
                break;

            default:
                // Any other item is passed to the superclass, which decides whether it is handled.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
