/*
 * Shows alert dialogs on behalf of native code. Each public method hops to the current activity's
 * UI thread, builds the dialog through getDialogBuilderWithTitleAndText and shows it. The
 * confirmation dialog reports the pressed button back through the native onResult, true for
 * confirm and false for decline; the info dialog reports nothing.
 */
package com.gallador.cocoskit.nativeui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.gallador.ogk.ActivityLocator;

public class UtilityDialogs
{
    public static void showInfoDialog(final String title, final String text) {
        // Callers may be on another thread, and the dialog has to be built and shown on the UI
        // thread.
        ActivityLocator.getActivity().runOnUiThread(new Runnable() {
            public final void run() {
                AlertDialog.Builder builder = getDialogBuilderWithTitleAndText(title, text);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
                builder.create().show();
            }
        });
    }

    public static void showConfirmationDialog(final String title, final String text, final String confirmText, final String declineText) {

        ActivityLocator.getActivity().runOnUiThread(new Runnable() {

            public final void run() {
                AlertDialog.Builder builder = getDialogBuilderWithTitleAndText(title, text);
                //Confirm button
                builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        onResult(true);
                    }
                });
                //Cancel button
                builder.setNegativeButton(declineText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        onResult(false);
                    }
                });

                //Show dialog on screen
                builder.create().show();
            }
        });
    }

    /**
     * Builds the shared base of both dialogs with message and title set but no buttons; each
     * caller adds its own.
     */
    @SuppressLint({ "InlinedApi", "NewApi" })
    private static AlertDialog.Builder getDialogBuilderWithTitleAndText(String title, String text) {
        //We have a lower level API so we need to use this check
        //Honeycomb was 11
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //Use the holographic light theme where it is available
            builder = new AlertDialog.Builder(ActivityLocator.getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        }
        else {
            builder = new AlertDialog.Builder(ActivityLocator.getActivity());
        }

        builder.setMessage(text) //Text
                .setTitle(title); //Title
        return builder;
    }

    /**
     * Implemented in native code; it is called on the UI thread from the button listeners, after
     * the dialog is dismissed.
     */
    private static native void onResult(boolean result);
}
