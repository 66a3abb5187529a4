/*
 * Single-input dialog with an optional emoji popup, used to enter or edit one string that is
 * returned through OnTextSaveListener. The factory stores the request code, initial text, hint,
 * allowEmpty flag and listener; onCreateView binds the views, fills in the initial text and sets
 * the hint. OK checks the text against allowEmpty and reports it, Cancel reports the cancellation,
 * and both hide the keyboard before the dialog closes.
 */
package com.zenvatia.whatsfake.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.EmojiHelper;
import com.zenvatia.whatsfake.util.Logger;
import com.zenvatia.whatsfake.views.CustomEditText;
import com.vanniktech.emoji.EmojiPopup;

public class EditTextDialog extends BaseDialog implements View.OnClickListener {

    private CustomEditText textInput;
    private ImageButton emojiButton;
    private ViewGroup rootView;
    private TextView okButton;
    private EmojiPopup emojiPopup;
    private OnTextSaveListener listener;
    private String initialText;
    private String hint;
    /**
     * When false, OK with an empty input shows a toast and keeps the dialog open.
     */
    private boolean allowEmpty;

    public static EditTextDialog newInstance(int requestCode, String initialText,
                                             String hint, boolean allowEmpty, OnTextSaveListener listener) {
        EditTextDialog dialog = new EditTextDialog();
        dialog.setup(requestCode, initialText, hint, allowEmpty, listener);
        return dialog;
    }

    private void setup(int requestCode, String initialText, String hint, boolean allowEmpty, OnTextSaveListener listener) {
        this.requestCode = requestCode;
        this.initialText = initialText;
        this.hint = hint;
        this.allowEmpty = allowEmpty;
        this.listener = listener;
        restored = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_edit_text, container, false);
        bindViewFields(dialogView);
        // A failure while setting the hint is printed and the view is still returned.
        try {
            textInput.setHint(hint);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialogView;
    }

    private void bindViewFields(View dialogView) {
        textInput = (CustomEditText) dialogView.findViewById(R.id.etAppName);
        rootView = dialogView.findViewById(R.id.rootView);
        emojiButton = dialogView.findViewById(R.id.ibEmojiButton);
        okButton = (TextView) dialogView.findViewById(R.id.tvOk);

        emojiButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        dialogView.findViewById(R.id.tvCancel).setOnClickListener(this);
        // Appended only when non-empty, so a null initial text leaves the input blank.
        if (!TextUtils.isEmpty(initialText)) {
            textInput.append(initialText);
        }
        // Runs last because the popup builder needs rootView and textInput already bound.
        setupEmojiPopup();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibEmojiButton:
                setupEmojiPopup();
                EmojiHelper.toggleEmojiPopup(getActivity(), emojiPopup, rootView, textInput);
                break;
            case R.id.tvOk:
                // The keyboard is hidden and the dialog closed only when validateAndSubmit returns
                // true; an exception leaves the dialog open.
                try {
                    if (validateAndSubmit()) {
                        AppUtils.hideKeyboard(getActivity(), textInput);
                        dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvCancel:
                // The listener hears of the cancel before the dialog closes, and dismiss runs even
                // if hiding the keyboard or the callback throws.
                try {
                    AppUtils.hideKeyboard(getActivity(), textInput);
                    if (listener != null) {
                        listener.onTextCancelled(requestCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismiss();
                break;
        }
    }

    private void setupEmojiPopup() {
        try {
            // Built once and reused; if building throws, the emoji button is hidden.
            if (emojiPopup == null) {
                emojiPopup = EmojiPopup.Builder.fromRootView(rootView).build(textInput);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (emojiButton != null) {
                emojiButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean validateAndSubmit() {
        // isEmpty only rejects zero length, so whitespace passes; with allowEmpty true an empty
        // string is reported as is.
        if (!allowEmpty && TextUtils.isEmpty(textInput.getText())) {
            Logger.showToast(getActivity(), "Field cannot be empty");
            return false;
        }
        if (listener != null) {
            listener.onTextSaved(requestCode, textInput.getText().toString());
        }
        return true;
    }

    public interface OnTextSaveListener {

        void onTextSaved(int requestCode, String text);

        void onTextCancelled(int requestCode);

    }
}
