/*
 * Dialog that lets the user pick a message status from three radio buttons and reports it through
 * OnStatusSelectedListener. newInstance also sets whether the dialog can be cancelled, and only
 * the OK view calls the listener.
 */
package com.zenvatia.whatsfake.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.room.entity.Message2;

public class ConversationStatusDialog extends BaseDialog implements View.OnClickListener {

    private RadioButton sentRadio, deliveredRadio, seenRadio;
    private OnStatusSelectedListener listener;

    public static ConversationStatusDialog newInstance(int requestCode, OnStatusSelectedListener listener, boolean cancelable) {
        ConversationStatusDialog dialog = new ConversationStatusDialog();
        dialog.setup(requestCode, listener);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    private void setup(int requestCode, OnStatusSelectedListener listener) {
        this.requestCode = requestCode;
        this.listener = listener;
        restored = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_conversation_status_edit, container, false);
        bindViews(dialogView);
        return dialogView;
    }

    private void bindViews(View dialogView) {
        sentRadio = (RadioButton) dialogView.findViewById(R.id.rbSent);
        deliveredRadio = (RadioButton) dialogView.findViewById(R.id.rbDelivered);
        seenRadio = (RadioButton) dialogView.findViewById(R.id.rbSeen);
        dialogView.findViewById(R.id.tvOk).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the listener runs; OK is the only view given this click
        // listener.
        dismiss();
        switch (v.getId()) {
            case R.id.tvOk:
                if (listener != null) {
                    listener.onStatusSelected(requestCode, getSelectedStatus());
                }
                break;
        }
    }

    private Message2.MessageStatus getSelectedStatus() {
        // Checked in the order Sent, Delivered, Seen; with none checked the result falls back to
        // SEEN.
        return sentRadio.isChecked() ? Message2.MessageStatus.SENT : deliveredRadio.isChecked() ?
                Message2.MessageStatus.DELIVERED : Message2.MessageStatus.SEEN;
    }

    public interface OnStatusSelectedListener {

        void onStatusSelected(int requestCode, Message2.MessageStatus status);

    }
}
