/*
 * Draws a centered search icon and a fixed hint word over an EditText while the field is empty.
 * The constructor reads the icon size, hint color and hint size from styled attributes, then
 * builds the paint from them. The icon drawable is loaded when the view attaches to a window and
 * released when it detaches. onDraw paints the hint on top of the normal EditText drawing.
 */
package melbetix.jxxhy.zhxy.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import melbetix.jxxhy.zhxy.R;

public class SearchView extends EditText {
    private float searchSize = 0;
    private float textSize = 0;
    private int   textColor = 0xff000000;
    private Paint paint;
    private Drawable mDrawable;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        InitResource(context,attrs);

        InitPaint();
    }

    private void InitResource(Context context, AttributeSet attrs){
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.searchedit);

        float scale = context.getResources().getDisplayMetrics().density;
        // Attribute indexes 0 to 2 follow the searchedit styleable. The defaults convert 18 dp and
        // 14 dp to pixels, plus 0.5 for rounding: at density 2, 18 × 2 + 0.5 = 36.5.
        searchSize = typedArray.getDimension(0,18.0f*scale+0.5f);

        textColor = typedArray.getColor(1,0xff848484);

        textSize = typedArray.getDimension(2,14.0f*scale+0.5f);

        typedArray.recycle();
    }
    private void InitPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DrawSearchIcon(canvas);
    }

    private void DrawSearchIcon(Canvas canvas) {
        // The hint shows only while the field holds no text.
        if(getText().toString().length() == 0){
            String searchtext = "搜索";

            float textwidth = paint.measureText(searchtext);
            float textheight = getFontLeading(paint);
            // Centers the icon, an 8 px gap and the hint as one group: a 400 px wide view with a
            // 36 px icon and 56 px of text gives (400 − 36 − 56 − 8) / 2 = 150.
            float imgleft = (getWidth()-searchSize-textwidth-8)/2;
            float imgtop = (getHeight()-searchSize)/2;

            // Save and restore undo the translate, so later drawing is not shifted.
            canvas.save();
            // Adding the scroll offsets keeps the hint in the visible area while the content
            // scrolls.
            canvas.translate(getScrollX()+imgleft,getScrollY()+imgtop);
            if(mDrawable != null)mDrawable.draw(canvas);
            float textleft = getScrollX()+searchSize+8;
            // This baseline centers the font's top-to-bottom box vertically in the view, minus
            // imgtop because the canvas is already shifted down by that amount.
            float texttop = getScrollY() + getHeight() - ((getHeight()-textheight)/2) - paint.getFontMetrics().bottom - imgtop;
            canvas.drawText(searchtext,textleft,texttop,paint);
            canvas.restore();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(mDrawable == null){
            // A failed load is ignored; mDrawable then stays null and only the hint text is drawn.
            try{
                mDrawable = this.getContext().getResources().getDrawable(R.drawable.search_bar_icon_normal);
                // Square bounds at the origin; the translate in DrawSearchIcon moves the icon into
                // place.
                mDrawable.setBounds(0,0,(int)searchSize,(int)searchSize);
            }catch (Exception e) {

            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mDrawable != null) {
            // Drops the callback and the reference, so the next attach loads the icon again.
            mDrawable.setCallback(null);
            mDrawable = null;
        }
        super.onDetachedFromWindow();

    }

    /**
     * The full line height from the top to the bottom font metric, used as the text height when
     * centering.
     */
    public float getFontLeading(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.bottom - fm.top;
    }
}
