package com.norsanex.bjcontrol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.norsanex.bjcontrol.constants.AppConstants;

/**
 * Asks what to add to a level: a button, a level or a jump. Returns RESULT_OK with the choice as
 * int "context_action"; Back returns RESULT_CANCELED with no data.
 */
public class PopupLevelActivity extends AppCompatActivity {

    private static final int[] ACTIONS = {AppConstants.CONTEXT_ADD_ACTION,
            AppConstants.CONTEXT_ADD_LEVEL, AppConstants.CONTEXT_ADD_JUMP};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_level);
        initPopup(this, ACTIONS);
    }

    /**
     * Draws the list in the caller's "color" (a "#RRGGBB" string); its i-th button returns
     * actions[i].
     */
    static void initPopup(final Activity activity, int[] actions) {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.viewPopup);
        list.setBackgroundColor(Color.parseColor(activity.getIntent().getStringExtra("color")));

        for (int i = 0; i < actions.length; i++) {
            final int action = actions[i];
            list.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("context_action", action);
                    activity.setResult(RESULT_OK, resultIntent);
                    activity.finish();
                }
            });
        }
    }
}
