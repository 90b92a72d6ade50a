/*
 * A floating panel shows a title, the current entry of a string list, and minus and plus buttons
 * that step through the list. It is centred in a RelativeLayout parent, turned for the screen
 * rotation, and removes itself from its parent after a two-second idle countdown. The constructor
 * builds the views and starts the countdown. Clicks cancel the countdown, step the index and
 * restart it. Touches hold the countdown while a button is pressed and swap in the pressed icon.
 * The timer task is given timeoutHandler and the timeout id; when that id reaches the handler, the
 * timer is cancelled and the panel dismissed.
 */
package camera3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import java.util.List;
import java.util.Timer;

import app.core2.ViewUtils;
import app.ui.helpers.DisplayUtils;
import timer.HandlerTimerTask;

public class CameraOptionsView extends LinearLayout implements View.OnTouchListener, View.OnClickListener {
    private Context context;
    private LinearLayout plusButton, minusButton;
    private ImageView minusIcon, plusIcon;
    private TextView valueText;

    private Timer hideTimer;
    private HandlerTimerTask timeoutTask;

    /**
     * ARGB colour with partial alpha, so every strip and button is a translucent grey.
     */
    private final String overlayColor = "#99a2a2a2";

    /**
     * Index into values of the entry shown; previous and next keep it between 0 and size-1.
     */
    private int currentIndex;
    private int initialIndex;
    private List<String> values;

    private String title;
    private static final String TAG = CameraOptionsView.class.getSimpleName();

    /**
     * Idle time before the panel hides, counted from the latest scheduleTimeout call.
     */
    private final int timeoutMillis = 2000;

