/*
 * Binds Conversation rows for a list using a view holder. Agent and friend rows show the app icon;
 * other rows show a face loaded by Glide. A single openPosition field decides which row shows its
 * read and delete buttons. The long-press, tap and button handlers change it and call
 * notifyDataSetChanged, so every visible row redraws. Actions go to the one listener set by
 * setListeners, and are skipped while none is set.
 */
package melbetix.jxxhy.zhxy.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.entity.Conversation;

import java.util.List;

/**
 * Rows of the conversation list: avatar, name, last message (decoded), time and unread badge.
 * A long press on a row shows its "mark read" and "delete" buttons (one row at a time); a tap
 * hides them again, or opens the conversation when none are shown.
 */
public class MySwipeAdapter extends BaseAdapter {

    /**
     * Callbacks to the hosting screen for marking a conversation read, deleting it and opening it.
     */
    public interface SetMyOnClickListener {
        void setOpenListener(int position, Conversation msg);

        void setDeleteListener(int position, Conversation msg);

        void setOnItemClickListener(int position, Conversation msg);
    }

    private final Context context;
    private final List<Conversation> list;
    private SetMyOnClickListener listener;
    /** The row whose buttons are shown, or -1. */
    private int openPosition = -1;

    public MySwipeAdapter(Context context, List<Conversation> list) {
        this.context = context;
        // Kept by reference, so each getView reads the caller's current list.
        this.list = list;
    }

    public void setListeners(SetMyOnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the conversation.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A recycled row reuses its holder through the tag; a new row inflates once and caches its
        // child views.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_conversation_swipe, parent, false);
            vh = new ViewHolder();
            vh.face = (ImageView) convertView.findViewById(R.id.swipe_face);
            vh.name = (TextView) convertView.findViewById(R.id.swipe_name);
            vh.time = (TextView) convertView.findViewById(R.id.swipe_time);
            vh.content = (TextView) convertView.findViewById(R.id.swipe_content);
            vh.unread = (TextView) convertView.findViewById(R.id.swipe_unread);
            vh.read = (Button) convertView.findViewById(R.id.swipe_read);
            vh.delete = (Button) convertView.findViewById(R.id.swipe_delete);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        final Conversation c = list.get(position);

        // Agent and friend rows have no face to load, so they use the app icon.
        if ("agent".equals(c.getType()) || "friend".equals(c.getType())) {
            vh.face.setImageResource(R.drawable.ic_launcher);
        } else {
            // The placeholder and error image cover loading and a missing or failing face URL.
            // Loading into the recycled ImageView replaces any earlier request for it.
            Glide.with(context).load(c.getFace())
                    .placeholder(R.drawable.em_empty_photo)
                    .error(R.drawable.em_empty_photo)
                    .into(vh.face);
        }
        vh.name.setText(c.getName());
        vh.time.setText(c.getOptdt());
        vh.content.setText(decode(c.getCont()));
        int unread = c.getStotal();
        // Counts above 99 are capped, so 150 shows "99+"; a count of 0 or less hides the badge on
        // the next line.
        vh.unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
        vh.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        // Only the row equal to openPosition shows buttons and every other row hides them, which
        // keeps one open row after each redraw.
        int buttons = position == openPosition ? View.VISIBLE : View.GONE;
        vh.read.setVisibility(buttons);
        vh.delete.setVisibility(buttons);

        // Handlers are set on every bind because the position and conversation change when a view
        // is recycled.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Toggles the buttons. Long-pressing the open row closes it; long-pressing another
                // row moves the buttons there, so with 2 open a long press on 5 sets 5.
                openPosition = openPosition == position ? -1 : position;
                notifyDataSetChanged();
                return true;
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While any row is open, a tap only closes it, even a tap on a different row, and
                // no conversation opens.
                if (openPosition != -1) {
                    openPosition = -1;
                    notifyDataSetChanged();
                } else if (listener != null) {
                    listener.setOnItemClickListener(position, c);
                }
            }
        });
        vh.read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are closed before the callback, so the redraw that follows shows no
                // open row.
                openPosition = -1;
                if (listener != null) {
                    listener.setOpenListener(position, c);
                }
                notifyDataSetChanged();
            }
        });
        vh.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPosition = -1;
                if (listener != null) {
                    listener.setDeleteListener(position, c);
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * Message text travels Base64-encoded (UTF-8); anything that does not decode is shown as is.
     */
    private static String decode(String cont) {
        if (TextUtils.isEmpty(cont)) {
            return "";
        }
        try {
            // Text that is not valid Base64 makes decode throw; the catch below returns it
            // unchanged.
            return new String(Base64.decode(cont, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return cont;
        }
    }

    /**
     * Child views are looked up once per inflated row and reused while the row is recycled.
     */
    private static class ViewHolder {
        ImageView face;
        TextView name;
        TextView time;
        TextView content;
        TextView unread;
        Button read;
        Button delete;
    }
}
