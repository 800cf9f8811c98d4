/*
 * Names the button that closed a dialog, mapped from DialogInterface button codes.
 */
package com.draderen.michaeljacksonofflinealbums;

import android.content.DialogInterface;

/**
 * Which button closed a dialog.
 */
public enum DialogResult {
    POSITIVE,
    NEUTRAL,
    NEGATIVE;

    static DialogResult forButton(int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                return POSITIVE;
            case DialogInterface.BUTTON_NEUTRAL:
                return NEUTRAL;
            // BUTTON_NEGATIVE and every other code end here, so no code maps to null.
            default:
                return NEGATIVE;
        }
    }
}
