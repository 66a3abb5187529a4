/*
 * Activity whose creation only runs the inherited setup and sets no layout.
 */
package com.zenvatia.whatsfake;

import android.os.Bundle;

public class IntroActivity extends BaseAdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
