/*
 * Dialog fragment with no title bar that shows a single text message and a close button. The text
 * comes from the MESSAGE string in the fragment's arguments, and the button dismisses the dialog.
 */
package ru.zenlatra.wiserabbit.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.zenlatra.wiserabbit.R;

public class TimerDialog extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is built, for the no-title flag and the
        // theme to take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_Theme_NoBackground);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without arguments, or without a MESSAGE key, the text stays empty rather than null.
        String text = "";
        if (getArguments() != null) {
            text = getArguments().getString("MESSAGE", "");
        }
        // Passing false uses container only for layout params; the fragment attaches the view
        // itself.
        View view = inflater.inflate(R.layout.dialog_timer, container, false);
        TextView tv = (TextView) view.findViewById(R.id.dialog_text);
        tv.setText(text);
        Button btn = (Button) view.findViewById(R.id.dialog_close_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog and removes the fragment.
                TimerDialog.this.dismiss();
            }
        });
        return view;
    }
}
