package com.norsanex.bjcontrol;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norsanex.bjcontrol.constants.AppConstants;

/**
 * Asks what action to add to a button: wait, remote, enabler or switch. Returns RESULT_OK with the
 * choice as int "context_action"; Back returns RESULT_CANCELED with no data.
 */
public class PopupButtonActivity extends AppCompatActivity {

    private static final int[] ACTIONS = {AppConstants.CONTEXT_ADD_WAIT,
            AppConstants.CONTEXT_ADD_REMOTE, AppConstants.CONTEXT_ADD_ENABLER,
            AppConstants.CONTEXT_ADD_SWITCH};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_button);
        PopupLevelActivity.initPopup(this, ACTIONS);
    }
}
