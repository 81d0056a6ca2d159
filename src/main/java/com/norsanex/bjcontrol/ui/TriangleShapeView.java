package com.norsanex.bjcontrol.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Corner mark of levels and jumps: a filled right triangle in the top-right corner, in the colour
 * given to setColor. Its legs are as long as the view's shorter side, at most MAX_SIZE_DP, so a
 * mark laid over a whole cell stays in the corner.
 */
public class TriangleShapeView extends View {

    private static final int MAX_SIZE_DP = 20;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TriangleShapeView(Context context) {
        super(context);
    }

    public TriangleShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        float size = Math.min(Math.min(w, getHeight()), MAX_SIZE_DP * getResources().getDisplayMetrics().density);
        path.reset();
        path.moveTo(w - size, 0);
        path.lineTo(w, 0);
        path.lineTo(w, size);
        path.close();
        canvas.drawPath(path, paint);
    }
}
