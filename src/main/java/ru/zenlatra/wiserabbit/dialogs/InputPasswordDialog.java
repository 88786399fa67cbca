/*
 * Asks for a password in a single-line field. OK hands the text, trimmed of surrounding
 * whitespace, to the listener set through setOnPasswordInputed; Cancel does nothing. The dialog
 * only collects the text, and the caller's listener decides whether it is right. The listener is
 * held in a plain field, outside the fragment's saved state.
 */
package ru.zenlatra.wiserabbit.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import ru.zenlatra.wiserabbit.R;

/**
 * Asks for a password and hands it to the listener.
 */
public class InputPasswordDialog extends DialogFragment {
    public static final String TAG = "InputPasswordDialog";

    public interface OnPasswordInputedListener {
        void onPasswordInputed(String password);
    }

    private OnPasswordInputedListener listener;

    public void setOnPasswordInputed(OnPasswordInputedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText password = new EditText(getActivity());
        // A single line keeps Enter from putting a newline into the password.
        password.setSingleLine(true);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.password)
                .setView(password)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Trimming turns " map " into "map", so stray spaces typed around a
                            // password do not make it differ.
                            listener.onPasswordInputed(password.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
