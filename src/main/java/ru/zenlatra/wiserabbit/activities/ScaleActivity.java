package ru.zenlatra.wiserabbit.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * The pack's image at the extra ImagePath alone, full screen.
 */
public class ScaleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActivityBase.createPageView(this, getIntent().getStringExtra("ImagePath")));
    }
}
