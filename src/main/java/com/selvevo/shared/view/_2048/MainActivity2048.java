package com.selvevo.shared.view._2048;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient;
import com.selvevo.shared.controller.SelveVoTaskLauncher;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.controller._2048.GameAdapter;
import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model._2048.Tile;
import com.selvevo.shared.view.BaseActivity;

import java.util.Calendar;

public class MainActivity2048 extends BaseActivity {
    public final static String WIDTH = "width";
    public final static String HEIGHT = "height";
    public final static String SCORE = "score";
    public final static String HIGH_SCORE = "high score temp";
    public final static String UNDO_SCORE = "undo score";
    public final static String CAN_UNDO = "can undo";
    public final static String UNDO_GRID = "undo";
    public final static String GAME_STATE = "game state";
    public final static String UNDO_GAME_STATE = "undo game state";
    /**
     * Set only by StartGameActivity before launch, and read without a null check in onResume, so
     * this activity must always be started through StartGameActivity; restored without it, it closes.
     */
    private static GameAdapter _gameAdapter;
    private SelveVoTaskLauncherListener _scoreListener;
    private CustomTextView currentScore;
    private CustomTextView highScore;
    private CustomTextView gameOverYourScore;
    private CustomTextView gameOverHighScore;
    private View newGameButton;
    private View gearButton;
    private View infoButton;
    private View gameOverScreen;
    private View gameOverStartOverButton;
    private View gameOverCloseButton;
    private ImageView noPrizeImage;
    private CustomTextView maxPrizeTextView;

    MainView2048 mainView2048;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // Restored after the process died, the adapter is gone: the screen closes, back to the one below
        if (_gameAdapter == null) {
            finish();
            return;
        }
        setContentView(R.layout.game_2048);

        currentScore = findViewById(R.id.score_ctv);
        highScore = findViewById(R.id.high_score_ctv);
        newGameButton = findViewById(R.id.new_game_button);
        gearButton = findViewById(R.id.gear_button);
        infoButton = findViewById(R.id.info_button);

        noPrizeImage = findViewById(R.id.no_prize_image);
        maxPrizeTextView = findViewById(R.id.prize_text);

        // Game Over screen
        gameOverScreen = findViewById(R.id.game_over_screen);
        gameOverStartOverButton = findViewById(R.id.game_over_start_over_btn);
        gameOverCloseButton = findViewById(R.id.game_over_close_btn);
        gameOverYourScore = findViewById(R.id.game_over_your_score_ctv);
        gameOverHighScore = findViewById(R.id.game_over_high_score_ctv);

        LinearLayout gameView = findViewById(R.id.game_view);

