/*
 * Pages through DirectoryElements kept by NavigatorAdapter and drawn one at a time by PageFlipper,
 * which calls setPageAt for each page it shows. setPageAt records the current element, shows only
 * the controls whose paths that element has, and updates the previous and next arrows. Taps go
 * through onClick to the video controller, to CodeActivity or to empty hooks that subclasses
 * override. The video controller's animation end plays the video of the current page. Reminders
 * arrive as local broadcasts only while the screen is resumed, and each one opens a TimerDialog.
 */
package ru.zenlatra.wiserabbit.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.zenlatra.wiserabbit.Config;
import ru.zenlatra.wiserabbit.R;
import ru.zenlatra.wiserabbit.VideoController;
import ru.zenlatra.wiserabbit.XmlParser;
import ru.zenlatra.wiserabbit.dialogs.TimerDialog;
import ru.zenlatra.wiserabbit.models.DirectoryElement;
import ru.zenlatra.wiserabbit.models.HelperImage;
import ru.zenlatra.wiserabbit.models.HintImage;
import ru.zenlatra.wiserabbit.models.IHaveTipElement;
import ru.zenlatra.wiserabbit.models.ReferenceImage;
import ru.zenlatra.wiserabbit.models.ScenarioDirectory;
import ru.zenlatra.wiserabbit.models.ScenarioImage;

/**
 * Shared page screen: shows one image of the unpacked pack at a time, with the controls that the
 * current page has (hint, reference, letter, video), the code button and the reminders.
 */
