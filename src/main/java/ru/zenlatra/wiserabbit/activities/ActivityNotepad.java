/*
 * Runs the notepad screen of a scenario: it loads the scenario directories in the background,
 * builds the page list for the navigator from the directories the player has opened (with their
 * fail pages), and auto-opens any following directories that have no code. Key results come back
 * through onActivityResult, which opens the next directory (handleNextDirectoryOpen) or a fail
 * directory (handleFailDirectoryOpen), adds marks to the score after a 1 s delay and may end the
 * game. The hint, reference and letter buttons check that the file exists on external storage, and
 * may ask for a code that adds marks to the banned score. Progress is persisted in config, and
 * mProgressDirectoryIndex holds the index of the directory reached so far.
 */
package ru.zenlatra.wiserabbit.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.TimerTask;

import ru.zenlatra.wiserabbit.Config;
import ru.zenlatra.wiserabbit.R;
import ru.zenlatra.wiserabbit.Utils;
import ru.zenlatra.wiserabbit.XmlParser;
import ru.zenlatra.wiserabbit.dialogs.CallbackDialog;
import ru.zenlatra.wiserabbit.dialogs.DialogExit;
import ru.zenlatra.wiserabbit.dialogs.InputPasswordDialog;
import ru.zenlatra.wiserabbit.models.DirectoryElement;
import ru.zenlatra.wiserabbit.models.LetterDirectory;
import ru.zenlatra.wiserabbit.models.ReferenceDirectory;
import ru.zenlatra.wiserabbit.models.ScenarioDirectory;
import ru.zenlatra.wiserabbit.models.ScenarioImage;

public class ActivityNotepad extends ActivityBase {
	private static final String TAG = "ActivityNotepadOPX";
	
	/**
	 * Set in both onCreate and onStart, so it holds the activity that was created or started most
	 * recently; it is never cleared here.
	 */
	private static ActivityNotepad instance;
	
	public static ActivityNotepad getInstance() 
	{
		return instance;
	}
	
	/**
	 * Timestamp of the last setDelay call; logDelay measures from it and then resets it, so each
	 * DELAY_LOG line shows the time since the previous checkpoint.
	 */
	long startTime;
	long endTime;

	/** Список папок, каждая с перечнем картинок */
	private ArrayList<ScenarioDirectory> mFailDirectories; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		instance = this;
		