        mainView2048 = new MainView2048(this, highScore, currentScore);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing flag counts as no saved state.
        mainView2048.hasSaveState = settings.getBoolean("save_state", false);
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("hasState")) {
                load();
            }
        }

        gameView.addView(mainView2048);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Move directions: 0 = up, 1 = right, 2 = down, 3 = left
        switch (keyCode) {
            // Menu key is consumed so it does nothing in the game.
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                mainView2048.game.move(0);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                mainView2048.game.move(2);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mainView2048.game.move(3);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mainView2048.game.move(1);
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Backup active game
        savedInstanceState.putBoolean("hasState", true);
        save();
    }

    @Override
    protected void onPause() {
        super.onPause();
        save();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared adapter lets go of this screen, unless the screen below has set its own listener since
        if (_gameAdapter != null && _gameAdapter.getListener() == _scoreListener) {
            _gameAdapter.setListener(null);
        }
    }

    /**
     * Writes the board to the default SharedPreferences. Cell keys are "x y", for example "2 3",
     * and undo cells are "undo2 3". An empty cell is written as 0 so that load can tell it apart
     * from a missing key.
     */
    private void save() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        Tile[][] field = mainView2048.game.grid.field;
        Tile[][] undoField = mainView2048.game.grid.undoField;

        // Both sizes come from field.length.
        editor.putInt(WIDTH, field.length);
        editor.putInt(HEIGHT, field.length);

        for (int xx = 0; xx < field.length; xx++) {
            for (int yy = 0; yy < field[0].length; yy++) {
                if (field[xx][yy] != null) {
                    editor.putInt(xx + " " + yy, field[xx][yy].getValue());
                } else {
                    editor.putInt(xx + " " + yy, 0);
                }
                if (undoField[xx][yy] != null) {
                    editor.putInt(UNDO_GRID + xx + " " + yy,
                            undoField[xx][yy].getValue());
                } else {
                    editor.putInt(UNDO_GRID + xx + " " + yy, 0);
                }
            }
        }

        editor.putLong(SCORE, mainView2048.game.score);
        editor.putLong(HIGH_SCORE, mainView2048.game.highScore);
        editor.putLong(UNDO_SCORE, mainView2048.game.lastScore);
        editor.putBoolean(CAN_UNDO, mainView2048.game.canUndo);
        editor.putInt(GAME_STATE, mainView2048.game.gameState);
        editor.putInt(UNDO_GAME_STATE, mainView2048.game.lastGameState);
        editor.putBoolean("save_state", true);
        // commit writes synchronously, so the board is stored before onPause returns.
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, after onCreate and after returning from the how-to or rules
        // screens.
        load(); // Load the game info stored in the Shared Preferences

        // Update the prize value for this game level
        int maxPrizeAmount = _gameAdapter.getMaxEligiblePrizeAmount();
        // Zero or a negative amount shows the no-prize image instead of a dollar value.
        if (maxPrizeAmount > 0)
        {
            noPrizeImage.setVisibility(View.GONE);
            maxPrizeTextView.setVisibility(View.VISIBLE);
            maxPrizeTextView.setText("$" + maxPrizeAmount);
        }
        else
        {
            noPrizeImage.setVisibility(View.VISIBLE);
            maxPrizeTextView.setVisibility(View.GONE);
        }

        // Establish button click handlers
        newGameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This click indicates a game end so we want to send their score to the server.
                if (!mainView2048.game.gameLost()) {
                    SendGameScoreToServer((int) mainView2048.game.score);
                }

                // Now really clear the score for the new game.
                mainView2048.game.newGame();
            }
        });

        gameOverStartOverButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainView2048.game.newGame();
                gameOverScreen.setVisibility(View.INVISIBLE);
            }
        });

        gameOverCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        gearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GameHowToActivity.StartGameHowActivity(MainActivity2048.this, _gameAdapter);
            }
        });

        infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity2048.this, GameRulesActivity.class));
            }
        });

        // If we stored some score data to report to the server then send it now.
        SharedPreferences settings = getSharedPreferences("gamePrefs", Context.MODE_PRIVATE);
        // A stored score of 0 is treated the same as no pending score, so a zero score is never
        // resent.
        int score = settings.getInt("gameScore", 0);
        if (score != 0) {
            // If only the score was stored, the current time is used as its date.
            String scoreDate = settings.getString("gameDate", SelveVoClient.timeToPrimarySelveVoFormatUTC(Calendar.getInstance()));
            _gameAdapter.requestTask(GameAdapter.GameTask.SET_GAME_SCORE, score, scoreDate);
        }

        // Establish handlers to the _gameAdapter
        _gameAdapter.setListener(_scoreListener = new SelveVoTaskLauncherListener() {
            @Override
            public void notifyTaskStarted(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
                // Do nothing.
            }

            @Override
            public void notifyTaskComplete(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object resultObj, Object... params) {
                if (task == GameAdapter.GameTask.SET_GAME_SCORE) {
                    // Unboxing needs a non-null Boolean result for SET_GAME_SCORE, or this throws.
                    boolean result = (boolean)resultObj;
                    if (!result) {
                        // The method returned false instead of throwing an error.
                        // Get parameters that were passed to initialize for this task when it was called.
                        int score = (int)params[1];
                        String scoreDate = (String)params[2];
                        // Save the score and date off so that we can try again later
                        // the next time the user visits the game screen.
                        SaveFinishedScoreAndDateToSharedPrefs(score, scoreDate);
                    } else {
                        // Clear values from SharedPreferences if it has previously been saved there.
                        SharedPreferences settings = getSharedPreferences("gamePrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // Success clears any pending retry, including one loaded at resume.
                        editor.remove("gameScore");
                        editor.remove("gameDate");
                        editor.commit();
                    }
                }
            }

            @Override
            public void notifyTaskError(SelveVoTaskLauncher launcher, SelveVoTaskType task, String errMess, Object... params) {
                if (task == GameAdapter.GameTask.SET_GAME_SCORE) {
                    // The failed score is kept so the next onResume can submit it again.
                    showErrorDialog("Unable to send your score to the server.  Will try again later.");
                    // Get parameters that were passed to initialize for this task when it was called.
                    int score = (int)params[1];
                    String scoreDate = (String)params[2];
                    SaveFinishedScoreAndDateToSharedPrefs(score, scoreDate);
                }
            }

            @Override
            public void notifyTaskProgressUpdate(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... values) {
                // Do nothing.
            }

            @Override
            public void notifyTaskCanceled(SelveVoTaskLauncher launcher, SelveVoTaskType task, Object... params) {
                // Do nothing.
            }
        });
    }

    /**
     * Restores the board from SharedPreferences unless a logout was flagged. In that case all
     * stored game and pending-score data is cleared and the in-memory game is left as it is.
     */
    private void load() {
        // Retrieve the possible logout message from the SharedPreferences
        SharedPreferences gamePrefs = getSharedPreferences("gamePrefs", Context.MODE_PRIVATE);
        boolean logoutOccurredSinceLastGame = gamePrefs.getBoolean("userLoggedOut", false);
        if (logoutOccurredSinceLastGame) {
            // We are starting a fresh game in the event of logout/login flow so clear the SharedPreferences.
            clearSharedPrefs();
        } else {
            // Cancel animations since we may have been part way through a move before we
            // called save.
            mainView2048.game.aGrid.cancelAnimations();

            // Load the saved game state
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

            for (int xx = 0; xx < mainView2048.game.grid.field.length; xx++) {
                for (int yy = 0; yy < mainView2048.game.grid.field[0].length; yy++) {
                    // -1 means the key is absent, and the cell then keeps its current tile. 0
                    // means an empty cell, and a positive value means a tile with that value.
                    int value = settings.getInt(xx + " " + yy, -1);
                    if (value > 0) {
                        mainView2048.game.grid.field[xx][yy] = new Tile(xx, yy,
                                value);
                    } else if (value == 0) {
                        mainView2048.game.grid.field[xx][yy] = null;
                    }

                    int undoValue = settings.getInt(UNDO_GRID + xx + " " + yy, -1);
                    if (undoValue > 0) {
                        mainView2048.game.grid.undoField[xx][yy] = new Tile(xx, yy,
                                undoValue);
                    } else if (undoValue == 0) {
                        mainView2048.game.grid.undoField[xx][yy] = null;
                    }
                }
            }

            // Each value falls back to the current in-memory value when its key is missing.
            mainView2048.game.score = settings.getLong(SCORE, mainView2048.game.score);
            mainView2048.game.highScore = settings.getLong(HIGH_SCORE, mainView2048.game.highScore);
            mainView2048.game.lastScore = settings.getLong(UNDO_SCORE, mainView2048.game.lastScore);
            mainView2048.game.canUndo = settings.getBoolean(CAN_UNDO, mainView2048.game.canUndo);
            mainView2048.game.gameState = settings.getInt(GAME_STATE, mainView2048.game.gameState);
            mainView2048.game.lastGameState = settings.getInt(UNDO_GAME_STATE, mainView2048.game.lastGameState);
        }
    }

    /**
     * Removes the logout flag, any pending score and all saved game keys.
     */
    private void clearSharedPrefs() {
        // Clear the taskLauncher user logout flag and any game score info that we have stored off to report to the server.
        SharedPreferences gamePrefs = getSharedPreferences("gamePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor gamePrefsEditor = gamePrefs.edit();
        gamePrefsEditor.remove("userLoggedOut");
        gamePrefsEditor.remove("gameScore");
        gamePrefsEditor.remove("gameDate");
        gamePrefsEditor.commit();

        // Clear the in-game Shared Preferences values
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor defaultPrefsEditor = defaultPrefs.edit();
        defaultPrefsEditor.remove(WIDTH);
        defaultPrefsEditor.remove(HEIGHT);
        defaultPrefsEditor.remove(SCORE);
        defaultPrefsEditor.remove(HIGH_SCORE);
        defaultPrefsEditor.remove(UNDO_SCORE);
        defaultPrefsEditor.remove(CAN_UNDO);
        defaultPrefsEditor.remove(GAME_STATE);
        defaultPrefsEditor.remove(UNDO_GAME_STATE);
        // Removes cell keys only for indices 0 to 4 in each direction.
        for (int xx = 0; xx < 5; xx++) {
            for (int yy = 0; yy < 5; yy++) {
                defaultPrefsEditor.remove(xx + " " + yy);
                defaultPrefsEditor.remove(UNDO_GRID + xx + " " + yy);
            }
        }
        defaultPrefsEditor.commit();
    }

    /**
     * The score is stamped with the current time, formatted in UTC by SelveVoClient.
     */
    public void SendGameScoreToServer(int score) {
        // Get the current calendar date string required by the SelveVo REST API.
        Calendar cal = Calendar.getInstance();
        String scoreDate = SelveVoClient.timeToPrimarySelveVoFormatUTC(cal);
        _gameAdapter.requestTask(GameAdapter.GameTask.SET_GAME_SCORE, score, scoreDate);
    }

    public void ShowGameOverScreen(int score, int highScore) {
        gameOverYourScore.setText("" + score);
        gameOverHighScore.setText("" + highScore);

        gameOverScreen.setVisibility(View.VISIBLE);
    }

    public int GetHighScore() {
        // This is the adapter's boost points, not the game's locally stored high score.
        return _gameAdapter.getMyBoostPoints();
    }

    /**
     * Overwrites any earlier pending entry, so only one unsent score is ever kept.
     */
    private void SaveFinishedScoreAndDateToSharedPrefs(int score, String scoreDate) {
        // Store the score and date to submit on next visit to the game.
        SharedPreferences settings = getSharedPreferences("gamePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("gameScore", score);
        editor.putString("gameDate", scoreDate);
        editor.commit();
    }

    /**
     * Stores the adapter in a static field shared by every instance of this activity, replacing
     * any adapter set earlier.
     */
    public static void StartGameActivity(Activity context, GameAdapter gameAdapter, boolean clearTop)
    {
        _gameAdapter = gameAdapter;
        Intent intent = new Intent(context, MainActivity2048.class);
        if (clearTop) {
            // Reuses an existing instance in the task and finishes the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }
}
