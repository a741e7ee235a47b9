/*
 * Plays the 2048 screen the way a signed-in user reaches it, through the game home screen's play
 * button. Boards are set up by writing the preference keys the game loads on resume. They are read
 * back from the keys it saves on pause, so every check sees the board as saved rather than as
 * drawn. The tests follow the score into the high score, the game-over screen, the server's boost
 * points and the pending-score keys kept when a send fails.
 */
package com.selvevo.shared.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient;
import com.selvevo.shared.controller.SelveVoTaskLauncherListener;
import com.selvevo.shared.view.MainControlPageActivity;
import com.selvevo.shared.view._2048.GameHomeActivity;
import com.selvevo.shared.view._2048.GameHowToActivity;
import com.selvevo.shared.view._2048.GameRulesActivity;
import com.selvevo.shared.view._2048.MainActivity2048;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Playing 2048 and sending the score, from the game home screen's play button. */
public class GamePlayTest extends GameTestBase {

    private static final int[][] EMPTY = new int[4][4];

    /** Rows [y][x]: a move left merges each pair once, from the side it moves to. */
    private static final int[][] PAIRS = {
            {2, 2, 2, 2},
            {4, 0, 4, 8},
            {0, 0, 0, 0},
            {2, 0, 0, 2}};
    /**
     * Moving PAIRS left turns {2,2,2,2} into {4,4,0,0}, so each pair merges once and does not go
     * on to make an 8. It turns {4,0,4,8} into {8,8,0,0}, where the new 8 does not merge again
     * with the old one. The four merges give 4+4+8+4 = 20 points.
     */
    private static final int[][] PAIRS_LEFT = {
            {4, 4, 0, 0},
            {8, 8, 0, 0},
            {0, 0, 0, 0},
            {4, 0, 0, 0}};
    /**
     * Moving right merges from the right edge: {4,0,4,8} keeps its 8 at the end and the two 4s
     * make the other 8. This gives the same 20 points as the left move.
     */
    private static final int[][] PAIRS_RIGHT = {
            {0, 0, 4, 4},
            {0, 0, 8, 8},
            {0, 0, 0, 0},
            {0, 0, 0, 4}};

    /** Rows [y][x]: a move left leaves one free cell and no move after it. */
    private static final int[][] LAST_MOVE = {
            {2, 2, 8, 16},
            {8, 16, 32, 64},
            {32, 64, 128, 256},
            {128, 256, 512, 1024}};