		// Restores the page index that setPageAt stores in config.
		mFlipper.setCurrentIndex(config.getCurrentNotepadImageIndex());
		config.setMenuVisible(true);
	}
	
	@Override
	protected void initUI() {
		setDelay();
		
		super.initUI();
		logDelay("initUI");
		config.setNotepad(true);
		config.setCanVisibleMenu(true);
		config.setMenuVisible(true);
		
		mBack.setVisibility(View.INVISIBLE);

		// The flag comes from the launching intent and defaults to false, so checkBtn is only
		// shown when the caller asks for it.
		boolean check = getIntent().getBooleanExtra("check", false);
		if(check)
		{
			checkBtn.setVisibility(View.VISIBLE);
		}

		menuButton.setVisibility(View.VISIBLE);
		referenceButton.setVisibility(View.INVISIBLE);
		setTitle(R.string.title_notepad);
		
		// Parsing and page collection run off the UI thread, and the adapter is touched only in
		// onPostExecute. doInBackground still writes mFailDirectories, mNotepadDirectories,
		// mProgressDirectoryIndex and config from the worker thread.
		new AsyncTask<Void, Integer, Void>() {
			int progress = -1;
			ProgressDialog dialog = null;
			/** The pages found here, handed to the adapter on the UI thread. */
			ArrayList<DirectoryElement> pages = new ArrayList<DirectoryElement>();
			
			@Override
			protected Void doInBackground(Void... params) {
				
				try {
					// On any exception the list is replaced with an empty one, so the lookups
					// below find nothing instead of failing.
					mFailDirectories = xmlParser.getFailDirectories();
				}
				catch (Exception e) {
					mFailDirectories = new ArrayList<ScenarioDirectory>();
				}
				
				int lastOpenedIndex = 0;
				
				/* Обновляем список директорий, которым нужно открыть ключи */
				if(mNotepadDirectories.size() == 0)
				{
					// Runs only when the list is still empty; a list that is already filled is
					// reused without a new parse.
					xmlParser = new XmlParser(ActivityNotepad.this, config);
					mNotepadDirectories = xmlParser.getScenarioDirectories();		
				}
				
				setProgressUpdate(progress = 0);
				int progressTotal = 1;
				// progressTotal starts at 1 and counts directory 0 plus every opened directory.
				for(int i = 0; i < mNotepadDirectories.size(); i++) {
					if (Config.get.isOkDirUse(mNotepadDirectories.get(i).getName()) || i <= 0)
						progressTotal++;
				}
				// A directory counts as opened when its ok flag is set or it is index 0. An
				// unopened directory adds only its fail pages, and only when its fail flag is set.
				// An opened directory adds its fail pages and then its own images. Example: with A
				// at 0, B opened and C unopened with its fail flag set, the pages are A, B, then
				// C's fail pages.
				for(int i = 0; i < mNotepadDirectories.size(); i++) {
					if (!Config.get.isOkDirUse(mNotepadDirectories.get(i).getName()) && i > 0) {
						if (config.isFailDirUse(mNotepadDirectories.get(i).getName())) {
							for (ScenarioDirectory fDir: mFailDirectories) {
								if (fDir.getMainDirectory().compareToIgnoreCase(mNotepadDirectories.get(i).getName()) == 0)
									pages.addAll(fDir.getImages());
							}
						}
					} else {
						// When the loop ends, lastOpenedIndex holds the index of the last opened
						// directory, or 0.
						lastOpenedIndex = i;
						Log.d("keyact+++++",""+mNotepadDirectories.get(i).getName());
						// dirs fail
						if (config.isFailDirUse(mNotepadDirectories.get(i).getName())) {
							for (ScenarioDirectory fDir: mFailDirectories) {
								if (fDir.getMainDirectory().compareToIgnoreCase(mNotepadDirectories.get(i).getName()) == 0)
									pages.addAll(fDir.getImages());
							}
						}
						
						pages.addAll(mNotepadDirectories.get(i).getImages());
						
						setProgressUpdate(++progress/progressTotal);
					}
				}
				
				// mProgressDirectoryIndex - индекс директории, которую исследуем сейчас
				// поэтому можно смело добавлять все последующие папки, если у них не задан код для перехода
				mProgressDirectoryIndex = lastOpenedIndex;				
				// If lastOpenedIndex is already the last index, this loop starts at size and adds
				// nothing.
				for (int i = mProgressDirectoryIndex+1; i != mNotepadDirectories.size(); i++)
				{
					ScenarioDirectory directory = mNotepadDirectories.get(i);
					// Auto-opening stops at the first following directory with a non-empty code.
					// Example: if directory 1 is the last one opened, 2 has no code and 3 has one,
					// then 2 is marked opened, its pages are added and the index becomes 2.
					if (directory.getCode() != null && !directory.getCode().equals("")) 
						break;
				
					config.setOkDirUse(true, directory.getName());
					
					mProgressDirectoryIndex++;
					config.setCurrentDirectoryIndex(mProgressDirectoryIndex);
					
					pages.addAll(directory.getImages());
				}
				return null;
			}
			
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                
                // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses
                // it.
                dialog = new ProgressDialog(ActivityNotepad.this);
                dialog.setMessage("Подождите, идет загрузка...");
                dialog.setCancelable(false);
                dialog.setIndeterminate(true);
                dialog.show();
            }
            
			protected void setProgressUpdate(Integer... values)
			{
			}
            
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                
                // Runs on the UI thread after loading, so the adapter gets and is told about all
                // pages at once.
                navigatorAdapter.addImages(pages);
                navigatorAdapter.notifyDataSetChanged();
                
                if(dialog != null && dialog.isShowing())
                	dialog.dismiss();
            }
        }.execute();
	}
	 	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
				
		if (data != null) {
			if (resultCode == 1) {
				letterSilentHide();
				
				if (data.getBooleanExtra("is_code_valid", false)) {
					Log.d(TAG, "Result: good key get!!!");
					mProgressDirectoryIndex++;
					handleNextDirectoryOpen(data.getStringExtra("dir_name"));
					
					// This compares the index left by handleNextDirectoryOpen, which replaces the
					// increment above and may include auto-opened directories. Reaching the last
					// directory completes the game after 1 s (handleNextDirectoryOpen has added
					// the opened directory's marks), then the rating dialog comes after 4 s.
					if (mProgressDirectoryIndex == mNotepadDirectories.size() - 1) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							public void run() {
								setGameCompleted();
							}
								
						}, 1000);
						
						handler.postDelayed(new CallbackTimerTask(), 4000);
					}
				}
			}

			if (resultCode == 2) {
				letterSilentHide();
				
				if (data.getBooleanExtra("is_code_invalid", false)) {
					Log.d(TAG, "Result: Fail key get!!!");
					String dir = data.getStringExtra("dir_name");
					// The string under u_s_n is the answer that handleFailDirectoryOpen compares
					// with the directory's fail keys.
					String ans = data.getStringExtra("u_s_n");
					
					Log.d(TAG+"res2", "dir = "+dir);
					Log.d(TAG+"res2", "ans = "+ans);
					
					handleFailDirectoryOpen(dir, ans);
				}
			}
			if (resultCode == 3) {
				letterSilentHide();
				
				if (data.getBooleanExtra("is_code_valid", false)) {
					Log.d(TAG, "Result: very good key get!!!");
					
					// After 1 s the global key score is added only if the global key was not
					// entered before, so a repeated entry adds nothing; the game is completed
					// either way and the flag is then set.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						public void run() {
							if(!Config.get.getGlobalKeyEntered())
								config.setScore(config.getScore() + new XmlParser(getApplicationContext(), config).getGlobalKeyScore());
							setGameCompleted();
							Config.get.setGlobalKeyEntered();
						}
							
					}, 1000);
				}
			}
			else if (resultCode == 4) {
				letterSilentHide();
				
				if (data.getBooleanExtra("is_code_valid", false)) {
					Log.d(TAG, "Result: good key get!!!");
					mProgressDirectoryIndex++;
					handleNextDirectoryOpen(data.getStringExtra("dir_name"));

					if (!Config.get.getGlobalKeyEntered())
						config.setScore(config.getScore() + mNotepadDirectories.get(mProgressDirectoryIndex).getMarks());
					
					// Code 4 completes the game at once, while the rating dialog follows after 4 s
					// only when the last directory has been reached.
					setGameCompleted();
					
					if (mProgressDirectoryIndex == mNotepadDirectories.size() - 1) {
						new Handler().postDelayed(new CallbackTimerTask(), 4000);
					}
					
					Config.get.setGlobalKeyEntered();
				}
			}
		}
		else {
			Log.d(TAG, "Result: data is null");
		}
	}

	/**
	 * Posted to a Handler as a plain Runnable, so run executes on the main looper thread; the
	 * TimerTask base class is not used for scheduling here.
	 */
	public class CallbackTimerTask extends TimerTask {
		
		@Override
		public void run() {
			// Создадим новый диалог на экране, чтобы рейтинг надавили
			// (on the UI thread; if the player has left the notepad, it shows on the return)
			CallbackDialog dialog = new CallbackDialog();
    		// commitAllowingStateLoss lets the dialog be added even after the activity state has
    		// been saved, where commit would throw an exception.
    		getSupportFragmentManager().beginTransaction().add(dialog, CallbackDialog.TAG).commitAllowingStateLoss();
    		dialog.setOnCallbackInputed(new CallbackDialog.OnCallbackInputedListener() {
				
				@Override
				public void onCallbackInputed(String callback, float rating) {
					// The rating and feedback are stored in config before Utils.sendGameInfo reads
					// config to send them.
					config.setRating(rating);
					config.setCallback(callback);
					
					Utils.sendGameInfo(ActivityNotepad.this, config);
				}
			});
		}
		
	}

	@Override
	public void onBackPressed() {
		// handleBackKey returns true when it has handled the key itself; only otherwise is the
		// exit dialog shown.
		if (!handleBackKey()) {
			DialogExit.show(this);
		}
	}
	
	@Override
	protected void setPageAt(int position) {
		super.setPageAt(position);

		// The position read after super.setPageAt is persisted, and onCreate restores it into
		// mFlipper.
		config.setCurrentNotepadImageIndex(currentPagePosition);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/**
	 * @brief	Событие после нажатия на кнопку подсказки
	 */
	@Override
	protected void handleButtonHintPressed() 
	{
		// Assumes the current element is a ScenarioImage; the cast is outside the try, so any
		// other type throws.
		ScenarioImage image = (ScenarioImage) currentDirectoryElement;
		
		try 
		{
			String tipPath = image.getTipPath();
			if (tipPath == null || tipPath.length() == 0)
				return;
			
			// Backslashes become slashes before the path is joined to external storage, root_path
			// and the scenario file. A missing path, a missing file or any exception in this block
			// returns without opening anything.
			tipPath = tipPath.replace('\\', '/');			
			File file = new File(Environment.getExternalStorageDirectory().getPath() + getResources().getString(R.string.root_path) + config.getCurrentScenarioFile() + tipPath);
			if (!file.exists())
				return;
		} 
		catch (Exception ex)
		{
			return;
		}
		
		// Hint use is tracked per page position: the first press shows the paid hint dialog, and
		// later presses open HintActivity directly.
		if (!config.isHintUse(currentPagePosition)) {
			showHintDialog(image.getTipMarks(), image.getTipDescription(), currentPagePosition);
		}
		else { 
			// Вызываем активность с подсказкой
			Log.d("LOG ARTEM HINT: ", image.getTipPath());
			Intent intent = new Intent(this, HintActivity.class);
			// The extra carries the tip path as stored, with any backslashes, not the normalised
			// path that was checked above.
			intent.putExtra("OpenedImagePath", image.getTipPath());
			config.setMenuVisible(false);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
		}
	}
	
	@Override
	protected void handleButtonReferencePressed() 
	{
		ScenarioImage image = (ScenarioImage) currentDirectoryElement;
		
		try 
		{
			String referPath = image.getReferencePath();
			if (referPath == null || referPath.length() == 0)
				return;
			
			referPath = referPath.replace('\\', '/');	
			File file = new File(Environment.getExternalStorageDirectory().getPath() + getResources().getString(R.string.root_path) + config.getCurrentScenarioFile() + referPath);
			if (!file.exists()) 
			{
				Log.w("Error:", "Error!");
				return;
			}
		} 
		catch (Exception ex)
		{
			Log.w("Error:", "Error!");
			return;
		}
		
		// The reference directory is found by comparing its first image path with the page's
		// reference path, ignoring case.
		ArrayList<ReferenceDirectory> refList = xmlParser.getReferenceDirectories();
		
		Intent intent = new Intent(this, ReferenceActivity.class);
		intent.putExtra("OpenedImagePath", image.getReferencePath());
		config.setMenuVisible(false);
		// The video extra is added only when a path exists, so ReferenceActivity gets no
		// VideoFilePath key otherwise.
		if (image.getReferenceVideoPath() != null)
		{
			intent.putExtra("VideoFilePath", image.getReferenceVideoPath());
		}
				
		
		/* Справочные сведения могут даваться по коду */
		for (int i = 0; i != refList.size(); i++)
		{
			if (refList.get(i).getImage(0).getPath().equalsIgnoreCase(image.getReferencePath()))
			{
				if (refList.get(i).getCode() != null && !refList.get(i).getCode().equals(""))
				{
					/* Если ранее код уже был введен */
					if (config.isReferCodeUse(currentPagePosition))
					{
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
						break;
					}
					else
					{
						final ReferenceDirectory directory = refList.get(i);
						
						// Если пароль не введен - показать диалог
						InputPasswordDialog dialog = new InputPasswordDialog();
						dialog.show(getSupportFragmentManager(), InputPasswordDialog.TAG);		
						
						final int mark = refList.get(i).getMarks();
						dialog.setOnPasswordInputed(new InputPasswordDialog.OnPasswordInputedListener() {
							
							@Override
							public void onPasswordInputed(String password) {
								Log.d("PASSWORD_DIALOG", " " + directory.getCode());
								
								if (password.equals(directory.getCode())) {
									config.useReferCode(currentPagePosition);

									// The banned score is subtracted from the score in
									// showPlayerResults. Example: banned 10 plus marks 5 gives 15.
									int newMark = mark + config.getScoreBunned();
									config.setScoreBunned(newMark);
									
									startActivity(intent);
									overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
								}
								else
									Toast.makeText(ActivityNotepad.this, R.string.password_wrong, Toast.LENGTH_SHORT).show();
							}
						});
						
						break;
					} 
				}
				else{
					// A reference without a code opens at once, and no marks are charged.
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
				}
			}		
		}
	}
	
	/**
	 * @brief	Событие после нажатия по кнопке "закрытое письмо"
	 */
	@Override
	protected void handleButtonLetterPressed()
	{
		final ScenarioImage image = (ScenarioImage) currentDirectoryElement;
		
		try 
		{
			String letterPath = image.getLetterPath();
			if (letterPath == null || letterPath.length() == 0)
				return;
			
			letterPath = letterPath.replace('\\', '/');	
			File file = new File(Environment.getExternalStorageDirectory().getPath() + getResources().getString(R.string.root_path) + config.getCurrentScenarioFile() + letterPath);
			if (!file.exists()) 
			{
				Log.w("Error:", "Error!");
				return;
			}
		} 
		catch (Exception ex)
		{
			Log.w("Error:", "Error!");
			return;
		}
		
		// Letters use the same rules as references: a match by first image path, an optional code,
		// and marks added to the banned score on the correct code.
		ArrayList<LetterDirectory> letterList = xmlParser.getLetterDirectories();
		config.setMenuVisible(false);
		
		// The fragment is built before the loop but is shown only in a matching branch, so if no
		// letter directory matches, nothing opens.
		final Fragment fragment = LetterFragment.create (image.getLetterPath(), image.getLetterVideoPath());
		
		/* Письмо может открываться по коду */
		for (int i = 0; i != letterList.size(); i++)
		{
			if (letterList.get(i).getImage(0).getPath().equalsIgnoreCase(image.getLetterPath()))
			{
				if (letterList.get(i).getCode() != null && !letterList.get(i).getCode().equals(""))
				{
					/* Если ранее код уже был введен */
					if (config.isLetterOpened(currentPagePosition)) {
						startLetter(fragment);
						break;
					}
					else
					{
						final LetterDirectory directory = letterList.get(i);
						
						// Если пароль не введен - показать диалог
						InputPasswordDialog dialog = new InputPasswordDialog();
						dialog.show(getSupportFragmentManager(), InputPasswordDialog.TAG);		
						final int mark = letterList.get(i).getMarks();
						dialog.setOnPasswordInputed(new InputPasswordDialog.OnPasswordInputedListener() {
							
							@Override
							public void onPasswordInputed(String password) {
								Log.d("PASSWORD_DIALOG", " " + directory.getCode());
								
								if (password.equals(directory.getCode())) {
									// Marking the letter as opened for this page lets later
									// presses skip the dialog, and showLetterButton updates the
									// button for that page.
									config.openLetter(currentPagePosition);
									showLetterButton(currentPagePosition);
									
									int newMark = mark + config.getScoreBunned();
									config.setScoreBunned(newMark);
									
									startLetter(fragment);
								}
								else
									Toast.makeText(ActivityNotepad.this, R.string.password_wrong, Toast.LENGTH_SHORT).show();
							}
						});
						
						break;
					} 
				}
				else{
					config.openLetter(currentPagePosition);
					showLetterButton(currentPagePosition);
					
					startLetter(fragment);
					break;
				}
			}		
		}
	}
	
	/**
	 * The fragment view is hidden if it already exists, then the container is made visible.
	 * addToBackStack lets a back press pop the letter off the back stack.
	 */
	private void startLetter (Fragment letterFragment)
	{
		if (letterFragment.getView() != null)
			letterFragment.getView().setVisibility(View.GONE);
		
		findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, letterFragment)
        	.addToBackStack(null).commit();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// onStart sets the notepad flag and onStop clears it, so config reports the notepad only
		// while this activity is started.
		instance = this;

		config.setNotepad(true);
		config.setCanVisibleMenu(true);
		config.setMenuVisible(true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		config.setNotepad(false);
	}
	
	@Override
	protected void handleOnVideoViewAnimationEnd() 
	{
		// Video is played only for a ScenarioImage with a non-empty path, which is joined the same
		// way as the button paths; an empty or null path is only logged.
		if (currentDirectoryElement instanceof ScenarioImage)
		{
			String filePath = ((ScenarioImage) currentDirectoryElement).getVideoFilePath();
			
			if (filePath != null && !filePath.isEmpty())
			{
				filePath = filePath.replace('\\', '/');
				File file = new File(Environment.getExternalStorageDirectory().getPath() 
						+ getString(R.string.root_path)+config.getCurrentScenarioFile()+filePath);
				
				Log.d(TAG, "Video: " + file.getPath());
				
				videoController.play(file);
			}
			else
			{
				Log.e(TAG, "Video filePath: " + filePath);
			}
		}
	}
	
	@Override
	protected void handleButtonMenuPressed()
	{
		PopupMenu menu = new PopupMenu(this, menuButton);
		// The string resource IDs double as menu item IDs, so the click handler compares against
		// R.string.helpers; any other item shows the results.
		menu.getMenu().add(0, R.string.helpers, 0, R.string.helpers);
		menu.getMenu().add(0, R.string.results, 1, R.string.results);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.string.helpers)
					startActivity(new Intent(ActivityNotepad.this, ActivityHelperDashboard.class));
				else
					showPlayerResults();
				return true;
			}
		});
		menu.show();
	}
	
	//==========> simple show game results with reset:
	
	private void showPlayerResults ()
	{
		final PopupWindow popup = new PopupWindow (this); 
		
		View view = getLayoutInflater().inflate(R.layout.marks_result, null);
		
		TextView tvCounted = (TextView) view.findViewById(R.id.tvCounted);
		TextView tvBunned  = (TextView) view.findViewById(R.id.tvBunned);
		TextView tvResult  = (TextView) view.findViewById(R.id.tvResult);
		
		// The result is the score minus the banned score. Example: 120 counted and 30 banned show
		// 90.
		int bunned  = config.getScoreBunned();
		int counted = config.getScore();
		
		tvCounted.setText(String.valueOf(counted));
		tvBunned.setText(String.valueOf(bunned));
		tvResult.setText(String.valueOf(counted-bunned));
		
		Button btnSendBase64 = (Button) view.findViewById(R.id.btnSendBase64);
		btnSendBase64.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
					String expeditionId = String.valueOf(xmlParser.getExpeditionId());
					String activationCode = xmlParser.getPassword();
					String score = String.valueOf(config.getScore() - config.getScoreBunned());
					
					// The shared text is the expedition ID, the password and the score joined by
					// commas, then Base64-encoded from UTF-8. Base64.DEFAULT ends the output with
					// a line break. Example: ID 7 and score 90 give the encoded form of
					// "7,<password>,90".
					String text = expeditionId+"," + activationCode + ","+ score;
					
					String base64 = null;
					try 
					{
						base64 =  Base64.encodeToString(text.getBytes("UTF-8"), Base64.DEFAULT);
					}
					catch (UnsupportedEncodingException ex)
					{
						
					}						
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, base64);
					sendIntent.setType("text/plain");
					startActivity(Intent.createChooser(sendIntent, "Share with"));
				}
		});
				
		Button btnResetGame  = (Button) view.findViewById(R.id.btnResetGame);
		btnResetGame.setOnClickListener(new View.OnClickListener ()
		{
			@Override
			public void onClick(View v) 
			{
				InputPasswordDialog dialog = new InputPasswordDialog();
				dialog.show(getSupportFragmentManager(), InputPasswordDialog.TAG);		
				dialog.setOnPasswordInputed(new InputPasswordDialog.OnPasswordInputedListener() {
					
					@Override
					public void onPasswordInputed(String password) {
						// Only the reset password erases progress. The scenario data in config is
						// deleted, the popup is dismissed, the package files and its config record
						// are removed, and then PreStartActivity starts and this activity
						// finishes.
						if (password.equals("00000")) {
							config.deleteScenario();
							popup.dismiss();
							
							deletePak();
							config.delPak();
							
							Toast.makeText(ActivityNotepad.this, "Пакет успешно удален...", Toast.LENGTH_SHORT).show();
							
							startActivity(new Intent(ActivityNotepad.this, PreStartActivity.class));
							finish();
						} else 
							Toast.makeText(ActivityNotepad.this, "Неверный пароль для удаления...", Toast.LENGTH_SHORT).show();
					}
				});				
			}
		});
		
		Button close = (Button) view.findViewById(R.id.btnClose);		
		close.setOnClickListener(new View.OnClickListener ()
		{
			@Override
			public void onClick(View v) 
			{
				popup.dismiss();
			}
		});
		
		popup.setContentView(view);
		
		// Sizes are given in dp and turned into pixels by density. Example: at density 2.0 the
		// popup is 920 by 500 px.
		final float scale = getResources().getDisplayMetrics().density; 
		popup.setWidth((int) (460 * scale));
		popup.setHeight((int) (250 * scale));

		// The popup is focusable and ignores outside touches, so it closes only through its own
		// buttons or the password flow.
		popup.setOutsideTouchable(false);
		popup.setTouchable(true);
		popup.setFocusable(true);
		
		popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_menu));
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.main);
		
		popup.showAtLocation(layout, Gravity.CENTER_VERTICAL,0,0);
	}
	
	private void setDelay ()
	{
		startTime = System.currentTimeMillis();
	}
	
	private void logDelay (String comment)
	{
		long delta = System.currentTimeMillis() - startTime;
		Log.d("DELAY_LOG", comment + "sec = " + (delta));
		
		setDelay ();
	}
	
	
	// Пересобирает страницы открытых папок и добавляет следующую папку
	private void handleNextDirectoryOpen(String dirName)
	{
		Log.d(TAG, "handleNextDirectoryOpen");
		setDelay ();
		

		int nav = -1;
		int openedCount = 0;
		for(int i = 0; i < mNotepadDirectories.size(); i++) {
			if (!(Config.get.isOkDirUse(mNotepadDirectories.get(i).getName()) || i <= 0)) {
				if (config.isFailDirUse(mNotepadDirectories.get(i).getName())) {
					for (ScenarioDirectory fDir: mFailDirectories) {
						if (fDir.getMainDirectory().compareToIgnoreCase(mNotepadDirectories.get(i).getName()) == 0) {
							navigatorAdapter.addImages(fDir.getImages());
						}
					}
				}
			} else {
				openedCount++;
				Log.d("keyact+++++",""+mNotepadDirectories.get(i).getName());
				// dirs fail
				if (config.isFailDirUse(mNotepadDirectories.get(i).getName())) {
					for (ScenarioDirectory fDir: mFailDirectories) {
						if (fDir.getMainDirectory().compareToIgnoreCase(mNotepadDirectories.get(i).getName()) == 0) {
							navigatorAdapter.addImages(fDir.getImages());
						}
					}
				}
				
				navigatorAdapter.addImages(mNotepadDirectories.get(i).getImages());
			}
		}
		nav = navigatorAdapter.getCount();
		Log.d("keyact+++++", "nav = "+nav);
		config.setOkDirUse(true, dirName);
		// openedCount counts the opened directories, with directory 0 always counted. Since
		// directories open in order, that count is also the index of the first unopened one. For
		// example, with 0 and 1 open, openedCount is 2 and directory 2 is opened next.
		mProgressDirectoryIndex = openedCount;
	
		logDelay("recreate data");
		
		if(mProgressDirectoryIndex < mNotepadDirectories.size()) {
			Log.d("keyact____testOkDir", "input = "+dirName+" fact = "+mNotepadDirectories.get(mProgressDirectoryIndex).getName());
			// The directory at the computed index is marked opened as well as dirName.
			// currentPagePosition is then set to the page count before its images are added, which
			// is the index of its first page.
			config.setOkDirUse(true, mNotepadDirectories.get(mProgressDirectoryIndex).getName());
			
			currentPagePosition = navigatorAdapter.getCount();
			
			logDelay("add old p---1 ");
			
			navigatorAdapter.addImages(mNotepadDirectories.get(mProgressDirectoryIndex).getImages());
			logDelay("add old p---2 ");
			Log.d(TAG, "navigatorAdapter.count = "+navigatorAdapter.getCount());
			// Clamps the position into the adapter's range. Example: if the new directory adds no
			// pages, the position equals the count and drops to count minus 1.
			if (currentPagePosition < 0)
				currentPagePosition = 0;
			else if (currentPagePosition >= navigatorAdapter.getCount())
				currentPagePosition = navigatorAdapter.getCount() - 1;
			
			Log.d(TAG, "currentPagePosition = "+ currentPagePosition);
			logDelay("add old p0 ");

			
			// dirs ok
			final int marks = mNotepadDirectories.get(mProgressDirectoryIndex).getMarks();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				public void run() {
					if(!Config.get.getGlobalKeyEntered())
						config.setScore(config.getScore() + marks);
				}
					
			}, 1000);
			
			config.setCurrentDirectoryIndex(mProgressDirectoryIndex);
			logDelay("add old p1 ");
			
			// postdirs
			if (mProgressDirectoryIndex + 1 != mNotepadDirectories.size())
				for (int index = mProgressDirectoryIndex + 1; index != mNotepadDirectories.size(); index++) {
					ScenarioDirectory directory = mNotepadDirectories.get(index);
					if (directory.getCode() != null && !directory.getCode().equals("")) 
						break;
					config.setOkDirUse(true, directory.getName());
					mProgressDirectoryIndex++;
					config.setCurrentDirectoryIndex(mProgressDirectoryIndex);
					navigatorAdapter.addImages(directory.getImages());
				}
		}
		else
			Log.d(TAG, "NEXT DIR: code not work");

		logDelay("add old");
		
		// The adapter is notified once after all additions, and then the navigation and the
		// flipper are moved to the new page.
		navigatorAdapter.notifyDataSetChanged();
		updateNavigation();
		logDelay("update navigation");
		mFlipper.setCurrentIndex(currentPagePosition);
		mFlipper.setVisibility(View.VISIBLE);
		logDelay("mFlipper update");
	}
	
	/**
	 * Works only when the fail list is loaded and this directory's fail flag is not set yet. The
	 * flag is set at once, so a second wrong answer for the same directory does nothing.
	 */
	private void handleFailDirectoryOpen(final String dir, final String ans) {
		Log.d(TAG,"FAIL DIRECTORIES");
		ScenarioDirectory curDir = null;
		if (mFailDirectories != null && !config.isFailDirUse(dir)) {
			// The global key check happens when the runnable is scheduled, not when it runs. After
			// 1 s the answer is compared, ignoring case, with each of the four fail keys, and
			// every matching key adds its points.
			if (!Config.get.getGlobalKeyEntered()) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					public void run() {
						ScenarioDirectory scDir = null;
						for (ScenarioDirectory fDir: mNotepadDirectories) {
								if (fDir.getName().compareToIgnoreCase(dir) == 0) 
									scDir = fDir;
							}
						
						if (scDir.getFailKey1().compareToIgnoreCase(ans) == 0) 
							config.setScore(config.getScore() + scDir.getFailPoint1());
						
						if (scDir.getFailKey2().compareToIgnoreCase(ans) == 0) 
							config.setScore(config.getScore() + scDir.getFailPoint2());
						
						if (scDir.getFailKey3().compareToIgnoreCase(ans) == 0) 
							config.setScore(config.getScore() + scDir.getFailPoint3());
						
						if (scDir.getFailKey4().compareToIgnoreCase(ans) == 0) 
							config.setScore(config.getScore() + scDir.getFailPoint4());
					}
						
				}, 1000);
			}
			
			
			config.setFailDirUse(true, dir);
			
			// The loop keeps the last fail directory whose main directory matches.
			for (ScenarioDirectory fDir: mFailDirectories)
				if (fDir.getMainDirectory().compareToIgnoreCase(dir) == 0)
					curDir = fDir;
			
			if (curDir != null) {
				// The page count before adding is the index of the first fail page, which the
				// flipper moves to.
				final int currentPage = navigatorAdapter.getCount();
				
				if (navigatorAdapter.addImages(curDir.getImages())) {
					Log.d(TAG, "navigatorAdapter.size + images = "+navigatorAdapter.getCount());
					
					navigatorAdapter.notifyDataSetChanged();
					updateNavigation();
					
					// The saved position comes from the adapter's newly selected item plus one,
					// clamped to the valid range.
					currentPagePosition = navigatorAdapter.getNewSelected() + 1;
					if (currentPagePosition < 0)
						currentPagePosition = 0;
					else if (currentPagePosition >= navigatorAdapter.getCount())
						currentPagePosition = navigatorAdapter.getCount() - 1;
					
					config.setCurrentNotepadImageIndex(currentPagePosition);
					mFlipper.setCurrentIndex(currentPage);
				}
			}
			else
				Log.d(TAG, "NEXT DIR: code not work");
		}
	}
	
}
