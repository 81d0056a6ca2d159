/*
 * Shows the advanced settings screen, whose one switch is bound to the slow IR preference read and
 * written through PreferenceUtil. Before wiring the switch, it colors the action bar, status bar
 * and navigation bar in the same way as the about screen.
 */
package com.norsanex.bjcontrol;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.norsanex.bjcontrol.utils.PreferenceUtil;

public class AdvancedActivity extends AppCompatActivity
{
    private SwitchCompat swSlowIRValued;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);

        int primaryColor = getResources().getColor(R.color.bar_primary);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bar_primary)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // let the window draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // status bar gets a darker shade of the bar color
            float[] hsv = new float[3];
            Color.colorToHSV(primaryColor, hsv);
            // Scaling the value channel to 80% gives a darker status bar of the same hue.
            hsv[2] *= 0.8f;
            window.setStatusBarColor(Color.HSVToColor(hsv));
            window.setNavigationBarColor(primaryColor);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        swSlowIRValued = (SwitchCompat)findViewById(R.id.swSlowIRValued);
        // The switch takes the stored value before its listener is attached, so this initial
        // setChecked doesn't write the preference back.
        swSlowIRValued.setChecked(PreferenceUtil.getSlowIr());
        swSlowIRValued.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isValued) {
                // Each toggle is passed to PreferenceUtil at once with the new checked state.
                PreferenceUtil.setSlowIr(isValued);
            }
        });
    }
}