    /**
     * Swaps rows and columns, so up and down on a transposed board mirror left and right: moving
     * transposed PAIRS up must give transposed PAIRS_LEFT.
     */
    private static int[][] transpose(int[][] rows) {
        int[][] t = new int[4][4];
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                t[x][y] = rows[y][x];
            }
        }
        return t;
    }

    private static int tiles(int[][] rows) {
        int n = 0;
        for (int[] row : rows) {
            for (int v : row) {
                n += v == 0 ? 0 : 1;
            }
        }
        return n;
    }

    /**
     * No board is saved before play, so the game opens with the board it makes itself.
     */
    private static ActivityController<MainActivity2048> openNewGame() {
        GameHomeActivity home = openGameHome();
        home.findViewById(R.id.play_game_button).performClick();
        return startNext(home, MainActivity2048.class);
    }

    /**
     * Polls the client until the server reports the given boost points; a failing call is rethrown
     * unchecked instead of counting as false.
     */
    private static void waitForBoostPoints(MainActivity2048 game, int points) {
        waitFor(() -> {
            try {
                return game.getClient().getMyBoostPoints() == points;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void newUserPlaysAMove() {
        ActivityController<MainActivity2048> c = openNewGame();
        MainActivity2048 game = c.get();
        int[][] fresh = board(c);
        assertEquals(2, tiles(fresh));
        for (int[] row : fresh) {
            for (int v : row) {
                assertTrue(v == 0 || v == 2 || v == 4);
            }
        }
        assertEquals("0", text(game, R.id.score_ctv));
        assertEquals("240", text(game, R.id.high_score_ctv));
        assertEquals("$25", text(game, R.id.prize_text));
        assertEquals(View.INVISIBLE, game.findViewById(R.id.game_over_screen).getVisibility());

        // The score starts at 0 here, so the left move's four merges show as 20.
        loadBoard(c, PAIRS, 0);
        press(game, KeyEvent.KEYCODE_DPAD_LEFT);
        assertMovedTo(PAIRS_LEFT, board(c));
        assertEquals("20", text(game, R.id.score_ctv));

        // The gear and info buttons open the how-to and rules screens; startNext fails if a
        // different screen is started.
        game.findViewById(R.id.gear_button).performClick();
        startNext(game, GameHowToActivity.class);
        game.findViewById(R.id.info_button).performClick();
        startNext(game, GameRulesActivity.class);
        game.findViewById(R.id.new_game_button).performClick();
        assertEquals(2, tiles(board(c)));
        assertEquals("0", text(game, R.id.score_ctv));
    }

    @Test
    public void eachDirectionSlidesAndMergesPairsOnce() {
        ActivityController<MainActivity2048> c = openNewGame();
        int[] keys = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN};
        int[][][] from = {PAIRS, PAIRS, transpose(PAIRS), transpose(PAIRS)};
        int[][][] to = {PAIRS_LEFT, PAIRS_RIGHT, transpose(PAIRS_LEFT), transpose(PAIRS_RIGHT)};
        for (int i = 0; i < keys.length; i++) {
            // Every round starts at 100 points, so each direction must reach 120 from the same 20
            // points of merges.
            loadBoard(c, from[i], 100);
            press(c.get(), keys[i]);
            assertMovedTo(to[i], board(c));
            assertEquals("key " + keys[i], "120", text(c.get(), R.id.score_ctv));
        }
        // a move that moves nothing adds no tile and no score
        int[][] packed = {{2, 4, 0, 0}, {8, 0, 0, 0}, {0, 0, 0, 0}, {4, 2, 8, 0}};
        loadBoard(c, packed, 100);
        press(c.get(), KeyEvent.KEYCODE_DPAD_LEFT);
        // An unchanged board means no tile was added. Reading the board just paused the game, so
        // the score key holds the game's own score, still 100.
        assertTrue(Arrays.deepEquals(packed, board(c)));
        assertEquals(100, boardPrefs().getLong("score", -1));
    }

    @Test
    public void lostGameSendsTheScoreAndStartsOver() {
        ActivityController<MainActivity2048> c = openNewGame();
        MainActivity2048 game = c.get();
        // From LAST_MOVE at 1000 points only the two 2s merge, giving 1004. The new tile fills the
        // one free cell and no merge is left, so the game ends.
        loadBoard(c, LAST_MOVE, 1000);
        press(game, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_over_screen).getVisibility());
        assertEquals("1004", text(game, R.id.game_over_your_score_ctv));
        assertEquals("1004", text(game, R.id.game_over_high_score_ctv));
        // The score reaches the server's boost points, and no pending gameScore is left behind
        // because the send worked.
        waitForBoostPoints(game, 1004);
        assertFalse(gamePrefs().contains("gameScore"));

        int[][] lost = board(c);
        press(game, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(Arrays.deepEquals(lost, board(c)));

        // Start over hides the game-over screen and deals a new board; close then ends the
        // activity.
        game.findViewById(R.id.game_over_start_over_btn).performClick();
        assertEquals(View.INVISIBLE, game.findViewById(R.id.game_over_screen).getVisibility());
        assertEquals(2, tiles(board(c)));
        assertEquals("0", text(game, R.id.score_ctv));
        game.findViewById(R.id.game_over_close_btn).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void boardScoresAndUndoSurviveLeavingTheGame() {
        GameHomeActivity home = openGameHome();
        ActivityController<MainActivity2048> c = openGame(home, PAIRS, 1000);
        View board = ((ViewGroup) c.get().findViewById(R.id.game_view)).getChildAt(0);
        // A swipe from 80% to 20% of the width at mid-height, which the board reads as a move
        // left.
        touch(board, board.getWidth() * 0.8f, board.getWidth() * 0.5f, board.getWidth() * 0.2f, board.getWidth() * 0.5f);
        int[][] moved = board(c);
        assertMovedTo(PAIRS_LEFT, moved);
        c.pause().stop().destroy();
        assertTrue(boardPrefs().getBoolean("save_state", false));

        // saved keys win over the board a new game view starts with
        home.findViewById(R.id.play_game_button).performClick();
        ActivityController<MainActivity2048> again = startNext(home, MainActivity2048.class);
        // The reopened game shows the moved board and 1020 points, that is 1000 plus the 20 from
        // the swipe.
        assertTrue(Arrays.deepEquals(moved, board(again)));
        assertEquals(1020, boardPrefs().getLong("score", -1));
        View board2 = ((ViewGroup) again.get().findViewById(R.id.game_view)).getChildAt(0);
        // Down and up at one point two pixels above the bottom edge make a tap there, and the tap
        // undoes the swipe. The board and score go back to PAIRS and 1000, while the high score
        // keeps the 1020 already reached.
        float undoY = board2.getHeight() - 2;
        touch(board2, board2.getWidth() / 2f, undoY, board2.getWidth() / 2f, undoY);
        assertTrue(Arrays.deepEquals(PAIRS, board(again)));
        assertEquals("1000", text(again.get(), R.id.score_ctv));
        assertEquals("1020", text(again.get(), R.id.high_score_ctv));
    }

    /**
     * Sends a down at the first point and an up 50 ms later at the second; equal points make a
     * tap, different ones a swipe.
     */
    private static void touch(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void failedScoreIsKeptAndSentOnTheNextVisit() {
        ActivityController<MainActivity2048> c = openNewGame();
        MainActivity2048 game = c.get();
        loadBoard(c, LAST_MOVE, 1000);
        // The base URL is kept so it can be put back after the client is pointed where the send
        // fails.
        String api = SelveVoClient.apiBaseURL;
        SelveVoClient.apiBaseURL = "http://localhost:1/restapi";
        press(game, KeyEvent.KEYCODE_DPAD_LEFT);
        // The failed score is kept as gameScore 1004, with gameDate as fourteen digits, and a
        // dialog tells the user it will be sent later.
        waitFor(() -> gamePrefs().getInt("gameScore", 0) == 1004);
        assertTrue(gamePrefs().getString("gameDate", "").matches("\\d{14}"));
        assertEquals("Unable to send your score to the server.  Will try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        SelveVoClient.apiBaseURL = api;
        // Pausing and resuming with the real base URL sends the kept score: the key is removed and
        // the boost points reach 1004.
        c.pause().resume();
        waitFor(() -> !gamePrefs().contains("gameScore"));
        waitForBoostPoints(game, 1004);
    }

    @Test
    public void aClosedGameLetsGoOfTheSharedAdapter() {
        GameHomeActivity home = openGameHome();
        ActivityController<MainActivity2048> c = openGame(home, PAIRS, 1000);
        // This is the listener the shared game adapter holds while the game is open; after close
        // and destroy the adapter must hold a different one.
        SelveVoTaskLauncherListener gameListener = GameHomeActivity.getGameAdapter().getListener();
        c.get().findViewById(R.id.game_over_close_btn).performClick();
        c.pause().stop().destroy();
        assertNotSame(gameListener, GameHomeActivity.getGameAdapter().getListener());
    }

    @Test
    public void logoutClearsTheSavedGame() {
        MainControlPageActivity main = openMainControlPage(EMAIL, PASSWORD);
        waitFor(() -> main.findViewById(R.id.game_summary_include).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.play_game_button).performClick();
        GameHomeActivity home = startNext(main, GameHomeActivity.class).get();
        ActivityController<MainActivity2048> c = openGame(home, PAIRS, 500);
        // The game is stopped, not destroyed, and a pending score of 77 is written as if an
        // earlier send had failed.
        c.pause().stop();
        gamePrefs().edit().putInt("gameScore", 77).commit();

        // Logging out from the main page's menu sets userLoggedOut. Once the next game opens, its
        // board is fresh at 0 points and both that flag and the pending score are gone.
        shadowOf(main).clickMenuItem(R.id.item_logout);
        assertTrue(gamePrefs().getBoolean("userLoggedOut", false));
        ActivityController<MainActivity2048> next = openNewGame();
        assertEquals(2, tiles(board(next)));
        assertEquals("0", text(next.get(), R.id.score_ctv));
        assertFalse(gamePrefs().contains("gameScore"));
        assertFalse(gamePrefs().contains("userLoggedOut"));
    }
}
