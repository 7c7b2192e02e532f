/*
 * Shows a consent dialog that the user cannot cancel. Its message text has the app name filled in
 * and one highlighted phrase that can be tapped. The constructor inflates the layout and wires
 * everything through init. Tapping the phrase forwards to the privacy listener. The exit and enter
 * buttons dismiss the dialog, store the choice as a boolean in shared preferences and report it to
 * the positive listener, with which set to 0 for exit and 1 for enter.
 */
package melbetix.jxxhy.zhxy.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.SPUtils;

import melbetix.jxxhy.zhxy.R;

public class PrivacyDialog extends Dialog {

    /**
     * Preference key for the consent flag, which exit writes as false and enter writes as true.
     */
    private String  SP_PRIVACY = "sp_privacy";

    private Context mContext;
    private DialogInterface.OnClickListener mPositiveButtonListener;
    private DialogInterface.OnClickListener mPrivacyButtonListener;

    public PrivacyDialog(Context context) {
        super(context, R.style.PrivacyThemeDialog);
        mContext = context;
        setContentView(R.layout.dialog_privacy);
        init();

        // Back presses and outside touches cannot close the dialog, so the user closes it with one
        // of the two buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void init() {
        TextView tv_privacy_tips = (TextView) this.findViewById(R.id.tv_privacy_tips);
        TextView btn_exit = (TextView) this.findViewById(R.id.btn_exit);
        TextView btn_enter = (TextView) this.findViewById(R.id.btn_enter);

        String tips = mContext.getResources().getString(R.string.privacy_tips);
        String keyString = mContext.getResources().getString(R.string.privacy_tips_key2);
        // String.replace swaps every {appname} placeholder for the app name, not just the first.
        String content = tips.replace("{appname}",mContext.getResources().getString(R.string.app_name));

        // Finds the first occurrence of the key phrase; the color, size and click spans below all
        // cover the range from start to start plus the phrase length.
        int start = content.indexOf(keyString);
        SpannableString spannedString = new SpannableString(content);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.colorBlue));
        spannedString.setSpan(colorSpan, start, start + keyString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The true flag makes the size 18 density-independent pixels, so the phrase scales with
        // screen density.
        spannedString.setSpan(new AbsoluteSizeSpan(18, true), start, start + keyString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                mPrivacyButtonListener.onClick(PrivacyDialog.this,0);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                // Super is not called here, so the default link color and underline are skipped;
                // the phrase keeps the blue from the color span and shows no underline.
                ds.setUnderlineText(false);
            }
        };

        spannedString.setSpan(clickableSpan, start, start + keyString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is what routes touches to the clickable span; the transparent
        // highlight hides the colored flash behind the phrase when it is tapped.
        tv_privacy_tips.setHighlightColor(Color.TRANSPARENT);
        tv_privacy_tips.setMovementMethod(LinkMovementMethod.getInstance());
        tv_privacy_tips.setText(spannedString);

        WindowManager m = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display d = m.getDefaultDisplay();
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
        // Example: a 1080 px wide display gives an 864 px wide dialog, and the cast drops any
        // fraction.
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        getWindow().setAttributes(p);
        // apply click listener for exit button
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
                // Records the refusal before the listener is told, with which set to 0.
                SPUtils.getInstance("KEY_APP_VERSION").put(SP_PRIVACY,false);
                mPositiveButtonListener.onClick(PrivacyDialog.this, 0);

            }
        });

        // apply click listener for enter button
        btn_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                SPUtils.getInstance("KEY_APP_VERSION").put(SP_PRIVACY,true);
                Toast.makeText(mContext,mContext.getResources().getString(R.string.confirmed),Toast.LENGTH_SHORT).show();
                // The value 1 tells acceptance apart from exit's 0 on the same listener.
                mPositiveButtonListener.onClick(PrivacyDialog.this, 1);
            }
        });
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        mPositiveButtonListener = listener;
    }

    public void setPeivacyListener(DialogInterface.OnClickListener listener) {
        mPrivacyButtonListener = listener;
    }

}
