/*
 * Shows a non-cancelable card with a thumbnail bitmap; a tap on its footer saves that bitmap to
 * storage and opens ShowMediaActivity to share it. The saved file, the MediaStore id from the
 * returned Uri and the bitmap go into a single MediaItem. That item reaches the activity through
 * the RequestCodeHolder singleton together with a request code. Before saving, the media-share
 * flag on QWebRtcModule is set and a goodbye is sent over the cast channel.
 */
package app.media;

import app.cast.CastMessages;
import app.cast.AppConfig;

import state.RequestCodeHolder;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.common.ShareUtils;
import app.ui.binding.CardInfoBinding;

import com.brarovex.qshare.QWebRtcModule;
import com.brarovex.qshare.R;
import com.brarovex.qshare.client.media.ShowMediaActivity;

import java.io.File;
import java.util.ArrayList;

import logging.Logger;

public class ShareDialogFragment extends DialogFragment implements View.OnClickListener {
    private final Bitmap thumbnail;

    ShareDialogFragment(Bitmap thumb) {
        this.thumbnail = thumb;
    }

    /**
     * Called from the saveBitmap callback with the stored path and Uri; the item id is taken from
     * the Uri.
     */
    private void shareFile(androidx.fragment.app.FragmentActivity activity, String path, Uri uri) {
        Logger.d("path: "+path+", uri: "+uri);
        ArrayList<ShareUtils.MediaItem> items = new ArrayList<>();
        items.add(new ShareUtils.MediaItem(
                new File(path),
                1,
                ShareUtils.getIdFromUri(uri),
                this.thumbnail
        ));

        // Must be stored before startActivity, because the activity receives the items from this
        // holder, not from the Intent.
        RequestCodeHolder.getInstance().setRequestCode(1102);
        RequestCodeHolder.getInstance().setItems(items, 0, false);

        AppConfig.getInstance().setReconnectType(4);
        activity.startActivity(new Intent(activity, ShowMediaActivity.class));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Title and subtitle taps skip this branch and only dismiss the dialog.
        if (v.getId() == R.id.footer_text) {
            QWebRtcModule.sIsMediaShare = Boolean.TRUE;
            Logger.d("sIsMediaShare: %s", QWebRtcModule.sIsMediaShare);
            CastMessages.sendBye();
            androidx.fragment.app.FragmentActivity activity = this.getActivity();
            // Without an activity the method returns before dismiss, leaving the dialog open.
            if (activity == null) {
                return;
            } else {
                // The callback uses the activity captured above rather than calling getActivity()
                // after dismiss.
                ShareUtils.saveBitmap(activity, this.thumbnail, (path, uri) -> {
                    this.shareFile(activity, path, uri);
                });
            }
        }

        this.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        CardInfoBinding cardinfoBinding = CardInfoBinding.inflate(requireActivity().getLayoutInflater());
        cardinfoBinding.iconImage.setImageBitmap(this.thumbnail);
        cardinfoBinding.titleText.setOnClickListener(this);
        cardinfoBinding.subtitleText.setOnClickListener(this);
        cardinfoBinding.footerText.setOnClickListener(this);
        builder.setView(cardinfoBinding.getRoot());
        Dialog dialog = builder.create();
        // Back presses and outside taps do not close it, so the dialog ends only through dismiss
        // in onClick.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
