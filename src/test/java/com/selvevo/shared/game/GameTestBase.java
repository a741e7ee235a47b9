package com.selvevo.shared.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvevo.shared.AppTestBase;
import com.selvevo.shared.R;
import com.selvevo.shared.view.MainControlPageActivity;
import com.selvevo.shared.view._2048.GameHomeActivity;
import com.selvevo.shared.view._2048.MainActivity2048;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The way into the game as a user takes it: sign in, the main control page from its launcher
 * entry, "play" on the summary's game panel, then the game home screen and its buttons.
 */
public abstract class GameTestBase extends AppTestBase {

    static SharedPreferences boardPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static SharedPreferences gamePrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gamePrefs", 0);
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The page a pager of the screen shows: the one at the pager's scroll position. */
    static View shownPage(Activity a) {
        ViewPager pager = findPager(a.getWindow().getDecorView());
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    private static ViewPager findPager(View v) {
        if (v instanceof ViewPager) {
            return (ViewPager) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ViewPager p = findPager(((ViewGroup) v).getChildAt(i));
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    static MainControlPageActivity openMainControlPage(String email, String password) {
        signIn(email, password);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainControlPageActivity.class.getName());
        return Robolectric.buildActivity(MainControlPageActivity.class, launch).setup().get();
    }

    /** The demo gamer's game home screen, opened from the summary's panel once its data is in. */
    static GameHomeActivity openGameHome() {
        MainControlPageActivity main = openMainControlPage(EMAIL, PASSWORD);
        waitFor(() -> main.findViewById(R.id.game_summary_include).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.play_game_button).performClick();
        return startNext(main, GameHomeActivity.class).get();
    }

    static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
        if (c.get() instanceof GameHomeActivity) {
            View bar = c.get().findViewById(R.id.game_summary_loading_bar);
            waitFor(() -> bar.getVisibility() == View.INVISIBLE);
        }
        return c;
    }

    /** Play on the game home screen; the board given as rows [y][x] (0 = empty) is the saved game. */
    static ActivityController<MainActivity2048> openGame(GameHomeActivity home, int[][] rows, long score) {
        saveBoard(rows, score);
        home.findViewById(R.id.play_game_button).performClick();
        return startNext(home, MainActivity2048.class);
    }

    static void saveBoard(int[][] rows, long score) {
        SharedPreferences.Editor e = boardPrefs().edit();
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                e.putInt(x + " " + y, rows[y][x]);
            }
        }
        e.putLong("score", score).commit();
    }

    /** Puts a board in the running game through the keys it saves and loads on leaving and return. */
    static void loadBoard(ActivityController<MainActivity2048> game, int[][] rows, long score) {
        game.pause();
        saveBoard(rows, score);
        game.resume();
    }

    /** The board as the game saves it when the user leaves, as rows [y][x]. */
    static int[][] board(ActivityController<MainActivity2048> game) {
        game.pause();
        int[][] rows = new int[4][4];
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                rows[y][x] = boardPrefs().getInt(x + " " + y, -1);
            }
        }
        game.resume();
        return rows;
    }

    static void press(MainActivity2048 game, int keyCode) {
        game.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The board after a move: the expected cells, plus one new 2 or 4 on a cell left empty. */
    static void assertMovedTo(int[][] expected, int[][] actual) {
        int added = 0;
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                if (expected[y][x] == 0 && actual[y][x] != 0) {
                    added++;
                    assertEquals("new tile at " + x + " " + y, 2, actual[y][x] == 4 ? 2 : actual[y][x]);
                } else {
                    assertEquals("cell " + x + " " + y, expected[y][x], actual[y][x]);
                }
            }
        }
        assertEquals("new tiles", 1, added);
    }

    /** Lets animations (the pager's scroll) run their frames, as the screen draws them. */
    static void drawFrames(Activity a) {
        View root = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
        }
    }
}
