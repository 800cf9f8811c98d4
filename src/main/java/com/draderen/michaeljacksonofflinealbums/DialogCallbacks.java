package com.draderen.michaeljacksonofflinealbums;

/**
 * Callbacks of the screens' dialogs.
 */
public interface DialogCallbacks {

    /**
     * Told, for the button pressed, first the text typed into the dialog, then the result.
     */
    interface ResultListener {
        /**
         * button is a DialogInterface button code.
         */
        void onObjectAction(String text, int button);

        void onResult(DialogResult result);
    }
}
