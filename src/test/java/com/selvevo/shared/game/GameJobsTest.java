package com.selvevo.shared.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvevo.shared.R;
import com.selvevo.shared.communication.SelveVoClient;
import com.selvevo.shared.view.MainControlPageActivity;
import com.selvevo.shared.view._2048.GameHomeActivity;
import com.selvevo.shared.view._2048.GameHowToActivity;
import com.selvevo.shared.view._2048.GameRulesActivity;
import com.selvevo.shared.view._2048.MainActivity2048;
import com.selvevo.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

/** The game's jobs, each from the main control page's summary panel as a new user goes. */
public class GameJobsTest extends GameTestBase {

    @Test
    public void summaryTeasesThePrizeForAGamerOnly() throws Exception {
        MainControlPageActivity main = openMainControlPage(EMAIL, PASSWORD);
        // For the demo account the game summary replaces the icon row and offers the play button.
        waitFor(() -> main.findViewById(R.id.game_summary_include).getVisibility() == View.VISIBLE);
        assertEquals("Participate in conservation events & play for a chance to win $100 on 12/15!",
                text(main, R.id.summary_game_message));
        assertEquals(View.GONE, main.findViewById(R.id.summary_icons_ll).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.play_game_button).getVisibility());

        freshAppAndStandIn();
        MainControlPageActivity other = openMainControlPage("SETUP@SELVEVO.EXAMPLE", "setup-pass-2");
        // A hidden panel cannot be waited for. The real-time sleep and one waitFor pass give the
        // summary time to load before the test asserts it stayed hidden.
        Thread.sleep(1000);
        waitFor(() -> true);
        assertEquals(View.GONE, other.findViewById(R.id.game_summary_include).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.summary_icons_ll).getVisibility());
    }

    @Test
    public void gameHomeRefreshesPrizesAndPagesThroughTiers() throws Exception {
        MainControlPageActivity main = openMainControlPage(EMAIL, PASSWORD);
        waitFor(() -> main.findViewById(R.id.game_summary_include).getVisibility() == View.VISIBLE);
        // the server's boost points change after the summary loaded: the home screen fetches them
        assertTrue(main.getClient().setGameScore(700, SelveVoClient.timeToPrimarySelveVoFormatUTC(Calendar.getInstance())));
        main.findViewById(R.id.play_game_button).performClick();
        GameHomeActivity home = startNext(main, GameHomeActivity.class).get();

        assertEquals("Next prize drawing on 12/15 for a max prize of $100!", text(home, R.id.prize_drawing_message));
        assertEquals("$5", text(home, R.id.prize_text_1));
        assertEquals("$25", text(home, R.id.prize_text_2));
        assertEquals("x 700", text(home, R.id.boost_text_1));

        // The first page holds the $5 and $25 tiers and the second holds $100. Clicking right
        // while on the last page must leave the pager on item 1.
        ViewPager pager = home.findViewById(R.id.white_rectangle);
        home.findViewById(R.id.right_arrow_ll).performClick();
        assertEquals(1, pager.getCurrentItem());
        home.findViewById(R.id.right_arrow).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Frames are drawn so the pager's current page view exists before it is read.
        drawFrames(home);
        assertEquals("$100", text(shownPage(home), R.id.prize_text_1));
        home.findViewById(R.id.left_arrow).performClick();
        assertEquals(0, pager.getCurrentItem());

        // Info opens the rules, the gear opens how-to, and back must finish game home itself.
        home.findViewById(R.id.info_button).performClick();
        startNext(home, GameRulesActivity.class);
        home.findViewById(R.id.gear_button).performClick();
        startNext(home, GameHowToActivity.class);
        home.findViewById(R.id.back_button).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void arrowsShowWhichWayAMiddlePageCanGo() throws Exception {
        // five tiers make three pages
        File seed = File.createTempFile("seed", ".json");
        seed.deleteOnExit();
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(
                new File(System.getProperty("selvevo.standin.seed")).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement account : root.getAsJsonArray("accounts")) {
            if (EMAIL.equals(account.getAsJsonObject().get("email").getAsString())) {
                for (int tier = 4; tier <= 5; tier++) {
                    account.getAsJsonObject().getAsJsonObject("game").getAsJsonArray("prizes").add(JsonParser.parseString(
                            "{tierLevel:" + tier + ",prizeAmount:" + tier * 100 + ",eventMultiplier:1,minBoostPoints:9999}"));
                }
            }
        }
        Files.write(seed.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        StandInServer.startOrReset(Integer.getInteger("selvevo.standin.port"), seed.getPath());

        GameHomeActivity home = openGameHome();
        drawFrames(home);
        // An arrow gets the gray_cb circle when its side has no further page and gray_67 when it
        // can move. Page 0 has no left, the middle page has both, and the last page has no right.
        assertArrows(home, R.drawable.gray_cb_circle, R.drawable.gray_67_circle);
        home.findViewById(R.id.right_arrow).performClick();
        drawFrames(home);
        assertArrows(home, R.drawable.gray_67_circle, R.drawable.gray_67_circle);
        home.findViewById(R.id.right_arrow).performClick();
        drawFrames(home);
        assertArrows(home, R.drawable.gray_67_circle, R.drawable.gray_cb_circle);
        // The left arrow's wider click area must move back to the middle page as the arrow itself
        // would.
        home.findViewById(R.id.left_arrow_ll).performClick();
        drawFrames(home);
        assertArrows(home, R.drawable.gray_67_circle, R.drawable.gray_67_circle);
    }

    private static void assertArrows(GameHomeActivity home, int left, int right) {
        // Compares the resource id each arrow's background drawable was made from, so the check
        // does not depend on the drawable's pixels.
        assertEquals(left, shadowOf(home.findViewById(R.id.left_arrow).getBackground()).getCreatedFromResId());
        assertEquals(right, shadowOf(home.findViewById(R.id.right_arrow).getBackground()).getCreatedFromResId());
    }

    @Test
    public void howToStepsThroughAndOpensTheGame() {
        GameHomeActivity home = openGameHome();
        home.findViewById(R.id.gear_button).performClick();
        GameHowToActivity how = startNext(home, GameHowToActivity.class).get();
        String[] steps = {
                RuntimeEnvironment.getApplication().getString(R.string.game_instruction1),
                RuntimeEnvironment.getApplication().getString(R.string.game_instruction2),
                RuntimeEnvironment.getApplication().getString(R.string.game_instructions3)};
        // Steps 0 and 1 show a next button that moves the pager on, and the last step hides it.
        for (int step = 0; step < 3; step++) {
            View page = shownPage(how);
            assertEquals(steps[step], text(page, R.id.step_subtitle));
            assertEquals(step < 2 ? View.VISIBLE : View.GONE, page.findViewById(R.id.how_to_next_button).getVisibility());
            if (step < 2) {
                page.findViewById(R.id.how_to_next_button).performClick();
                drawFrames(how);
            }
        }
        // Let's play must open the game with CLEAR_TOP and finish the how-to screen.
        shownPage(how).findViewById(R.id.lets_play_button).performClick();
        Intent game = shadowOf(how).getNextStartedActivity();
        assertEquals(MainActivity2048.class.getName(), game.getComponent().getClassName());
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(how.isFinishing());
    }

    @Test
    public void rotatedPagesComeBackAndScreensRestoredWithoutTheirDataClose() throws Exception {
        MainControlPageActivity main = openMainControlPage(EMAIL, PASSWORD);
        waitFor(() -> main.findViewById(R.id.game_summary_include).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.play_game_button).performClick();
        ActivityController<GameHomeActivity> home = startNext(main, GameHomeActivity.class);
        // recreate stands in for a rotation; the home screen's first page and the how-to's first
        // step must come back as before.
        home.recreate();
        assertEquals("$5", text(shownPage(home.get()), R.id.prize_text_1));
        home.get().findViewById(R.id.gear_button).performClick();
        ActivityController<GameHowToActivity> how = startNext(home.get(), GameHowToActivity.class);
        how.recreate();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.game_instruction1),
                text(shownPage(how.get()), R.id.step_subtitle));

        // the process dies in the background: the system restores the screens, their adapter is gone
        ActivityController<MainActivity2048> game = openGame(home.get(), new int[4][4], 0);
        Bundle homeState = new Bundle();
        Bundle gameState = new Bundle();
        home.saveInstanceState(homeState);
        game.saveInstanceState(gameState);
        for (Class<?> screen : new Class<?>[] {GameHomeActivity.class, MainActivity2048.class}) {
            // The field is cleared by setting it on null, so _gameAdapter is static in both
            // screens, as it would be gone after the process dies.
            java.lang.reflect.Field adapter = screen.getDeclaredField("_gameAdapter");
            adapter.setAccessible(true);
            adapter.set(null, null);
        }
        // a screen that finishes in onCreate goes on to onDestroy, with no onStart or onResume
        assertTrue(Robolectric.buildActivity(GameHomeActivity.class).create(homeState).get().isFinishing());
        assertTrue(Robolectric.buildActivity(MainActivity2048.class).create(gameState).get().isFinishing());
    }
}
