/*
 * Checks that the test application is a WhatsFakeApplication whose startup has installed the emoji
 * library and set up Analytics. It checks this through private members: EmojiManager's
 * verifyInstalled must not throw on its instance, and Analytics' static instance field must be
 * non-null.
 */
package com.zenvatia.whatsfake;

import com.vanniktech.emoji.EmojiManager;
import com.zenvatia.whatsfake.helpers.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WhatsFakeApplicationTest {

    @Test
    public void onCreateInstallsEmojiAndAnalytics() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WhatsFakeApplication);

        // Both methods are private and getInstance is static (invoked on null). A throw from
        // verifyInstalled reaches the test wrapped in InvocationTargetException and fails it.
        Method verifyInstalled = EmojiManager.class.getDeclaredMethod("verifyInstalled");
        Method getInstance = EmojiManager.class.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        verifyInstalled.setAccessible(true);
        verifyInstalled.invoke(getInstance.invoke(null));

        Field analytics = Analytics.class.getDeclaredField("instance");
        analytics.setAccessible(true);
        assertNotNull(analytics.get(null));
    }
}
