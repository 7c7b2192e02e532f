/*
 * Wires a chat input bar through a chained builder: with() takes the activity, the set and bind
 * calls store views and attach listeners, and build() sets the starting visibility. The listeners
 * and build() reach the panel, pager, edit text, voice text, add button and send button, so every
 * set and bind call has to come before build() and before any text is typed. The edit text and the
 * voice text take turns being visible, and the panel closes whenever voice mode or the content is
 * touched. Between a press and its release, recording state lives in recorder, voiceFile and
 * recordStart.
 */
package melbetix.jxxhy.zhxy.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import melbetix.jxxhy.zhxy.R;
import melbetix.jxxhy.zhxy.entity.ChatMessage;
import melbetix.jxxhy.zhxy.util.LogUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;

/**
 * Binds the chat input bar: the emotion and add buttons open their page (0 and 1) of the panel
 * with the keyboard hidden, a second tap goes back to the keyboard; the send button posts the
 * typed text, and holding the voice text records a voice message. Both are posted on EventBus as
 * a ChatMessage (send type 1 text with Base64 cont, or 3 voice with local path and VoiceTime in
 * seconds), which the chat screen sends.
 */
public class EmotionInputDetector {

    /**
     * The answer to this prompt goes to the activity's permission callback. The press that asked
     * records nothing, and the user has to press again.
     */
    private static final int REQUEST_RECORD_AUDIO = 1201;

    private final Activity activity;
    private final InputMethodManager imm;
    private View emotionLayout;
    private ViewPager viewPager;
    private EditText editText;
    private View addButton;
    private View sendButton;
    private TextView voiceText;

    /**
     * Non-null only while a recording runs. stopRecord treats null as nothing to stop, which
     * covers a missing permission and a failed start.
     */
    private MediaRecorder recorder;
    private File voiceFile;
    /**
     * Wall-clock milliseconds at the moment start() succeeded; stopRecord subtracts it to get the
     * length.
     */
    private long recordStart;

