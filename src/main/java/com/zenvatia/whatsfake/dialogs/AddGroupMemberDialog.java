/*
 * Dialog for creating or editing a group member's name and color, which hands the result to
 * OnMemberSaveListener instead of storing it. A factory sets the request code, listener and
 * optional member before the view exists; onCreateView then binds the views and, for an edit,
 * fills them from the member. The color picker and the emoji popup both act on shared fields
 * (selectedColor, nameInput). Pressing OK builds or updates the member from those fields, reports
 * it and closes the dialog.
 */
package com.zenvatia.whatsfake.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.room.entity.GroupMember;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.EmojiHelper;
import com.zenvatia.whatsfake.util.Logger;
import com.zenvatia.whatsfake.views.CustomEditText;
import com.thebluealliance.spectrum.SpectrumDialog;
import com.vanniktech.emoji.EmojiPopup;

public class AddGroupMemberDialog extends BaseDialog implements View.OnClickListener {

    private CustomEditText nameInput;
    private TextView colorLabel, okButton;
    private RelativeLayout colorContainer;
    private ImageButton emojiButton;
    private EmojiPopup emojiPopup;
    private ViewGroup rootView;
    private GroupMember member;
    /**
     * Starting color for a new member, opaque red in ARGB; for an edit, populateFields overwrites
     * it with the member's color.
     */
    private int selectedColor = 0xffff0000;
    private OnMemberSaveListener listener;
    /**
     * True only when setupForEdit got a non-null member, so newInstanceForEdit with null behaves
     * like adding a new member.
     */
    private boolean editing;

    public static AddGroupMemberDialog newInstance(int requestCode, OnMemberSaveListener listener) {
        AddGroupMemberDialog dialog = new AddGroupMemberDialog();
        dialog.setup(requestCode, listener);
        return dialog;
    }

    public static AddGroupMemberDialog newInstanceForEdit(int requestCode, GroupMember member, OnMemberSaveListener listener) {
        AddGroupMemberDialog dialog = new AddGroupMemberDialog();
        dialog.setupForEdit(requestCode, member, listener);
        return dialog;
    }

    private void setup(int requestCode, OnMemberSaveListener listener) {
        this.requestCode = requestCode;
        this.listener = listener;
        restored = false;
    }

    private void setupForEdit(int requestCode, GroupMember member, OnMemberSaveListener listener) {
        this.requestCode = requestCode;
        this.listener = listener;
        restored = false;
        if (member != null) {
            editing = true;
        }
        this.member = member;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_add_group_member, container, false);
        bindViewFields(dialogView);
        // member is set only through setupForEdit, so this runs only for edits, and it needs the
        // views bound just above.
        if (member != null) {
            populateFields();
        }
        return dialogView;
    }

    private void bindViewFields(View dialogView) {
        nameInput = (CustomEditText) dialogView.findViewById(R.id.etMemberName);
        colorContainer = (RelativeLayout) dialogView.findViewById(R.id.rlColor);
        rootView = dialogView.findViewById(R.id.rootView);
        emojiButton = dialogView.findViewById(R.id.ibEmojiButton);
        colorLabel = (TextView) dialogView.findViewById(R.id.tvColor);
        okButton = (TextView) dialogView.findViewById(R.id.tvOk);
        emojiButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        dialogView.findViewById(R.id.rlColorContainer).setOnClickListener(this);
        // Runs last because the popup builder needs rootView and nameInput already bound.
        setupEmojiPopup();
    }

    private void populateFields() {
        // The button shows the update label; the name is appended only when non-empty, so a null
        // name leaves the input blank.
        okButton.setText(okButton.getContext().getString(R.string.update));
        if (!TextUtils.isEmpty(member.getName())) {
            nameInput.append(member.getName());
        }
        colorContainer.setBackgroundColor(member.getColor());
        colorLabel.setTextColor(member.getColor());
        selectedColor = member.getColor();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibEmojiButton:
                // Builds the popup if it is still null, so toggleEmojiPopup is handed the same
                // popup on every click.
                setupEmojiPopup();
                EmojiHelper.toggleEmojiPopup(getActivity(), emojiPopup, rootView, nameInput);
                break;
            case R.id.tvOk:
                if (validateAndSave()) {
                    // The keyboard is hidden and the dialog closed only after a successful save; a
                    // failed validation keeps it open with the toast.
                    AppUtils.hideKeyboard(getActivity(), nameInput);
                    dismiss();
                }
                break;
            case R.id.rlColorContainer:
                showColorPicker();
                break;
        }
    }

    private void setupEmojiPopup() {
        try {
            // The popup is built once and reused; if building throws, the emoji button is hidden
            // so it cannot be pressed without a popup.
            if (emojiPopup == null) {
                emojiPopup = EmojiPopup.Builder.fromRootView(rootView).build(nameInput);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (emojiButton != null) {
                emojiButton.setVisibility(View.GONE);
            }
        }
    }

    private void showColorPicker() {
        if (getContext() != null) {
            if (getActivity() != null) {
                // The picker stays open until its positive button is pressed; only then is
                // positiveResult true and the color copied into selectedColor and both color
                // views, while a cancel keeps the previous color.
                new SpectrumDialog.Builder(getActivity()).setColors(R.array.picker_colors).setPositiveButtonText(getContext().getString(R.string.ok))
                        .setTitle(getContext().getString(R.string.pick_a_color))
                        .setDismissOnColorSelected(false).setOnColorSelectedListener(new SpectrumDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(boolean positiveResult, int color) {
                        if (positiveResult) {
                            selectedColor = color;
                            colorContainer.setBackgroundColor(color);
                            colorLabel.setTextColor(color);
                        }
                    }
                }).build().show(getFragmentManager(), SpectrumDialog.class.getSimpleName());
            }
        }
    }

    private boolean validateAndSave() {
        // TextUtils.isEmpty only rejects zero length, so a name of spaces passes; an empty name
        // shows a toast and returns false.
        if (TextUtils.isEmpty(nameInput.getText())) {
            Logger.showToast(getActivity(), getContext().getString(R.string.enter_member_name));
        } else {
            // For an edit the passed-in member is changed in place and handed back, so the
            // caller's object already holds the new name and color; for an add a fresh GroupMember
            // is made.
            GroupMember groupMember = member != null ? member : new GroupMember();
            groupMember.setName(nameInput.getText().toString());
            groupMember.setColor(selectedColor);
            if (listener != null) {
                listener.onMemberSaved(requestCode, groupMember, editing);
            }
            return true;
        }
        return false;
    }

    /**
     * editing tells the receiver whether groupMember is the object given to newInstanceForEdit or
     * a newly created one.
     */
    public interface OnMemberSaveListener {

        void onMemberSaved(int requestCode, GroupMember groupMember, boolean editing);

    }
}
