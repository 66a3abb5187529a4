package com.zenvatia.whatsfake;

/**
 * Resource ids the views read by index. The arrays come from the declare-styleable entries in
 * res/values/attrs.xml.
 */
public class AppResources {

    /**
     * These alias the generated R arrays, so the views need not name R.styleable themselves.
     */
    public static class Styleables {
        public static final int[] BaseProgressBar = R.styleable.BaseProgressBar;
        public static final int[] StatusProgressView = R.styleable.StatusProgressView;
    }
}
