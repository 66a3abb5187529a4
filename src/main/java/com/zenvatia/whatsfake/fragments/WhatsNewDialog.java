/*
 * Shows a change list inflated from dialog_changelog_new in an alert dialog titled whatsnew. It
 * tells an optional listener when the user leaves the dialog, either through the OK button or by
 * cancelling it. The listener is set through setListener and kept only in a field, so it is absent
 * unless set on this instance.
 */
package com.zenvatia.whatsfake.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;

import com.zenvatia.whatsfake.R;

import it.gmariotti.changelibs.library.view.ChangeLogRecyclerView;

public class WhatsNewDialog extends DialogFragment {
    private WhatsNewListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ChangeLogRecyclerView chgList = (ChangeLogRecyclerView) inflater.inflate(R.layout.dialog_changelog_new, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        return builder
                .setTitle(R.string.whatsnew)
                .setView(chgList)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The listener runs first, and any exception from it is printed, so the dialog
                    // is still dismissed.
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            if (listener != null) {
                                listener.onDismissed();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        dialog.dismiss();

                    }
                }).create();
    }


    /**
     * Covers back presses and touches outside the dialog. OK dismisses without cancelling, so each
     * way of closing calls onDismissed once.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        try {
            if (listener != null) {
                listener.onDismissed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(WhatsNewListener listener) {
        this.listener = listener;
    }

    public interface WhatsNewListener {
        void onDismissed();
    }
}
