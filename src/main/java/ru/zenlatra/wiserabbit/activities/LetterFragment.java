package ru.zenlatra.wiserabbit.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ru.zenlatra.wiserabbit.Config;
import ru.zenlatra.wiserabbit.XmlParser;
import ru.zenlatra.wiserabbit.models.DirectoryElement;
import ru.zenlatra.wiserabbit.models.LetterDirectory;

/**
 * The pages of a letter over the notepad: those of the letter directory whose first image is the
 * letter path.
 */
public class LetterFragment extends Fragment {
    private static final String LETTER_PATH = "letter_path";

    /** The scenario gives letters no video of their own, so letterVideoPath is not shown. */
    public static LetterFragment create(String letterPath, String letterVideoPath) {
        Bundle arguments = new Bundle();
        arguments.putString(LETTER_PATH, letterPath);
        LetterFragment fragment = new LetterFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String letterPath = getArguments().getString(LETTER_PATH);
        LinearLayout pages = new LinearLayout(getActivity());
        pages.setOrientation(LinearLayout.VERTICAL);
        for (LetterDirectory letter : new XmlParser(getActivity(), Config.get).getLetterDirectories()) {
            if (letter.getImage(0).getPath().equalsIgnoreCase(letterPath)) {
                for (DirectoryElement image : letter.getImages()) {
                    pages.addView(ActivityBase.createPageView(getActivity(), image.getPath()));
                }
                break;
            }
        }
        ScrollView view = new ScrollView(getActivity());
        view.setBackgroundColor(Color.WHITE);
        // the letter covers the notepad: its touches stay here
        view.setClickable(true);
        view.addView(pages);
        return view;
    }
}
