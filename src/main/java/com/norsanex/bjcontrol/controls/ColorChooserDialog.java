package com.norsanex.bjcontrol.controls;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridLayout;

import com.norsanex.bjcontrol.R;

/**
 * Palette dialog: one round swatch per entry of R.array.colors, the preselected one ringed. A tap
 * hands the index, the colour and a darker shade of it to the target fragment when it is a
 * Callback, otherwise to the host activity, and closes the dialog.
 */
public class ColorChooserDialog extends DialogFragment implements View.OnClickListener {

    public interface Callback {
        void onColorSelection(int index, int color, int darker);
    }

    private static final String PRESELECT = "preselect";

    private int[] colors;

    public void show(AppCompatActivity host, int preselect) {
        showIn(host.getSupportFragmentManager(), preselect);
    }

    public void show(Fragment target, int preselect) {
        setTargetFragment(target, getTargetRequestCode());
        showIn(target.getFragmentManager(), preselect);
    }

    private void showIn(FragmentManager manager, int preselect) {
        Bundle args = new Bundle();
        args.putInt(PRESELECT, preselect);
        setArguments(args);
        show(manager, "color_chooser");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TypedArray ta = getResources().obtainTypedArray(R.array.colors);
        colors = new int[ta.length()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = ta.getColor(i, 0);
        }
        ta.recycle();

        int preselect = getArguments() != null ? getArguments().getInt(PRESELECT, -1) : -1;
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        int margin = (int) (8 * density);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_color_chooser, null);
        GridLayout grid = (GridLayout) view.findViewById(R.id.colorChooserGrid);
        for (int i = 0; i < colors.length; i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(colors[i]);
            if (i == preselect) {
                circle.setStroke((int) (4 * density), Color.BLACK);
            }
            View swatch = new View(getActivity());
            swatch.setBackgroundDrawable(circle);
            swatch.setTag(i);
            swatch.setOnClickListener(this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.color_chooser_title)
                .setView(view)
                .create();
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        Callback callback = getTargetFragment() instanceof Callback
                ? (Callback) getTargetFragment() : (Callback) getActivity();
        callback.onColorSelection(index, colors[index], darker(colors[index]));
        dismiss();
    }

    /**
     * The same hue with 20% less brightness, as the screens use for the status bar.
     */
    private static int darker(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }
}
