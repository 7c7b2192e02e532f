/*
 * An AlertDialog with a fixed bind-phone title and message whose two buttons start with no
 * listener, so either tap only closes it; the setters swap in a listener under the same label.
 */
package melbetix.jxxhy.zhxy.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The bind-phone prompt the pages open: "去绑定" (positive) or "取消" (negative).
 */
public class MyAlertDialogThird extends AlertDialog {

    public MyAlertDialogThird(Context context, int type) {
        super(context);
        setTitle("温馨提示");
        setMessage("您还未绑定手机号，是否立即绑定？");
        setButton(BUTTON_POSITIVE, "去绑定", (OnClickListener) null);
        setButton(BUTTON_NEGATIVE, "取消", (OnClickListener) null);
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, "去绑定", listener);
    }

    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, "取消", listener);
    }
}
