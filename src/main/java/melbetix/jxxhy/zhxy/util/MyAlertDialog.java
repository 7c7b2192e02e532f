package melbetix.jxxhy.zhxy.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's confirm dialog: title, message and a "确定" button; type 1 adds a "取消" button that
 * closes it.
 */
public class MyAlertDialog extends AlertDialog {

    public MyAlertDialog(Context context, int type) {
        super(context);
        setButton(BUTTON_POSITIVE, "确定", (OnClickListener) null);
        if (type == 1) {
            setButton(BUTTON_NEGATIVE, "取消", (OnClickListener) null);
        }
    }

    /** Called when "确定" is tapped; the dialog is passed in. */
    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, "确定", listener);
    }
}
