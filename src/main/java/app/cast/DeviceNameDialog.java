/*
 * Shows a dialog that edits the device name stored in AppConfig, prefilled with the current name
 * and closable only through its buttons. One object serves as the listener for the text field's
 * edits and focus and for both buttons. Typing enables the save button only while the trimmed text
 * is non-empty. Gaining focus opens the soft keyboard. Either button dismisses the dialog; save
 * also stores the name and, when the host is HomeActivity, sends it through CastMessages. Build it
 * with the constructor, then call show().
 */
package app.cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brarovex.qshare.client.R;
import com.brarovex.qshare.client.home.HomeActivity;

import app.common.DialogHelper;

import logging.Logger;

public class DeviceNameDialog implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
    private final Activity activity;
    private final AlertDialog dialog;
    private final TextView saveButton;
    private final EditText nameEditText;
    private final InputMethodManager inputMethodManager;

    public DeviceNameDialog(Activity activity) {
        this.activity = activity;
        // Any dialog tracked by DialogHelper is closed first, so this one does not open on top of
        // it.
        DialogHelper.dismissDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_set_device_name, null);

        nameEditText = dialogView.findViewById(R.id.deviceName);
        nameEditText.setText(AppConfig.getInstance().getDeviceName());
        // Selecting all text on focus lets the user replace the old name by typing straight away.
        nameEditText.setSelectAllOnFocus(true);
        nameEditText.setOnFocusChangeListener(this);
        nameEditText.addTextChangedListener(this);

        saveButton = dialogView.findViewById(R.id.saveBtn);
        saveButton.setOnClickListener(this);

        View cancelButton = dialogView.findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        builder.setView(dialogView);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The window asks for the keyboard to be visible whenever it gains focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    private void focusNameEditText() {
        nameEditText.setFocusableInTouchMode(true);
        nameEditText.requestFocus();
    }

    private void showKeyboard(View targetView) {
        // getSystemService may return null, in which case no keyboard is requested.
        if (inputMethodManager == null) {
            return;
        }

        inputMethodManager.showSoftInput(targetView, 0);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        dialog.show();

        // Focus is requested 100 ms after show(), once the dialog window exists; gaining focus
        // then runs onFocusChange, which opens the keyboard.
        new Handler().postDelayed(() -> {
            focusNameEditText();
        }, 100);
    }

    public void dismiss() {
        if (!isShowing()) {
            return;
        }

        dialog.dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Whitespace-only text counts as empty: "  " disables save, while " a " enables it. On
        // save, the name is stored untrimmed, as " a ".
        saveButton.setEnabled(!s.toString().trim().isEmpty());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before the button is identified, so cancel needs no work of its own.
        dismiss();

        switch (v.getId()) {
            case R.id.saveBtn:
                String deviceName = nameEditText.getText().toString();
                Logger.d("change device name to: " + deviceName);

                AppConfig.getInstance().setDeviceName(deviceName);
                // The new name is sent only when the host is HomeActivity; from any other activity
                // it is only saved.
                if (activity instanceof HomeActivity) {
                    CastMessages.sendClientName();
                }

                break;

            case R.id.cancelBtn:
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // findFocus picks the focused view inside v's hierarchy, and the keyboard is opened
            // for that view.
            showKeyboard(v.findFocus());
        }
    }
}
