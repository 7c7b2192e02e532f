package melbetix.jxxhy.zhxy.base;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Base of the chat panel pages (emotions, functions).
 */
public class BaseChatFragment extends Fragment {

    /** Shows msg as a short toast. */
    protected void toastShow(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
