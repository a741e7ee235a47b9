/*
 * Holds the data behind the 2048 game screen. doTask fetches one value from the client for each
 * GameTask, caches it in a field and returns it, and the accessors read those cached fields. Until
 * the matching task has run, each accessor reports its default: false, an empty short date, zero
 * tiers or zero amounts. Submitting a score also raises the cached boost points locally before the
 * score is sent.
 */
package com.selvevo.shared.controller._2048;

import com.selvevo.shared.R;
import com.selvevo.shared.controller.SelveVoBaseDataListAdapter;
import com.selvevo.shared.controller.SelveVoTaskType;
import com.selvevo.shared.infrastructure.DateStringParser;
import com.selvevo.shared.model._2048.GamePrizeObject;
import com.selvevo.shared.view.BaseActivity;

public class GameAdapter extends SelveVoBaseDataListAdapter {
    // for local use
    private boolean isGamer;

    private String nextRaffleFullDateString;

    private GamePrizeObject[] myPrizes;

    private int myBoostPoints;

    // constructors

    public GameAdapter(BaseActivity activity) {
        super(activity);
    }

    // accessors

    public boolean getIsGamer() {
        return isGamer;
    }

    public String getNextRaffleFullDateString() {
        return nextRaffleFullDateString;
    }

    /**
     * Delegates to DateStringParser without spaces, so month digits 03 and day digits 05 give 3/5.
     * Returns an empty string when no date is cached.
     */
    public String getNextRaffleShortDateString() {
        return (nextRaffleFullDateString != null) ? DateStringParser.alertDateToShortDateString(nextRaffleFullDateString, false) : "";
    }

    public int getPrizeTierCount() {
        return (myPrizes != null) ? myPrizes.length : 0;
    }

    /**
     * Returns the amount of the first prize whose tierLevel matches, or 0 when none matches or the
     * prizes are not loaded.
     */
    public int getPrizeAmount(int tierLevel) {
        if (myPrizes != null) {
            for (int i=0; i<myPrizes.length; i++) {
                if (myPrizes[i].tierLevel == tierLevel) {
                    return myPrizes[i].prizeAmount;
                }
            }
        }

        return 0;
    }

    /**
     * Only tiers with a positive eventMultiplier count. For example, an amount of 100 at
     * multiplier 0 and an amount of 50 at multiplier 2 give 50. Returns 0 when no tier qualifies.
     */
    public int getMaxEligiblePrizeAmount() {
        int maxPrize = 0;
        if (myPrizes != null) {
            for (int i=0; i<myPrizes.length; i++) {
                if (myPrizes[i].eventMultiplier > 0) {
                    if (myPrizes[i].prizeAmount > maxPrize) {
                        maxPrize = myPrizes[i].prizeAmount;
                    }
                }
            }
        }

        return maxPrize;
    }

    public int getEventMultiplier(int tierLevel) {
        if (myPrizes != null) {
            for (int i=0; i<myPrizes.length; i++) {
                if (myPrizes[i].tierLevel == tierLevel) {
                    return myPrizes[i].eventMultiplier;
                }
            }
        }

        return 0;
    }

    public int getMyBoostPoints() {
        return myBoostPoints;
    }

    // methods

    @Override
    public int getItemViewLayoutId() {
        return R.layout.game_2048;
    }

    @Override
    public Object doTask(Object... params) throws Exception {
        Object taskResult = null;

        // params[0] must be a GameTask; a null one makes the switch throw a NullPointerException.
        GameTask gameTask = (GameTask) params[0];

        switch (gameTask) {
            case GET_IS_GAMER:
                isGamer = context.getClient().getIsGamer();
                taskResult = isGamer;
                break;
            case GET_NEXT_RAFFLE:
                nextRaffleFullDateString = context.getClient().getNextRaffleDate();
                taskResult = nextRaffleFullDateString;
                break;
            case GET_MY_PRIZES:
                myPrizes = context.getClient().getMyPrizes();
                taskResult = myPrizes;
                break;
            case GET_MY_BOOST_POINTS:
                myBoostPoints = context.getClient().getMyBoostPoints();
                taskResult = myBoostPoints;
                break;
            case SET_GAME_SCORE:
                // SET_GAME_SCORE needs params[1] to be an Integer score and params[2] to be the
                // score date string.
                int score = (Integer) params[1];
                String scoreDate = (String) params[2];

                // Keeps the highest value seen: with 120 cached, a score of 150 sets 150, while a
                // score of 90 leaves 120. This runs before the client call, so the new value
                // stands even if that call throws.
                if (score > myBoostPoints) {
                    myBoostPoints = score;
                }

                taskResult = context.getClient().setGameScore(score, scoreDate);
                break;
            default:
                break;
        }

        return taskResult;
    }

    // nested types

    public enum GameTask implements SelveVoTaskType {
        GET_IS_GAMER,
        GET_NEXT_RAFFLE,
        GET_MY_PRIZES,
        GET_MY_BOOST_POINTS,
        SET_GAME_SCORE
    }
}
