package com.sylerex.bgtweather.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds and shows an alert with a title, a message and one positive button. The code is the
 * error the alert is for; the caller has already chosen the message and button from it.
 */
public class AlertDialogBuilder {

    public static Dialog buildAndShowAlertDialog(Context context, int code, String title, String message,
            String positiveText, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, listener)
                .create();
        dialog.show();
        return dialog;
    }
}
