/*
 * Shows a yes/no question; OK finishes only the activity passed in, and Cancel, with a null
 * listener, just dismisses the dialog.
 */
package ru.zenlatra.wiserabbit.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import ru.zenlatra.wiserabbit.R;

/**
 * Asks whether to leave the app, and leaves it on yes.
 */
public class DialogExit {

    public static void show(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.exit_question)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
