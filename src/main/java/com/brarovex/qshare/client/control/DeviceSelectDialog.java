/*
 * Builds a modal dialog that lists client rows in a vertical RecyclerView and passes row taps to
 * the supplied listener through ControllerAdapter. The constructor inflates the layout and creates
 * the dialog but does not show it. Callers show it with showDialog, can replace its rows with
 * updateList while it is open, and close it with dismissDialog or its close button.
 */
package com.brarovex.qshare.client.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.qshare.R;

import java.util.ArrayList;

import app.common.ShareUtils;

public class DeviceSelectDialog implements View.OnClickListener {

    private final AlertDialog dialog;
    private ControllerAdapter adapter;

    DeviceSelectDialog(Activity activity, ArrayList<ClientListAdapter.ClientRow> clients, ControllerAdapter.ItemClickListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_client_list, null);

        RecyclerView listView = dialogView.findViewById(R.id.client_list);
        listView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        adapter = new ControllerAdapter(activity, clients, listener);
        listView.addItemDecoration(ShareUtils.createDivider(activity, R.drawable.list_divider));
        listView.setAdapter(adapter);

        View closeButton = dialogView.findViewById(R.id.btn_close_list);
        closeButton.setOnClickListener(this);

        alertDialogBuilder.setView(dialogView);

        dialog = alertDialogBuilder.create();
        // Back presses and touches outside the window are both ignored, so the close button and
        // dismissDialog are the only ways to close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

    }

    /**
     * Dismisses only while the dialog is showing, so a second call, or a call before showDialog,
     * does nothing.
     */
    public void dismissDialog() {
        if (isDialogShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Swaps the adapter's rows and redraws the whole list, whether or not the dialog is currently
     * on screen.
     */
    public void updateList(ArrayList<ClientListAdapter.ClientRow> clients) {
        adapter.setItems(clients);
        adapter.notifyDataSetChanged();
    }

    public void showDialog() {
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        dismissDialog();
    }
}
