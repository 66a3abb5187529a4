/*
 * Helpers for emoji input built on the vanniktech emoji popup and AppUtils. One toggles the popup
 * together with the soft keyboard. The other picks a display size in dp for short text made only
 * of surrogate-pair emoji. Both print and swallow exceptions.
 */
package com.zenvatia.whatsfake.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

public class EmojiHelper {


    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static void toggleEmojiPopup(Activity activity, EmojiPopup emojiPopup, ViewGroup emojiViewGroup, EmojiEditText emojiEditText){
        try {
            if(emojiPopup==null){
                // When no popup is given, one is built from the root view and bound to the edit
                // text. Since it is new, it is not showing and goes to toggle.
                emojiPopup = EmojiPopup.Builder.fromRootView(emojiViewGroup).build(emojiEditText);
            }
            if(emojiPopup.isShowing()){
                AppUtils.toggleKeyboard(activity, emojiEditText);
                emojiPopup.dismiss();
            }
            else
                emojiPopup.toggle();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static int getEmojiSizeForText(Context context, String text) {
        int width = AppUtils.dpToPx(26,context);
        try {
            // Text longer than 6 chars, or null, keeps the 26 dp default.
            if (text == null || text.length()>6)
                return width;
            boolean mixed = false;
            int emojiCount = text.length();
            char[] chars = text.toCharArray();
            for (char c : chars) {
                if (Character.UnicodeBlock.of(c) != Character.UnicodeBlock.EMOTICONS
                && Character.UnicodeBlock.of(c) != Character.UnicodeBlock.HIGH_SURROGATES
                && Character.UnicodeBlock.of(c) != Character.UnicodeBlock.LOW_SURROGATES)
                {
                    mixed = true;
                    break;
                }
                // Each high surrogate decrements the count and each low one does not, so a pair
                // counts once. One emoji of length 2 gives 2-1=1, which selects 38 dp. Two give
                // 4-2=2, which selects 34 dp, and three give 30 dp.
                if ((Character.UnicodeBlock.of(c) != Character.UnicodeBlock.LOW_SURROGATES))
                    emojiCount--;
            }
            if(!mixed) {
                if (emojiCount == 1)
                    width = AppUtils.dpToPx(38, context);
                else if (emojiCount == 2)
                    width = AppUtils.dpToPx(34, context);
                else
                    width = AppUtils.dpToPx(30, context);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return width;
    }
}
