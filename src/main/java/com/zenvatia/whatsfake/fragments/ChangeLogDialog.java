/*
 * Builds an alert dialog in the AppCompat alert style whose content is a ChangeLogRecyclerView
 * inflated from dialog_changelog. It has a changelog title and an OK button that only dismisses
 * it.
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

public class ChangeLogDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because setView attaches it to the dialog.
        ChangeLogRecyclerView chgList = (ChangeLogRecyclerView) inflater.inflate(R.layout.dialog_changelog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        return builder
                .setTitle(R.string.changelog)
                .setView(chgList)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK only closes the dialog; no listener or result is involved.
                        dialog.dismiss();
                    }
                }).create();
    }
}
