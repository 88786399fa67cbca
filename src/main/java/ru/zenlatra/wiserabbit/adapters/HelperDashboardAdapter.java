/*
 * Gives a grid one TextView per helper directory, labelled with the directory's name. While the
 * directory has a password and Config still reports that password as in use for that name, the
 * localized password word is appended in parentheses. Positions index the list directly and also
 * serve as item ids.
 */
package ru.zenlatra.wiserabbit.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenlatra.wiserabbit.Config;
import ru.zenlatra.wiserabbit.R;
import ru.zenlatra.wiserabbit.models.HelperDirectory;

/**
 * Grid cells of the helper directories: the name, and the password mark while it is still asked.
 */
public class HelperDashboardAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<HelperDirectory> directories;

    public HelperDashboardAdapter(Context context, ArrayList<HelperDirectory> directories) {
        this.context = context;
        // XmlParser gives null for a scenario without helpers
        this.directories = directories != null ? directories : new ArrayList<HelperDirectory>();
    }

    @Override
    public int getCount() {
        return directories.size();
    }

    @Override
    public Object getItem(int position) {
        return directories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView, and padding is set again on every
        // bind, so a reused cell looks the same as a new one.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        HelperDirectory directory = directories.get(position);
        String name = directory.getName();
        // Both conditions must hold: a directory whose password is null never gets the mark,
        // whatever Config says.
        if (directory.getPassword() != null && Config.get.isPasswordUsedForHelperDirectory(name)) {
            name += " (" + context.getString(R.string.password) + ")";
        }
        view.setText(name);
        view.setPadding(16, 32, 16, 32);
        return view;
    }
}
