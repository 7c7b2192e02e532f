/*
 * Turns a fixed list of emoji code points into strings once per view creation and shows them in a
 * grid whose taps go to a listener shared through GlobalOnItemClickManagerUtils.
 */
package melbetix.jxxhy.zhxy.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.base.BaseChatFragment;
import melbetix.jxxhy.zhxy.util.GlobalOnItemClickManagerUtils;

/**
 * Page 0 of the chat panel: a grid of unicode emoji; a tap puts the emoji into the chat's edit
 * text through GlobalOnItemClickManagerUtils.
 */
public class ChatEmotionFragment extends BaseChatFragment {

    /**
     * Unicode code points, not chars: most lie above U+FFFF and need two Java chars each.
     */
    private static final int[] EMOJI = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606,
            0x1F609, 0x1F60A, 0x1F60B, 0x1F60D, 0x1F618, 0x1F61C, 0x1F60E,
            0x1F610, 0x1F612, 0x1F614, 0x1F622, 0x1F62D, 0x1F620, 0x1F621,
            0x1F631, 0x1F633, 0x1F634, 0x1F637, 0x1F44D, 0x1F44F, 0x1F64F,
            0x1F44C, 0x270C, 0x1F4AA, 0x2764, 0x1F494, 0x1F339, 0x1F389};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = (GridView) inflater.inflate(R.layout.fragment_chat_emotion, container, false);
        String[] items = new String[EMOJI.length];
        for (int i = 0; i < EMOJI.length; i++) {
            // Character.toChars gives a surrogate pair for 0x1F600 (length 2) but a single char
            // for 0x270C, so each item string holds one whole emoji either way.
            items[i] = new String(Character.toChars(EMOJI[i]));
        }
        // ArrayAdapter with only a layout id needs item_chat_emotion's root to be a TextView.
        grid.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_chat_emotion, items));
        grid.setOnItemClickListener(GlobalOnItemClickManagerUtils.getInstance(getActivity()).getOnItemClickListener());
        return grid;
    }
}
