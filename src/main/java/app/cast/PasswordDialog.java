/*
 * Shows a dialog with four one-character boxes that together form a connect code, moving focus
 * from box to box as characters are typed or deleted. One instance listens to all four boxes:
 * onTextChanged moves focus forward when the focused box holds one character and, on the fourth,
 * joins the boxes and passes them to CastMessages.sendConnectPassword. onKey steps focus back on
 * delete. focusBoxes keeps only the current box focusable by touch, so boxes fill in order. After
 * a rejected code, clearInputs empties the boxes and shows the error. The reconnect view resets
 * the shared SocketClient connection and closes the dialog.
 */
package app.cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brarovex.qshare.R;
import com.brarovex.qshare.client.home.HomeActivity;

import app.common.DialogHelper;

import logging.Logger;

/**
 * Displays an auth code dialog with 4 inputs and manage itself
 */
public class PasswordDialog implements View.OnClickListener,
        TextWatcher,
        View.OnFocusChangeListener,
        View.OnKeyListener {
    private AlertDialog dialog;
    private EditText box1, box2, box3, box4;
    private TextView errorText;
    private Activity activity;
    private InputMethodManager inputMethodManager;

    /**
     * Builds the view and dialog but does not show them; show() must follow. Because all four
     * boxes share this object as text and key listener, each callback works out the active box
     * from focus or from the view id, not from its arguments.
     */
    public PasswordDialog(Activity activity) {
        this.activity = activity;
        DialogHelper.dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_auth, null);
        box1 = view.findViewById(R.id.number1);
        box2 = view.findViewById(R.id.number2);
        box3 = view.findViewById(R.id.number3);
        box4 = view.findViewById(R.id.number4);
        errorText = view.findViewById(R.id.errorText);

        // Only box1 gets the focus listener, so showKeyboard runs when box1 takes focus; for the
        // other boxes the window's always-visible soft input mode keeps the keyboard up.
        box1.setOnFocusChangeListener(this);
        box1.addTextChangedListener(this);
        box2.addTextChangedListener(this);
        box3.addTextChangedListener(this);
        box4.addTextChangedListener(this);

        box1.setOnKeyListener(this);
        box2.setOnKeyListener(this);
        box3.setOnKeyListener(this);
        box4.setOnKeyListener(this);

        view.findViewById(R.id.vReconnect).setOnClickListener(this);

        builder.setView(view);
        dialog = builder.create();

        // With both turned off, back presses and outside touches cannot close the dialog; only
        // dismiss() or the reconnect click does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        dialog.show();
        // The 100 ms delay lets the dialog window appear before box1 asks for focus. new Handler()
        // binds to the calling thread's Looper, so show() must be called from a thread that has
        // one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                focusBoxes(box1, box2, box3, box4);
            }
        }, 100);
    }

    public void dismiss() {
        if (isShowing()) {
            hideKeyboard();
            dialog.dismiss();
        }
    }

    /**
     * Focus returns to box1 before the boxes are cleared. Clearing fires onTextChanged, but every
     * length is then 0, so focus does not move.
     */
    public void clearInputs() {
        focusBoxes(box1, box2, box3, box4);
        box1.getText().clear();
        box2.getText().clear();
        box3.getText().clear();
        box4.getText().clear();

        box1.setBackgroundResource(R.drawable.l_code_input_box);
        box2.setBackgroundResource(R.drawable.l_code_input_box);
        box3.setBackgroundResource(R.drawable.l_code_input_box);
        box4.setBackgroundResource(R.drawable.l_code_input_box);

        // The visible error text is the signal clearErrorHighlight checks. The next character
        // typed into box1 swaps the backgrounds back to the color resource and hides the error
        // again.
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The reset is only queued on the SocketClient send thread, so it may finish after the
        // dialog is gone. Only in HomeActivity is a back press also simulated.
        SocketClient.getInstance().resetConnectionAsync();
        this.dismiss();
        if (activity instanceof HomeActivity) {
            activity.onBackPressed();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Only the first box clears the error, because a character there starts a new attempt.
        // Example: typing 7 into box1 gives length 1, so the highlight clears and focus moves to
        // box2, while box1, box3 and box4 lose touch focus.
        if (box1.isFocused() && box1.getText().length() == 1) {
            clearErrorHighlight();
            focusBoxes(box2, box1, box3, box4);
        }

        if (box2.isFocused() && box2.getText().length() == 1) {
            focusBoxes(box3, box1, box2, box4);
        }

        if (box3.isFocused() && box3.getText().length() == 1) {
            focusBoxes(box4, box1, box2, box3);
        }

        // A fourth character submits at once; there is no confirm button. Any later change that
        // leaves box4 holding one character while it is focused submits again.
        if (box4.isFocused() && box4.getText().length() == 1) {
            submitPassword();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            showKeyboard(v.findFocus());
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Delete in box N clears box N-1 and moves focus there, so with all four filled, delete in
        // box4 empties box3 and focuses it. box1 has no case because nothing comes before it. Only
        // ACTION_DOWN is handled, so one press acts once.
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.number4:
                    box3.getText().clear();
                    focusBoxes(box3, box1, box2, box4);
                    break;
                case R.id.number3:
                    box2.getText().clear();
                    focusBoxes(box2, box1, box3, box4);
                    break;
                case R.id.number2:
                    box1.getText().clear();
                    focusBoxes(box1, box2, box3, box4);
                    break;
            }
        }
        // Returning false leaves the event unconsumed, so the default key handling still runs.
        return false;
    }

    // restores the normal box background (a color resource) once the error is shown
    private void clearErrorHighlight() {
        // The visibility check makes the restore run once per shown error, not on every character.
        if (errorText.getVisibility() == View.VISIBLE) {
            box1.setBackgroundResource(R.color.code_box_background);
            box2.setBackgroundResource(R.color.code_box_background);
            box3.setBackgroundResource(R.color.code_box_background);
            box4.setBackgroundResource(R.color.code_box_background);
            errorText.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        if (dialog != null && dialog.getWindow() != null && inputMethodManager != null) {
            final View focusedView = dialog.getWindow().getCurrentFocus();
            if (focusedView != null) {
                inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                Logger.e("hideKeyboard: Soft keyboard hidden successfully.");
            } else {
                Logger.e("hideKeyboard: Focused view is null. Unable to hide keyboard.");
            }
        } else {
            Logger.e("Dialog, window, or InputMethodManager is null. Unable to hide keyboard.");
        }
    }

    private void submitPassword() {
        // Joins the boxes in order, so boxes holding 1, 2, 3 and 4 send "1234". Only the fact of
        // submission is logged, never the code itself.
        String password = String.format("%s%s%s%s",
                box1.getText().toString(),
                box2.getText().toString(),
                box3.getText().toString(),
                box4.getText().toString());

        Logger.d("connect password submitted");
        CastMessages.sendConnectPassword(password);
    }

    private void showKeyboard(View view) {
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(view, 0);
        }
    }

    private void focusBoxes(EditText focus, EditText... add) {
        // Focus moves before the other boxes lose touch focusability, so the box that held focus
        // has already given it up when it is turned off. The varargs list should hold the other
        // three boxes, so that exactly one box stays tappable.
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
        for (int i = 0; i < add.length; i++) {
            add[i].setFocusableInTouchMode(false);
        }
    }
}
