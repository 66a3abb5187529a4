/*
 * Turns the inflated children into a hidden column of menu buttons and appends a
 * FloatingActionButton as the last child, whose clicks toggle between expand and collapse.
 * Expanding shows the other children and rotates the main button 45 degrees, and collapsing hides
 * them again. A button id stored with setClickedButtonId reaches the FloatingMenuListener only
 * from collapse and is then cleared, so its action runs after the menu has closed.
 */
package com.zenvatia.whatsfake.views.fam;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zenvatia.whatsfake.R;

/**
 * A column of menu buttons (the layout's children) above a main button added here, which
 * expands and collapses the menu. The screen handles the buttons' clicks: it records the clicked
 * one with setClickedButtonId and collapses the menu; the FloatingMenuListener then gets that id.
 */
public class FloatingActionsMenu extends LinearLayout {

    public interface ExpandListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    private FloatingActionButton mainButton;
    private boolean expanded;
    private int clickedButtonId;
    private ExpandListener expandListener;
    private FloatingMenuListener floatingMenuListener;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        mainButton = new FloatingActionButton(context);
        // The main button's icon comes from the mainButtonIcon attribute, falling back to the
        // platform's add icon when it is unset. The TypedArray is recycled once it has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionsMenu);
        mainButton.setImageResource(a.getResourceId(R.styleable.FloatingActionsMenu_mainButtonIcon, android.R.drawable.ic_input_add));
        a.recycle();
        mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This runs once the XML children have been added, so only they are hidden here. The main
        // button goes in last, at the bottom of the vertical column, and stays visible.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(GONE);
        }
        addView(mainButton);
    }

    private void showMenuButtons(boolean show) {
        for (int i = 0; i < getChildCount(); i++) {
            // The main button is skipped, so the toggle itself never disappears.
            if (getChildAt(i) != mainButton) {
                getChildAt(i).setVisibility(show ? VISIBLE : GONE);
            }
        }
        // the main button's plus turns into a cross while the menu is open
        mainButton.setRotation(show ? 45 : 0);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        // Repeated calls do nothing, so the ExpandListener hears each change of state once.
        if (!expanded) {
            expanded = true;
            showMenuButtons(true);
            if (expandListener != null) {
                expandListener.onMenuExpanded();
            }
        }
    }

    public void collapse() {
        if (expanded) {
            expanded = false;
            showMenuButtons(false);
            if (expandListener != null) {
                expandListener.onMenuCollapsed();
            }
            // A stored id is handed over only by a collapse that actually closes the menu, and it
            // waits if the menu is already closed. It is cleared before the callback, so the same
            // id is not delivered twice.
            if (clickedButtonId != 0) {
                int id = clickedButtonId;
                clickedButtonId = 0;
                if (floatingMenuListener != null) {
                    floatingMenuListener.onButtonClicked(id);
                }
            }
        }
    }

    /**
     * The menu button whose action runs once the menu has collapsed.
     */
    public void setClickedButtonId(int clickedButtonId) {
        this.clickedButtonId = clickedButtonId;
    }

    public void setOnFloatingActionsMenuUpdateListener(ExpandListener listener) {
        this.expandListener = listener;
    }

    public void setFloatingMenuListener(FloatingMenuListener listener) {
        this.floatingMenuListener = listener;
    }
}
