/*
 * Builds one row of the camera options panel for one camera setting, chosen by the option code,
 * and pushes each change to the CameraManager2 singleton. The constructor inflates a layout, fills
 * in the label and the current value, then re-adds to this view only the children that setting
 * needs. A SeekBar holds the current index for every setting. The minus and plus buttons step it
 * through setProgress, which fires the change listener that applies the value and refreshes the
 * text. Orientation changes from the parent class re-format the preview size text, and clicks
 * report back to the owning CameraActivity to reset its timers.
 */
package app.camera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlaro.client.android.activities.CameraActivity;
import com.zenlaro.client.android.app.demo.R;

import app.core2.ViewUtils;
import app.sensor.OrientationListener.Orientation;
import camera2.CameraManager2;

public class CameraOptionSeekbarView
        extends RotatableLinearLayout
        implements View.OnClickListener, View.OnTouchListener {

    /**
     * Owning screen. The constructor casts the context to it, so this view must be created with a
     * CameraActivity or the cast throws.
     */
    private final CameraActivity activity;
    /**
     * Selects which setting this row controls, using the codes listed at the constructor. It picks
     * the value text, the listener branch and the visible children.
     */
    private final int option;
    private final TextView label;
    private final TextView valueText;
    /**
     * Holds the current index for every option. For flash, focus and preview size it is never
     * added to the visible row, but it still stores the value the buttons step through.
     */
    private final SeekBar seekBar;


    private final LinearLayout minusButton;
    private final LinearLayout plusButton;
    private final ImageView minusImage;
    private final ImageView plusImage;


    // option: 0 flash, 1 focus, 2 zoom, 3 brightness, 4 preview size
    public CameraOptionSeekbarView(
            Context context,
            String strLabel,
            int max,
            int progress,
            int option,
            Orientation orientation
    ) {
        super(context, orientation);
        this.option = option;
        activity = (CameraActivity) context;
        // Inflating with this as parent attaches the layout to this view and returns it, so root
        // and this refer to the same tree.
        LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.camera_option_seekbar, this);
        LinearLayout mainLayout = (LinearLayout) root.findViewById(R.id.CameraOptionSeekbarMainLayout);
        LinearLayout seekbarLayout;
        label = (TextView) root.findViewById(R.id.CameraOptionSeekbarText);
        label.setTextColor(ViewUtils.getColor(context, R.color.camera_options_text));
        label.setShadowLayer(0.25f, 0, -1, ViewUtils.getColor(context, R.color.camera_options_text_shadow));
        label.setText(strLabel);

        valueText = (TextView) root.findViewById(R.id.CameraOptionSeekbarValue);
        valueText.setTextColor(ViewUtils.getColor(context, R.color.camera_options_valuetext));
        valueText.setShadowLayer(0.25f, 0, -1, ViewUtils.getColor(context, R.color.camera_options_valuetext_shadow));

        // Zoom and brightness show no value text, so codes 2 and 3 match no case and leave it
        // unset.
        switch (option) {
            case 4: // preview size
                Camera.Size size = CameraManager2.getInstance().getPictureSize();

                // Landscape shows width first and portrait swaps the sides: a 1920 by 1080 size
                // reads "1920 x 1080" or "1080 x 1920". Any other orientation leaves the text
                // empty.
                if (orientation.equals(Orientation.LANDSCAPE)) {
                    valueText.setText(size.width + " x " + size.height);
                } else if (orientation.equals(Orientation.PORTRAIT)) {
                    valueText.setText(size.height + " x " + size.width);
                }
                break;
            case 1: // focus
                valueText.setText(CameraManager2.getInstance().getAutoFocusValue());
                break;
            case 0: // flash
                valueText.setText(CameraManager2.getInstance().getFlashMode());
                break;
        }
        seekbarLayout = (LinearLayout) root.findViewById(R.id.CameraOptionSeekbarSeekbarLayout);
        seekBar = (SeekBar) root.findViewById(R.id.CameraOptionSeekbarSeekbar);
        // A max of -1 means no range is given, so the bar keeps its layout defaults and gets no
        // listener. Button presses then move the bar but change nothing in the camera.
        if (max != -1) {
            seekBar.setMax(max);
            seekBar.setProgress(progress);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                    // Fires only when a drag ends, so the options panel closes after the user
                    // releases the thumb. Button steps go through onClick instead.
                    activity.hideOptions();
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    // Also runs for the setProgress calls made by the buttons, so dragging and
                    // stepping apply the value the same way.
                    switch (option) {
                        case 0: // flash
                            String status = CameraManager2.getInstance().setFlashModeByIndex(progress);
                            valueText.setText(status);
                            break;
                        case 1: // focus
                            // Index 1 turns autofocus off. Every other index, including 0, turns
                            // it on.
                            switch (progress) {
                                case 1:
                                    status = CameraManager2.getInstance().setAutoFocus(false);
                                    break;
                                default:
                                    status = CameraManager2.getInstance().setAutoFocus(true);
                                    break;
                            }
                            valueText.setText(status);
                            break;
                        case 2: // zoom
                            CameraManager2.getInstance().setZoom(progress);
                            break;
                        case 3: // brightness
                            CameraManager2.getInstance().setBrightness(progress);
                            break;
                        case 4: // preview size
                            Camera.Size size_ = CameraManager2.getInstance().setPictureSizeByIndex(progress);

                            // uses the current orientation, not the one given at construction
                            if (CameraOptionSeekbarView.this.orientation.equals(Orientation.LANDSCAPE)) {
                                valueText.setText(size_.width + " x " + size_.height);
                            } else if (CameraOptionSeekbarView.this.orientation.equals(Orientation.PORTRAIT)) {
                                valueText.setText(size_.height + " x " + size_.width);
                            }
                            break;
                    }
                }
            });
        }

        LinearLayout buttonLayout;
        buttonLayout = (LinearLayout) findViewById(R.id.CameraOptionSeekbarButtonView);

        minusButton = (LinearLayout) root.findViewById(R.id.CameraOptionSeekbarMinusButton);
        plusButton = (LinearLayout) root.findViewById(R.id.CameraOptionSeekbarPlusButton);
        minusImage = (ImageView) root.findViewById(R.id.CameraOptionSeekbarMinusButtonImage);
        plusImage = (ImageView) root.findViewById(R.id.CameraOptionSeekbarPlusButtonImage);
        minusButton.setOnClickListener(this);
        minusButton.setOnTouchListener(this);
        plusButton.setOnClickListener(this);
        plusButton.setOnTouchListener(this);

        // children are moved out of the main layout and added directly to this view
        mainLayout.removeAllViews();
        // Each case re-adds only what it shows. Flash, focus and preview size show text, plus the
        // step buttons when max is above 0. Zoom and brightness show the bar and always the
        // buttons. Any other code leaves the row empty.
        switch (option) {
            case 0: // flash
            case 1: // focus
                addView(label);
                addView(valueText);
                // A max of 0 or -1 hides the buttons, since there is no range to step through.
                if (max > 0) {
                    addView(buttonLayout);
                }
                break;
            case 4: // preview size
                addView(label);
                addView(valueText);
                if (max > 0) {
                    addView(buttonLayout);
                }
                break;
            case 2: // zoom
            case 3: // brightness
                addView(label);
                addView(seekbarLayout);
                addView(buttonLayout);
                break;
        }
    }

    private void setButtonImage(ImageView imageView, int id) {
        // Decodes a fresh bitmap on each call, so every press and every release reloads the
        // drawable.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void setLandscape() {
        // The parent updates the orientation field first, so drawing and touch mapping switch
        // before the text is refreshed.
        super.setLandscape();
        switch (option) {
            case 4: // preview size
                Camera.Size size = CameraManager2.getInstance().getPictureSize();
                // Reads the size from the manager each time rather than caching it, so the text
                // follows any index the bar has set.
                valueText.setText(size.width + " x " + size.height);
                valueText.invalidate();
                break;
        }
    }

    @Override
    public void setPortrait() {
        super.setPortrait();
        switch (option) {
            case 4: // preview size
                Camera.Size size = CameraManager2.getInstance().getPictureSize();
                valueText.setText(size.height + " x " + size.width);
                valueText.invalidate();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Timers are cancelled before the step and restarted after it, so each press delays the
        // panel's auto-hide.
        activity.cancelTimers();
        int progress = seekBar.getProgress();
        if (v.equals(minusButton)) {
            progress--;
            // Out-of-range steps are dropped. At index 0, minus gives -1 and is ignored. With max
            // 5 at index 5, plus gives 6 and is ignored.
            if (progress >= 0) {
                seekBar.setProgress(progress);
            }
        } else if (v.equals(plusButton)) {
            progress++;
            if (progress <= seekBar.getMax()) {
                seekBar.setProgress(progress);
            }
        }
        activity.startHideTimer();
        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Swaps the image to its pressed drawable on down and back on up or cancel. Other actions,
        // such as move, only invalidate.
        if (v.equals(minusButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setButtonImage(minusImage, R.drawable.co_minus_neg);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setButtonImage(minusImage, R.drawable.co_minus);
                    break;
            }
            minusButton.invalidate();
        } else if (v.equals(plusButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setButtonImage(plusImage, R.drawable.co_plus_neg);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setButtonImage(plusImage, R.drawable.co_plus);
                    break;
            }
            plusButton.invalidate();
        }
        // Returning false leaves the event unconsumed, so the click listener still receives the
        // tap.
        return false;
    }
}
