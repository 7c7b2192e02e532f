/*
 * Draws a filled rectangle from the left edge whose width follows the last value given to
 * setProgress, and asks for a redraw on each call.
 */
package melbetix.jxxhy.zhxy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import melbetix.jxxhy.zhxy.R;

/**
 * A thin loading bar: draws progress percent of its width in the primary colour.
 */
public class WebViewProgressBar extends View {

    private final Paint paint = new Paint();
    private int progress;

    public WebViewProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    /** @param progress 0 to 100 */
    public void setProgress(int progress) {
        this.progress = progress;
        // invalidate schedules onDraw so the new width appears.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Float division keeps fractions: progress 25 on a 400-pixel-wide view fills x from 0 to
        // 100.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