public abstract class ActivityBase extends AppCompatActivity implements View.OnClickListener,
        Animation.AnimationListener {

    /**
     * The shared instance that MyApplication builds before any activity is created.
     */
    protected Config config;
    protected XmlParser xmlParser;
    protected ArrayList<ScenarioDirectory> mNotepadDirectories = new ArrayList<ScenarioDirectory>();
    /** Index of the last opened scenario directory. */
    protected int mProgressDirectoryIndex;
    protected NavigatorAdapter navigatorAdapter;
    protected PageFlipper mFlipper;
    protected int currentPagePosition;
    protected DirectoryElement currentDirectoryElement;
    protected VideoController videoController;
    protected Button menuButton;
    protected Button checkBtn;
    protected Button mBack;
    protected Button referenceButton;
    private Button hintButton;
    private Button letterButton;
    private Button previousButton;
    private Button nextButton;

    /**
     * Completion of the page video is handed back to the controller that started it.
     */
    protected MediaPlayer.OnCompletionListener smallVideoCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            videoController.handleOnCompletion();
        }
    };

    // reminders of AlarmReceiver
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the MESSAGE extra is passed on to the dialog.
            Bundle arguments = new Bundle();
            arguments.putString("MESSAGE", intent.getStringExtra("MESSAGE"));
            TimerDialog dialog = new TimerDialog();
            dialog.setArguments(arguments);
            dialog.show(getSupportFragmentManager(), "TimerDialog");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        config = Config.get;
        xmlParser = new XmlParser(this, config);
        initUI();
    }

    protected void initUI() {
        mBack = initButton(R.id.btnBack);
        menuButton = initButton(R.id.btnMenu);
        checkBtn = initButton(R.id.btnCheck);
        hintButton = initButton(R.id.btnHint);
        referenceButton = initButton(R.id.btnReference);
        letterButton = initButton(R.id.btnLetter);
        previousButton = initButton(R.id.btnPrevious);
        nextButton = initButton(R.id.btnNext);

        // The adapter must exist before PageFlipper is built, because the flipper's constructor
        // registers an observer on navigatorAdapter; with the two swapped that call would hit
        // null.
        navigatorAdapter = new NavigatorAdapter();
        mFlipper = new PageFlipper();
        ((ViewGroup) findViewById(R.id.pages)).addView(mFlipper);

        // This screen is the controller's click, animation and completion listener: its play and
        // screen-mode buttons reach onClick, and the end of its animation starts the video through
        // onAnimationEnd.
        videoController = new VideoController(this, getResources().getDisplayMetrics());
        videoController.setOnClickListener(this);
        videoController.setAnimationListener(this);
        videoController.setOnCompletionListener(smallVideoCompletionListener);
        // INVISIBLE rather than GONE keeps the panel's space in the layout while no page has a
        // video.
        videoController.setControlPanelVisibility(View.INVISIBLE);

        // Hidden until setPageAt finds a page with the matching path.
        hintButton.setVisibility(View.GONE);
        referenceButton.setVisibility(View.GONE);
        letterButton.setVisibility(View.GONE);
        // With no pages the position is 0 and the count is 0, so both arrows are hidden.
        updateNavigation();
    }

    private Button initButton(int id) {
        // Each id must exist in activity_base, or findViewById returns null and the listener call
        // throws.
        Button button = (Button) findViewById(id);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so a reminder sent while this screen is
        // in the background is not shown by it.
        LocalBroadcastManager.getInstance(this).registerReceiver(alarmReceiver, new IntentFilter("ru.zenlatra.wiserabbit.alarm"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alarmReceiver);
    }

    /** The page at position has become the shown one. */
    protected void setPageAt(int position) {
        // The position must be inside the adapter, or getItem throws; PageFlipper checks the range
        // before calling.
        currentPagePosition = position;
        currentDirectoryElement = navigatorAdapter.getItem(position);

        // Only elements that implement IHaveTipElement can carry a hint, and a null or empty tip
        // path hides the button.
        String tipPath = currentDirectoryElement instanceof IHaveTipElement ? ((IHaveTipElement) currentDirectoryElement).getTipPath() : null;
        hintButton.setVisibility(isEmpty(tipPath) ? View.GONE : View.VISIBLE);

        boolean scenarioImage = currentDirectoryElement instanceof ScenarioImage;
        // The reference and letter buttons are offered only on ScenarioImage pages.
        referenceButton.setVisibility(scenarioImage && !isEmpty(((ScenarioImage) currentDirectoryElement).getReferencePath()) ? View.VISIBLE : View.GONE);
        if (scenarioImage && !isEmpty(((ScenarioImage) currentDirectoryElement).getLetterPath())) {
            showLetterButton(position);
        } else {
            letterButton.setVisibility(View.GONE);
        }

        videoController.setControlPanelVisibility(isEmpty(getVideoPath(currentDirectoryElement)) ? View.INVISIBLE : View.VISIBLE);
        updateNavigation();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The four element types name their video getter differently; any other type, or null, gives
     * null, which means no video.
     */
    private static String getVideoPath(DirectoryElement element) {
        if (element instanceof ScenarioImage) {
            return ((ScenarioImage) element).getVideoFilePath();
        } else if (element instanceof HelperImage) {
            return ((HelperImage) element).getVideoFilePath();
        } else if (element instanceof ReferenceImage) {
            return ((ReferenceImage) element).getVideoPath();
        } else if (element instanceof HintImage) {
            return ((HintImage) element).getVideoPath();
        }
        return null;
    }

    protected void updateNavigation() {
        // Example: with 3 pages at position 2, previous is shown and next is hidden, because 2 < 2
        // is false.
        previousButton.setVisibility(currentPagePosition > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(currentPagePosition < navigatorAdapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /** A tap on the page shows or hides the control bar. */
    protected void toggleControls() {
        View controls = findViewById(R.id.controls);
        // Any state other than VISIBLE, INVISIBLE included, turns the bar visible.
        controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // btnPlayVideo and btnToggleScreenMode are not set up in initUI; they reach this switch
        // through the listener given to videoController.
        switch (v.getId()) {
            case R.id.btnPlayVideo:
                videoController.handlePlayVideoButton();
                break;
            case R.id.btnToggleScreenMode:
                videoController.handleToggleScreenModeButton();
                break;
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnMenu:
                handleButtonMenuPressed();
                break;
            case R.id.btnCheck:
                Intent intent = new Intent(this, CodeActivity.class);
                // Asks for the directory after the last opened one; example: with
                // mProgressDirectoryIndex 2, CodeActivity checks directory 3. The result code it
                // returns, from 1 to 4, tells what the code opened.
                intent.putExtra(CodeActivity.DIRECTORY_INDEX, mProgressDirectoryIndex + 1);
                startActivityForResult(intent, 0);
                break;
            case R.id.btnHint:
                handleButtonHintPressed();
                break;
            case R.id.btnReference:
                handleButtonReferencePressed();
                break;
            case R.id.btnLetter:
                handleButtonLetterPressed();
                break;
            case R.id.btnPrevious:
                // An index out of range is stored but shows nothing, and the arrows are hidden at
                // both ends anyway.
                mFlipper.setCurrentIndex(currentPagePosition - 1);
                break;
            case R.id.btnNext:
                mFlipper.setCurrentIndex(currentPagePosition + 1);
                break;
        }
    }

    /**
     * Empty hooks: a screen without its own override does nothing on these buttons.
     */
    protected void handleButtonMenuPressed() {
    }

    protected void handleButtonHintPressed() {
    }

    protected void handleButtonReferencePressed() {
    }

    protected void handleButtonLetterPressed() {
    }

    /** Plays the video of the current page once the video view has appeared. */
    protected void handleOnVideoViewAnimationEnd() {
        // Before any page is shown the current element is null, getVideoPath returns null and
        // nothing plays.
        String path = getVideoPath(currentDirectoryElement);
        if (!isEmpty(path)) {
            videoController.play(getPackFile(this, path));
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        handleOnVideoViewAnimationEnd();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /** Offers the hint of the page at position for its marks; yes takes the marks as a penalty and opens it. */
    protected void showHintDialog(final int marks, String description, final int position) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_hint)
                .setMessage(getString(R.string.hint_question, description == null ? "" : description, marks))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Letter pages and other pages keep their hint flags under different
                        // prefixes of the progress file.
                        if (ActivityBase.this instanceof LetterActivity) {
                            config.useLetterHint(position);
                        } else {
                            config.useHint(position);
                        }
                        // The used flag and the penalty are stored before the hook runs, so the
                        // hook finds the hint already paid for.
                        config.setScoreBunned(config.getScoreBunned() + marks);
                        handleButtonHintPressed();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** @return true when Back was taken by the full-screen video or the open letter */
    protected boolean handleBackKey() {
        // A full-screen video is closed first; only a second Back reaches the letter.
        if (videoController.onBackPressed()) {
            return true;
        }
        // Any back-stack entry is taken to be the open letter.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            letterSilentHide();
            return true;
        }
        return false;
    }

    /** Closes the letter shown over the page, if any. */
    protected void letterSilentHide() {
        // The synchronous pop removes the letter before its container is hidden.
        getSupportFragmentManager().popBackStackImmediate();
        findViewById(R.id.fragment_container).setVisibility(View.GONE);
    }

    /** Shows the letter button of the page at position, sealed until the letter is opened. */
    protected void showLetterButton(int position) {
        letterButton.setVisibility(View.VISIBLE);
        // The label comes from the opened flag stored for this position.
        letterButton.setText(config.isLetterOpened(position) ? R.string.title_letter : R.string.letter_sealed);
    }

    protected void setGameCompleted() {
        // getCompleteTime measures from the stored start to this moment.
        config.setCompleteTime(System.currentTimeMillis());
    }

    protected void deletePak() {
        config.delPak();
    }

    /** File of the unpacked pack at a path of the scenario XML, such as \Scenario\1.jpg. */
    public static File getPackFile(Context context, String path) {
        // Example: with pack folder F and path \Scenario\1.jpg, the file is storage + root_path +
        // F + /Scenario/1.jpg; scenario paths use backslashes, and these become slashes.
        return new File(Environment.getExternalStorageDirectory().getPath() + context.getString(R.string.root_path)
                + Config.get.getCurrentScenarioFile() + path.replace('\\', '/'));
    }

    /** A view of the pack's image at path. */
    public static ImageView createPageView(Context context, String path) {
        ImageView view = new ImageView(context);
        // decodeFile returns null for a missing or undecodable file, which leaves the view empty.
        view.setImageBitmap(BitmapFactory.decodeFile(getPackFile(context, path).getPath()));
        view.setAdjustViewBounds(true);
        view.setContentDescription(path);
        return view;
    }

    /** The pages of the screen; a page that it already holds is not added again. */
    protected class NavigatorAdapter extends BaseAdapter {
        /**
         * contains relies on DirectoryElement.equals to decide whether a page is already held.
         */
        private final ArrayList<DirectoryElement> pages = new ArrayList<DirectoryElement>();
        private int newSelected;

        /** @return whether any page was added */
        public synchronized boolean addImages(List<? extends DirectoryElement> images) {
            boolean added = false;
            for (DirectoryElement image : images) {
                if (!pages.contains(image)) {
                    // Set only at the first new element of a call; example: holding 3 pages and
                    // given [held, b, c], it becomes 3. A call that adds nothing keeps the earlier
                    // value.
                    if (!added) {
                        newSelected = pages.size();
                    }
                    pages.add(image);
                    added = true;
                }
            }
            return added;
        }

        /** Position of the first page that the last adding call added. */
        public synchronized int getNewSelected() {
            return newSelected;
        }

        @Override
        public synchronized int getCount() {
            return pages.size();
        }

        @Override
        public synchronized DirectoryElement getItem(int position) {
            return pages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is made on each call; convertView is not reused.
            return createPageView(ActivityBase.this, getItem(position).getPath());
        }
    }

    /** Shows the page of navigatorAdapter at the index asked for, once the adapter holds it. */
    protected class PageFlipper extends FrameLayout {
        /**
         * Keeps the requested index even when the adapter does not hold it yet, so onChanged can
         * show it later.
         */
        private int currentIndex;

        public PageFlipper() {
            super(ActivityBase.this);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleControls();
                }
            });
            navigatorAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // the first pages: show the page asked for, or the last one there is
                    int count = navigatorAdapter.getCount();
                    // Acts only while nothing is shown; example: with 5 requested and 3 pages,
                    // page 2 is shown. Later changes never move a page that is already showing.
                    if (getChildCount() == 0 && count > 0) {
                        setCurrentIndex(Math.min(currentIndex, count - 1));
                    }
                }
            });
        }

        public void setCurrentIndex(int index) {
            currentIndex = index;
            if (index >= 0 && index < navigatorAdapter.getCount()) {
                // The flipper holds one child at a time, and each shown page replaces the previous
                // one.
                removeAllViews();
                addView(navigatorAdapter.getView(index, null, this));
                // Called after the view is added, so the controls follow the page now on screen.
                setPageAt(index);
            }
        }
    }
}