    /**
     * Created without a looper argument, so it handles messages on the looper of the thread that
     * builds this view, not on the Timer's thread.
     */
    private final Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.camera_options_timeout) {
                cancelTimeout();
                dismiss();
            }
        }
    };

    /**
     * The rotation code is read by applyRotation. currentIndex must be a valid index into a
     * non-empty list, because buildLayout reads that entry at once.
     */
    public CameraOptionsView(Context context, int initialIndex, List<String> contents, int currentIndex, int rotation, String title) {
        super(context);
        this.context = context;
        this.initialIndex = initialIndex;
        this.values = contents;
        this.currentIndex = currentIndex;
        this.title = title;

        buildLayout();
        applyRotation(rotation);
    }

    private void buildLayout() {
        // A 250 dp wide panel, centred by a RelativeLayout rule, so the parent it is added to is
        // expected to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) DisplayUtils.dpToPx(250), ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        setLayoutParams(layoutParams);
        setGravity(Gravity.CENTER);

        LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setOrientation(LinearLayout.VERTICAL);
        this.addView(root);

        LinearLayout titleWrapper = new LinearLayout(context);
        titleWrapper.setBackgroundColor(Color.parseColor(overlayColor));
        titleWrapper.setGravity(Gravity.CENTER);
        titleWrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView titleView = new TextView(context);
        titleView.setTextColor(ViewUtils.getColor(context, R.color.camera_options_text));
        titleView.setShadowLayer(0.25f, 0, -1, ViewUtils.getColor(context, R.color.camera_options_text_shadow));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        titleWrapper.addView(titleView);

        LinearLayout valueWrapper = new LinearLayout(context);
        valueWrapper.setBackgroundColor(Color.parseColor(overlayColor));
        valueWrapper.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams valueParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins here are raw pixels, not dp.
        valueParams.topMargin = 5;
        valueWrapper.setLayoutParams(valueParams);

        valueText = new TextView(context);
        valueText.setTextColor(ViewUtils.getColor(context, R.color.camera_options_valuetext));
        valueText.setShadowLayer(0.25f, 0, -1, ViewUtils.getColor(context, R.color.camera_options_valuetext_shadow));
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        valueWrapper.addView(valueText);

        LinearLayout buttonWrapper = new LinearLayout(context);
        buttonWrapper.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams buttonParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = 5;
        buttonWrapper.setLayoutParams(buttonParams);

        plusButton = new LinearLayout(context);
        // Zero width with weight 1 on both buttons splits the row evenly; only plus has a left
        // margin, as the gap after minus, which is added first.
        LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        plusParams.leftMargin = 5;
        plusButton.setLayoutParams(plusParams);
        plusButton.setBackgroundColor(Color.parseColor(overlayColor));
        plusButton.setGravity(Gravity.CENTER);
        plusButton.setOnClickListener(this);
        plusButton.setOnTouchListener(this);

        minusButton = new LinearLayout(context);
        LinearLayout.LayoutParams minusParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        minusButton.setLayoutParams(minusParams);
        minusButton.setBackgroundColor(Color.parseColor(overlayColor));
        minusButton.setGravity(Gravity.CENTER);
        minusButton.setOnClickListener(this);
        minusButton.setOnTouchListener(this);

        plusIcon = new ImageView(context);
        plusIcon.setImageResource(R.drawable.co_plus);
        minusIcon = new ImageView(context);
        minusIcon.setImageResource(R.drawable.co_minus);

        plusButton.addView(plusIcon);
        minusButton.addView(minusIcon);

        buttonWrapper.addView(minusButton);
        buttonWrapper.addView(plusButton);

        // Throws if currentIndex is outside the list.
        valueText.setText(values.get(currentIndex));
        titleView.setText(title);

        root.removeAllViews();
        root.addView(titleWrapper);
        root.addView(valueWrapper);
        root.addView(buttonWrapper);

        // The countdown starts at construction, so an untouched panel hides itself two seconds
        // after it is created.
        scheduleTimeout();
    }

    /**
     * Decodes a fresh bitmap on each call, replacing whatever image the icon held before.
     */
    private void setButtonImage(ImageView imageView, int resource) {
        Bitmap image = BitmapFactory.decodeResource(getResources(), resource);
        imageView.setImageBitmap(image);
    }

    /**
     * Both references are cleared, so a later call with nothing scheduled does nothing.
     */
    public void cancelTimeout() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * The view removes itself from its parent, which must be a ViewGroup; isShowing then reports
     * false.
     */
    public void dismiss() {
        final ViewParent parent = getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    public boolean isShowing() {
        return getParent() != null;
    }

    /**
     * At index 0 nothing changes and 0 is returned, so callers can compare the result with the old
     * index to see whether a step happened.
     */
    public int previous() {
        if (currentIndex - 1 >= 0) {
            currentIndex--;
            final String value = values.get(currentIndex);
            valueText.setText(value);
        }
        return currentIndex;
    }

    /**
     * Stops at the last entry. Example: with three values and index 2, it returns 2 and the text
     * is unchanged.
     */
    public int next() {
        if (currentIndex + 1 < values.size()) {
            currentIndex++;
            final String value = values.get(currentIndex);
            valueText.setText(value);
        }
        return currentIndex;
    }

    /**
     * Rotation codes 0 to 3 become view rotations of 0, -90, 180 and 90 degrees; any other value
     * leaves the current rotation.
     */
    public void applyRotation(int screenRotation) {
        switch (screenRotation) {
            case 0:
                setRotation(0);
                break;
            case 1:
                setRotation(-90);
                break;
            case 2:
                setRotation(180);
                break;
            case 3:
                setRotation(90);
                break;
        }
    }

    /**
     * Each call creates a new Timer and task and overwrites the stored references.
     */
    public void scheduleTimeout() {
        timeoutTask = new HandlerTimerTask(timeoutHandler, R.id.camera_options_timeout);
        hideTimer = new Timer();
        hideTimer.schedule(timeoutTask, timeoutMillis);
    }

    @Override
    public void onClick(View v) {
        // Cancelling before the step and rescheduling after it measures the two seconds from the
        // latest click.
        cancelTimeout();
        if (v.equals(minusButton)) {
            previous();
        } else if (v.equals(plusButton)) {
            next();
        }

        scheduleTimeout();
        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();

        // A press holds the panel open for as long as the finger is down; the release starts a new
        // countdown.
        if (action == MotionEvent.ACTION_DOWN) {
            cancelTimeout();
        } else if (action == MotionEvent.ACTION_UP) {
            scheduleTimeout();
        }

        // Down shows the pressed icon and up restores the normal one; other actions only trigger
        // the invalidate.
        if (v.equals(minusButton)) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    setButtonImage(minusIcon, R.drawable.co_minus_neg);
                    break;
                case MotionEvent.ACTION_UP:
                    setButtonImage(minusIcon, R.drawable.co_minus);
                    break;
            }
            minusButton.invalidate();
        } else if (v.equals(plusButton)) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    setButtonImage(plusIcon, R.drawable.co_plus_neg);
                    break;
                case MotionEvent.ACTION_UP:
                    setButtonImage(plusIcon, R.drawable.co_plus);
                    break;
            }
            plusButton.invalidate();
        }
        // Returning false leaves the event to the button's own handling, which is what still
        // delivers onClick; that click then cancels the timer started on ACTION_UP and starts
        // another.
        return false;
    }
}
