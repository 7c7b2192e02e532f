package melbetix.jxxhy.zhxy.util;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

/**
 * Links the emotion grid to the chat's edit text: a tapped emotion's text goes in at the cursor.
 */
public class GlobalOnItemClickManagerUtils {

    private static GlobalOnItemClickManagerUtils instance;
    private EditText mEditText;

    private GlobalOnItemClickManagerUtils() {
    }

    public static synchronized GlobalOnItemClickManagerUtils getInstance(Context context) {
        if (instance == null) {
            instance = new GlobalOnItemClickManagerUtils();
        }
        return instance;
    }

    /** The edit text that emotion clicks go to (the open chat's input). */
    public void attachToEditText(EditText editText) {
        mEditText = editText;
    }

    /**
     * For the emotion grid: the clicked item (a String, or any object by its toString) replaces
     * the selection of the attached edit text, or goes in at the cursor.
     */
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                if (mEditText == null || item == null) {
                    return;
                }
                int start = Math.max(mEditText.getSelectionStart(), 0);
                int end = Math.max(mEditText.getSelectionEnd(), 0);
                mEditText.getText().replace(Math.min(start, end), Math.max(start, end), item.toString());
            }
        };
    }
}
