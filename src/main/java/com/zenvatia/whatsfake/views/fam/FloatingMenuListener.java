package com.zenvatia.whatsfake.views.fam;

/**
 * Told which menu button was clicked, once the menu has collapsed after the click.
 */
public interface FloatingMenuListener {
    /**
     * clickedId is the value given to setClickedButtonId, and it is never 0.
     */
    void onButtonClicked(int clickedId);
}
