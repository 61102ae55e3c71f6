package com.evrivel.mobile.eossdk;

import androidx.annotation.NonNull;

/**
 * How an overlay browser is shown. Native code fills the fields; a browser loaded without settings
 * uses these defaults: visible, at ZIndex 0, without close button or darkened background.
 */
public final class EOSOverlayWebviewDisplaySettings {
    public boolean bIsVisible = true;
    public float ZIndex = 0.0f;
    public boolean bHasCloseButton = false;
    public boolean bHasDarkenedBackground = false;

    @NonNull
    @Override
    public String toString() {
        return "bIsVisible: " + bIsVisible
                + ", ZIndex: " + ZIndex
                + ", bHasCloseButton: " + bHasCloseButton
                + ", bHasDarkenedBackground: " + bHasDarkenedBackground;
    }
}
