package melbetix.jxxhy.zhxy.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.entity.FullImageInfo;
import melbetix.jxxhy.zhxy.util.Constant;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows a chat image full screen. The image comes from the sticky FullImageInfo that the chat
 * posts before it starts this screen; the event is taken off the bus here. A tap closes.
 */
public class FullImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);
        ImageView image = (ImageView) findViewById(R.id.full_image);
        FullImageInfo info = EventBus.getDefault().removeStickyEvent(FullImageInfo.class);
        if (info != null) {
            // Server paths come relative, like the chat's voice files: they get the IM host.
            String url = info.getImageUrl();
            if (url != null && !url.startsWith("http") && !url.startsWith("/")) {
                url = Constant.IMG_SERVER_URL + url;
            }
            Glide.with(this).load(url).into(image);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
