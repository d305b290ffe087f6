package com.mitanix.dimelosdk.utilities;

import android.graphics.Typeface;
import android.os.Binder;

/**
 * Binder carrying the navigation bar title font.
 **/
public class MitanixBinder extends Binder {

    /**
     * Fixed at construction. It is null when null was passed.
     */
    private final Typeface navigationBarTitleFont;

    /**
     * Store the desired typeFace
     **/
    public MitanixBinder(Typeface typeFace) {
        this.navigationBarTitleFont = typeFace;
    }

    /**
     * Returns the stored typeFace
     **/
    public Typeface getNavigationBarTitleFont() {
        return navigationBarTitleFont;
    }
}
