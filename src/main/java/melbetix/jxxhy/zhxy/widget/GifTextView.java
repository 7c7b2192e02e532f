package melbetix.jxxhy.zhxy.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The chat bubble's text. Emotions are plain unicode emoji, so the text is shown as it is.
 */
public class GifTextView extends AppCompatTextView {

    public GifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows text; handler and isGif are for animated emotions, which this app does not have. */
    public void setSpanText(Handler handler, String text, boolean isGif) {
        setText(text);
    }
}
