/*
 * Matches the trimmed answer without regard to case, in a fixed order: the directory's code, then
 * its four fail keys, then the global key. The first match puts its extras and result code on the
 * reply and finishes, and any other answer shows a toast and leaves the screen open.
 */
package ru.zenlatra.wiserabbit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import ru.zenlatra.wiserabbit.Config;
import ru.zenlatra.wiserabbit.R;
import ru.zenlatra.wiserabbit.XmlParser;
import ru.zenlatra.wiserabbit.models.ScenarioDirectory;

/**
 * Takes the code of the next scenario directory and returns what it opens to the page screen:
 * 1 its code, 4 its code when it is the Time="true" directory, 2 one of its fail keys, 3 the
 * global key.
 */
public class CodeActivity extends AppCompatActivity {
    /** Index of the scenario directory whose code is asked. */
    public static final String DIRECTORY_INDEX = "directory_index";

    private EditText answerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        answerText = (EditText) findViewById(R.id.edittext_answer);
        findViewById(R.id.button_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check(answerText.getText().toString().trim());
            }
        });
    }

    private void check(String answer) {
        XmlParser parser = new XmlParser(this, Config.get);
        ArrayList<ScenarioDirectory> directories = parser.getScenarioDirectories();
        // With no extra the index is 0; an index past the list gives no directory, so only the
        // global key can match.
        int index = getIntent().getIntExtra(DIRECTORY_INDEX, 0);
        ScenarioDirectory directory = index < directories.size() ? directories.get(index) : null;
        Intent data = new Intent();

        // An empty answer never matches, even a key that is empty.
        if (directory != null && !answer.isEmpty()) {
            if (answer.equalsIgnoreCase(directory.getCode())) {
                data.putExtra("is_code_valid", true);
                data.putExtra("dir_name", directory.getName());
                // The directory that getFinishDirectoryIndex names returns 4 instead of 1.
                finishWith(index == parser.getFinishDirectoryIndex() ? 4 : 1, data, directory.getMessageValidCode());
                return;
            }
            // Each fail key is paired with its own message; a null key never matches, because
            // equalsIgnoreCase(null) is false.
            String[][] fails = {
                    {directory.getFailKey1(), directory.getFailMessage1()},
                    {directory.getFailKey2(), directory.getFailMessage2()},
                    {directory.getFailKey3(), directory.getFailMessage3()},
                    {directory.getFailKey4(), directory.getFailMessage4()}};
            for (String[] fail : fails) {
                if (answer.equalsIgnoreCase(fail[0])) {
                    data.putExtra("is_code_invalid", true);
                    data.putExtra("dir_name", directory.getName());
                    // The entered text itself is returned under u_s_n.
                    data.putExtra("u_s_n", answer);
                    finishWith(2, data, fail[1]);
                    return;
                }
            }
        }
        if (!answer.isEmpty() && answer.equalsIgnoreCase(parser.getGlobalKey())) {
            data.putExtra("is_code_valid", true);
            finishWith(3, data, parser.getGlobalKeyMessage());
            return;
        }

        // The directory's own wrong-code message comes first, then the generic one.
        String message = directory != null ? directory.getMessageInvalidCode() : null;
        Toast.makeText(this, message != null ? message : getString(R.string.code_wrong), Toast.LENGTH_LONG).show();
    }

    private void finishWith(int resultCode, Intent data, String message) {
        if (message != null && message.length() > 0) {
            // Shown with the application context, so the toast can outlast this activity, which
            // finishes at once.
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
        setResult(resultCode, data);
        finish();
    }
}
