/*
 * Drives the annotation overlay of a cast session. The constructor looks up the toolbar, the color
 * swatches and MyTouchView in the host activity, registers itself as their click listener and
 * starts with blue as the stroke color. Clicks go through onClick: a color pick updates the local
 * stroke and is also sent with CastMessages, and clear and undo are sent as annotation actions.
 * The owning code switches between touch and annotation modes through the package-private setters,
 * and closeAnnotation turns annotation off before it notifies the CloseListener.
 */
package app.media;

import com.brarovex.qshare.R;

import app.cast.CastMessages;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.brarovex.qshare.client.MyTouchView;

import logging.Logger;

public class AnnotationToolbar implements View.OnClickListener {

    private Activity activity;
    private MyTouchView touchView;
    private View toolbarContainer;
    private ImageView annotationToggle;
    private View toolbarPanel;
    private View annotationPanel;
    private ImageView mangoColorButton;
    private ImageView blueColorButton;
    private ImageView redColorButton;
    private ImageView greenColorButton;
    private CloseListener closeListener;
    private TouchCallback touchCallback;
    /**
     * Color ints resolved from the app's color resources, filled once in bindViews and reused for
     * both the local stroke and the cast message.
     */
    private int blueColor, greenColor, mangoColor, redColor;

    public interface CloseListener {
        void onClose();
    }

    public interface TouchCallback {
        void onTouchStateChanged(boolean enabled);
    }

    /**
     * touchCallback must be assigned before bindViews runs, because bindViews passes it to
     * MyTouchView; the activity's layout must already be inflated, or the findViewById lookups
     * return null.
     */
    AnnotationToolbar(Activity activity, CloseListener listener, TouchCallback touchCallback) {
        this.activity = activity;
        this.closeListener = listener;
        this.touchCallback = touchCallback;
        bindViews();
    }

    boolean isToolbarVisible() {
        return toolbarPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Only enabling changes the touch view's mode; disabling clears the flag and hides the panel
     * but leaves the last mode in place.
     */
    void setAnnotationEnabled(boolean enabled) {
        touchView.setAnnotationEnable(enabled);
        if (enabled) {
            touchView.setMode("annotation");
        }
        annotationPanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Enabling touch hides the annotation panel so the two modes do not show it together;
     * disabling touch leaves the panel's visibility as it is.
     */
    void setTouchEnabled(boolean enabled) {
        touchView.setTouchEnable(enabled);
        if (enabled) {
            touchView.setMode("touch");
            annotationPanel.setVisibility(View.GONE);
        }
    }

    void setTutorialMode(boolean enabled) {
        touchView.setTutorial(enabled);
    }

    void setToolbarVisible(boolean visible) {
        // The icon and the panel change together, so the toggle's look matches whether the panel
        // is open.
        annotationToggle.setImageResource(visible ? R.drawable.annotation_active : R.drawable.annotation);
        toolbarPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The CloseListener is told last, after annotation has been turned off and the panel hidden,
     * so it sees the closed state.
     */
    public void closeAnnotation() {
        touchView.setAnnotationEnable(false);
        setAnnotationEnabled(false);
        closeListener.onClose();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Any click except the toggle first collapses an open toolbar. For example, tapping the
        // red swatch while the panel is shown hides the panel and then applies red.
        if (id != R.id.button_annotation && isToolbarVisible() ) {
            setToolbarVisible(false);
        }

        switch (id) {
            case R.id.button_annotation:
                Logger.d("click clear");
                setToolbarVisible(!isToolbarVisible());
                break;
            case R.id.layout_annotation_bar:
                Logger.d("click clear bar");
                // Clears the local strokes and tells the receiver to clear all of its strokes as
                // well.
                touchView.clear();
                CastMessages.sendAnnotationAction("all");
                break;
            case R.id.button_undo:
                Logger.d("click undo");
                // Undo is only sent to the receiver; the local touch view is not asked to undo
                // here.
                CastMessages.sendAnnotationAction("undo");
                break;
            case R.id.button_close:
                Logger.d("click close");
                closeAnnotation();
                break;
            case R.id.color_mango:
                Logger.d("color mango");
                // All four swatches go back to their inactive image before the chosen one is
                // marked active, so exactly one swatch looks selected.
                resetColorButtons();
                setButtonImage(mangoColorButton, R.drawable.annotation_color_mango_active);
                touchView.setStrokeColor(mangoColor);
                CastMessages.sendStrokeColor(mangoColor);
                break;
            case R.id.color_blue:
                Logger.d("color blue");
                resetColorButtons();
                setButtonImage(blueColorButton, R.drawable.annotation_color_blue_active);
                touchView.setStrokeColor(blueColor);
                CastMessages.sendStrokeColor(blueColor);
                break;
            case R.id.color_red:
                Logger.d("color red");
                resetColorButtons();
                setButtonImage(redColorButton, R.drawable.annotation_color_red_active);
                touchView.setStrokeColor(redColor);
                CastMessages.sendStrokeColor(redColor);
                break;
            case R.id.color_green:
                Logger.d("color green");
                resetColorButtons();
                setButtonImage(greenColorButton, R.drawable.annotation_color_green_active);
                touchView.setStrokeColor(greenColor);
                CastMessages.sendStrokeColor(greenColor);
                break;
        }
    }

    // region Private Methods
    private void bindViews() {
        toolbarContainer = activity.findViewById(R.id.container_annotation_toolbar);
        toolbarContainer.setVisibility(View.GONE);
        annotationPanel = activity.findViewById(R.id.annotation_panel);
        mangoColorButton = activity.findViewById(R.id.color_mango);
        blueColorButton = activity.findViewById(R.id.color_blue);
        redColorButton = activity.findViewById(R.id.color_red);
        greenColorButton = activity.findViewById(R.id.color_green);
        annotationToggle = activity.findViewById(R.id.button_annotation);
        toolbarPanel = activity.findViewById(R.id.layout_annotation_bar);

        touchView = activity.findViewById(R.id.my_touch_view);
        touchView.setTipViews(annotationToggle, toolbarPanel);
        touchView.setTouchCallback(touchCallback);
        mangoColorButton.setOnClickListener(this);
        blueColorButton.setOnClickListener(this);
        redColorButton.setOnClickListener(this);
        greenColorButton.setOnClickListener(this);
        annotationToggle.setOnClickListener(this);
        toolbarPanel.setOnClickListener(this);
        activity.findViewById(R.id.button_undo).setOnClickListener(this);
        activity.findViewById(R.id.button_close).setOnClickListener(this);

        mangoColor = activity.getColor(R.color.annotation_mango);
        blueColor = activity.getColor(R.color.annotation_blue);
        redColor = activity.getColor(R.color.annotation_red);
        greenColor = activity.getColor(R.color.annotation_green);

        // Blue is the starting color: its swatch is marked active, the touch view draws in blue,
        // and the receiver is sent the same color while the toolbar is being constructed.
        setButtonImage(blueColorButton, R.drawable.annotation_color_blue_active);
        touchView.setStrokeColor(blueColor);
        CastMessages.sendStrokeColor(blueColor);
    }

    /**
     * Puts every swatch back to its inactive drawable; callers then mark one active.
     */
    private void resetColorButtons() {
        mangoColorButton.setImageResource(R.drawable.annotation_color_mango);
        blueColorButton.setImageResource(R.drawable.annotation_color_blue);
        redColorButton.setImageResource(R.drawable.annotation_color_red);
        greenColorButton.setImageResource(R.drawable.annotation_color_green);
    }

    private void setButtonImage(ImageView button, int drawableRes) {
        button.setImageResource(drawableRes);
    }
    // endregion
}
