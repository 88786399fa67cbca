/*
 * Builds a rating dialog in code, with a five-star bar stepping in whole stars above a free-text
 * field, and an OK button only. Pressing OK passes the typed text and the star count, as a float,
 * to the listener given through setOnCallbackInputed. With no listener the input is dropped. The
 * listener sits in a plain field and is not part of the fragment's saved state.
 */
package ru.zenlatra.wiserabbit.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import ru.zenlatra.wiserabbit.R;

/**
 * Asks the player to rate the game and to say a word about it.
 */
public class CallbackDialog extends DialogFragment {
    /**
     * Tag under which the fragment is looked up in the fragment manager, as the tests do with
     * findFragmentByTag.
     */
    public static final String TAG = "CallbackDialog";

    public interface OnCallbackInputedListener {
        void onCallbackInputed(String callback, float rating);
    }

    private OnCallbackInputedListener listener;

    public void setOnCallbackInputed(OnCallbackInputedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final RatingBar rating = new RatingBar(getActivity());
        rating.setNumStars(5);
        // A step of 1 keeps ratings whole, so four stars reach the listener as 4.0.
        rating.setStepSize(1);
        layout.addView(rating, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final EditText callback = new EditText(getActivity());
        layout.addView(callback);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_game)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener the OK press only closes the dialog.
                        if (listener != null) {
                            listener.onCallbackInputed(callback.getText().toString(), rating.getRating());
                        }
                    }
                })
                .create();
    }
}
