package com.norsanex.bjcontrol.fragments;

import android.support.v4.app.Fragment;

import com.norsanex.bjcontrol.controls.ColorChooserDialog;
import com.norsanex.bjcontrol.model.BJElement;

/**
 * Base of the level fragments. The level shown is static, so it survives the fragment being
 * recreated; FragmentLevel.newInstance sets it. Picks from the colour chooser come back through
 * ColorChooserDialog.Callback.
 */
public abstract class BaseFragment extends Fragment implements ColorChooserDialog.Callback {

    public static BJElement element;
}