    private EmotionInputDetector(Activity activity) {
        this.activity = activity;
        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static EmotionInputDetector with(Activity activity) {
        return new EmotionInputDetector(activity);
    }

    /** The panel holding the emotion and function pages. */
    public EmotionInputDetector setEmotionView(View emotionView) {
        emotionLayout = emotionView;
        return this;
    }

    public EmotionInputDetector setViewPager(ViewPager pager) {
        viewPager = pager;
        return this;
    }

    /** A touch on the content (the message list) closes the panel and the keyboard. */
    @SuppressLint("ClickableViewAccessibility")
    public EmotionInputDetector bindToContent(View contentView) {
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press closes the panel and keyboard. Returning false leaves the event
                // to the list, so it still scrolls and takes clicks.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    emotionLayout.setVisibility(View.GONE);
                    hideKeyboard();
                }
                return false;
            }
        });
        return this;
    }

    /** Typing shows the send button in place of the add button; a touch closes the panel. */
    @SuppressLint("ClickableViewAccessibility")
    public EmotionInputDetector bindToEditText(EditText edit) {
        editText = edit;
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false keeps the EditText's own focus and cursor handling, so the
                // keyboard still opens as usual when the panel closes.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    emotionLayout.setVisibility(View.GONE);
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the setText("") after a send, which hides the send
                // button and brings the add button back.
                showSend(s.length() > 0);
            }
        });
        return this;
    }

    public EmotionInputDetector bindToEmotionButton(View button) {
        // Page 0 of the pager is the emotion page; the add button uses page 1.
        button.setOnClickListener(panelToggle(0));
        return this;
    }

    public EmotionInputDetector bindToAddButton(View button) {
        addButton = button;
        button.setOnClickListener(panelToggle(1));
        return this;
    }

    public EmotionInputDetector bindToSendButton(View button) {
        sendButton = button;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                ChatMessage<String> message = new ChatMessage<>();
                // The text goes as UTF-8 bytes in Base64 without line breaks, for example "hi"
                // becomes "aGk=".
                message.setCont(Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                message.setSendType(1);
                EventBus.getDefault().post(message);
                // Clearing the field fires afterTextChanged, which swaps the send button back to
                // the add button.
                editText.setText("");
            }
        });
        return this;
    }

    /** Switches between typing and the hold-to-talk voice text. */
    public EmotionInputDetector bindToVoiceButton(View button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible voice text means voice mode is on, so this tap returns to typing.
                if (voiceText.getVisibility() == View.VISIBLE) {
                    voiceText.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    showKeyboard();
                } else {
                    hideKeyboard();
                    // The panel is closed too, so only the hold-to-talk text remains in the bar.
                    emotionLayout.setVisibility(View.GONE);
                    editText.setVisibility(View.GONE);
                    voiceText.setVisibility(View.VISIBLE);
                }
            }
        });
        return this;
    }

    /** Press records, release sends, a cancelled touch drops the recording. */
    @SuppressLint("ClickableViewAccessibility")
    public EmotionInputDetector bindToVoiceText(TextView text) {
        voiceText = text;
        voiceText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecord();
                        break;
                    case MotionEvent.ACTION_UP:
                        stopRecord(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        stopRecord(false);
                        break;
                }
                // Every event is consumed so the view keeps getting MOVE, UP and CANCEL after the
                // DOWN that started the recording.
                return true;
            }
        });
        return this;
    }

    public EmotionInputDetector build() {
        // Starts with the panel closed and in typing mode.
        emotionLayout.setVisibility(View.GONE);
        voiceText.setVisibility(View.GONE);
        // Matches the buttons to any text already in the field, such as a restored draft.
        showSend(editText.length() > 0);
        return this;
    }

    /** @return true when back only closed the open panel */
    public boolean interceptBackPress() {
        if (emotionLayout.getVisibility() == View.VISIBLE) {
            emotionLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /** Opens the panel on page, or goes back to the keyboard when that page is already open. */
    private View.OnClickListener panelToggle(final int page) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the page already open returns to the keyboard. Any other case opens or
                // switches the panel: with page 1 open, tapping the emotion button moves to page 0
                // without closing it.
                if (emotionLayout.getVisibility() == View.VISIBLE && viewPager.getCurrentItem() == page) {
                    emotionLayout.setVisibility(View.GONE);
                    showKeyboard();
                } else {
                    hideKeyboard();
                    voiceText.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    // false jumps straight to the page without the scroll animation.
                    viewPager.setCurrentItem(page, false);
                    emotionLayout.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private void showSend(boolean hasText) {
        sendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
        addButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
    }

    private void showKeyboard() {
        editText.requestFocus();
        // showSoftInput acts on the focused view, so focus is taken first.
        imm.showSoftInput(editText, 0);
    }

    private void hideKeyboard() {
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void startRecord() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        // A timestamp in the name gives each recording its own file in the app cache.
        voiceFile = new File(activity.getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // The clock starts only after start() succeeds, so setup time is not counted in the
            // length.
            recordStart = System.currentTimeMillis();
            voiceText.setText(R.string.voice_release_to_send);
        } catch (Exception e) {
            LogUtils.e(e.toString());
            // After a failed setup the recorder is released and set to null, so the matching
            // release or cancel does nothing.
            recorder.release();
            recorder = null;
        }
    }

    /** Stops a running recording and posts it when send is true and it lasted at least 1 s. */
    private void stopRecord(boolean send) {
        if (recorder == null) {
            return;
        }
        voiceText.setText(R.string.hold_to_talk);
        // The length is measured before stop(), from the moment start() returned until this call.
        long millis = System.currentTimeMillis() - recordStart;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet.
            send = false;
        }
        recorder.release();
        recorder = null;
        // Releases under one second are dropped, for example a 700 ms press shows the too-short
        // toast and deletes the file.
        if (send && millis < 1000) {
            Toast.makeText(activity, R.string.voice_too_short, Toast.LENGTH_SHORT).show();
            send = false;
        }
        if (!send) {
            // A dropped recording's file is deleted so partial clips do not pile up in the cache.
            voiceFile.delete();
            return;
        }
        ChatMessage<String> message = new ChatMessage<>();
        message.setLocalPath(voiceFile.getAbsolutePath());
        message.setFilename(voiceFile.getName());
        message.setFileext("amr");
        // Rounds to whole seconds: 1499 ms gives (1499 + 500) / 1000 = 1, and 1500 ms gives 2.
        // Since at least 1000 ms got here, the value is never below 1.
        message.setVoiceTime((millis + 500) / 1000);
        message.setSendType(3);
        EventBus.getDefault().post(message);
    }
}
