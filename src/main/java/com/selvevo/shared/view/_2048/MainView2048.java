/*
 * A touch on the view becomes a Game.move, or an undo for a tap in the bar under the board. The
 * move slides each of the four lines through slideLine, adds a random tile and checks whether any
 * move remains. Game keeps the cells in Grid and the grow-in effects in AnimationGrid. Each change
 * calls invalidate; onDraw then refreshes the score labels and paints the board straight from
 * grid.field, scaling tiles by AnimationGrid. onDraw keeps asking for frames while a grow-in runs.
 * The layout sizes set in onSizeChanged are shared by drawing and undo hit-testing.
 */
package com.selvevo.shared.view._2048;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selvevo.shared.model.CustomTextView;
import com.selvevo.shared.model._2048.Tile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * The 2048 board: a 4x4 grid of numbered tiles. A swipe (or one of the activity's D-pad keys)
 * slides every tile to one side; two equal tiles that meet merge once into their sum, which is
 * added to the score; then a 2 (sometimes a 4) appears on a free cell. When no move is left the
 * game is lost: the score is sent to the server and the activity shows its game-over screen.
 * Tapping "Undo" under the board takes back the last move. The view keeps the activity's score
 * and best-score labels up to date and always draws from the game state, so a board restored
 * by the activity shows on the next draw.
 */
public class MainView2048 extends View {
    /**
     * Board side in cells; both grids and every loop are sized by it.
     */
    static final int SIZE = 4;
    static final int STATE_NORMAL = 0;
    static final int STATE_LOST = -1;

    /**
     * Length of the grow-in, counted from the last pop call.
     */
    private static final long POP_DURATION_MS = 120;
    /**
     * Height of the Undo strip under the board; it is added to the measured height.
     */
    private static final float UNDO_BAR_DP = 48;
    /**
     * Minimum finger travel, in dp, for a gesture to count as a swipe; anything shorter is treated
     * as a tap.
     */
    private static final float SWIPE_DP = 24;

    private static final int BOARD_COLOR = Color.rgb(0xB0, 0xA4, 0x96);
    private static final int EMPTY_CELL_COLOR = Color.rgb(0xCF, 0xC4, 0xB6);
    // Tile colours by value: 2, 4, 8, ... 2048; larger values use the last one.
    private static final int[] TILE_COLORS = {
            Color.rgb(0xF4, 0xEE, 0xE2), Color.rgb(0xF1, 0xE3, 0xC4), Color.rgb(0xF0, 0xB8, 0x7A),
            Color.rgb(0xEE, 0x98, 0x5E), Color.rgb(0xE9, 0x78, 0x58), Color.rgb(0xE2, 0x57, 0x3A),
            Color.rgb(0xE3, 0xC8, 0x6A), Color.rgb(0xDD, 0xBF, 0x55), Color.rgb(0xD6, 0xB4, 0x3E),
            Color.rgb(0xCF, 0xA9, 0x2C), Color.rgb(0xC8, 0x9E, 0x1A), Color.rgb(0x4A, 0x44, 0x3C)
    };
    private static final int DARK_TEXT = Color.rgb(0x6E, 0x64, 0x5A);

    private final MainActivity2048 activity;
    private final CustomTextView highScoreView;
    private final CustomTextView currentScoreView;
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;

    /**
     * Package-visible so the activity can read and restore the game's fields.
     */
    Game game;
    boolean hasSaveState = false;

    /**
     * Layout values set in onSizeChanged. The board's top edge is always y = 0.
     */
    private float boardLeft;
    private float boardSide;
    private float cellSize;
    private float gap;
    private float undoTop;
    private float undoBottom;

    /**
     * Where the current touch went down; compared with the lift position on ACTION_UP.
     */
    private float downX;
    private float downY;
    /**
     * The last texts written to the labels; both start null, so the first sync always writes them.
     */
    private String shownScore;
    private String shownHighScore;

    public MainView2048(MainActivity2048 activity, CustomTextView highScore, CustomTextView currentScore) {
        super(activity);
        this.activity = activity;
        this.highScoreView = highScore;
        this.currentScoreView = currentScore;
        density = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        game = new Game();
        // newGame already invalidates and fills the score labels, so the view shows a fresh board
        // from construction on.
        game.newGame();
    }

    /**
     * The best score shown: the higher of the local best and the server's (the adapter's boost
     * points).
     */
    private long displayedHighScore() {
        // For example, a local best of 300 and a server score of 512 show 512.
        return Math.max(game.highScore, activity.GetHighScore());
    }

    /**
     * Calls setText only when a label's text changed, since onDraw runs this on every frame.
     */
    private void syncScoreViews() {
        String score = String.valueOf(game.score);
        if (!score.equals(shownScore)) {
            currentScoreView.setText(score);
            shownScore = score;
        }
        String high = String.valueOf(displayedHighScore());
        if (!high.equals(shownHighScore)) {
            highScoreView.setText(high);
            shownHighScore = high;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Asks for a square board plus the undo strip: a width of 1080 at density 3 wants 1080 +
        // 144 = 1224 px, which resolveSize may cap.
        int wanted = width + (int) (UNDO_BAR_DP * density);
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float bar = UNDO_BAR_DP * density;
        // The largest square that fits beside the strip, never negative. With w 1080, h 1224 and a
        // 144 px bar: side 1080, left 0, gap 32.4, cell (1080 − 162) / 4 = 229.5.
        boardSide = Math.max(0, Math.min(w, h - bar));
        boardLeft = (w - boardSide) / 2;
        gap = boardSide * 0.03f;
        cellSize = (boardSide - gap * (SIZE + 1)) / SIZE;
        // The strip sits directly under the board, even when the view is taller.
        undoTop = boardSide;
        undoBottom = boardSide + bar;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        syncScoreViews();
        // One timestamp for the whole frame, so all popping tiles scale in step.
        long now = SystemClock.uptimeMillis();

        paint.setColor(BOARD_COLOR);
        rect.set(boardLeft, 0, boardLeft + boardSide, boardSide);
        canvas.drawRoundRect(rect, gap, gap, paint);

        paint.setColor(EMPTY_CELL_COLOR);
        for (int xx = 0; xx < SIZE; xx++) {
            for (int yy = 0; yy < SIZE; yy++) {
                float left = cellLeft(xx);
                float top = cellTop(yy);
                rect.set(left, top, left + cellSize, top + cellSize);
                canvas.drawRoundRect(rect, gap, gap, paint);
            }
        }

        Tile[][] field = game.grid.field;
        for (int xx = 0; xx < field.length; xx++) {
            for (int yy = 0; yy < field[0].length; yy++) {
                if (field[xx][yy] != null) {
                    drawTile(canvas, field[xx][yy], game.aGrid.scaleOf(field[xx][yy], now));
                }
            }
        }

        // Undo is drawn in the empty-cell colour when there is nothing to take back.
        paint.setColor(game.canUndo ? DARK_TEXT : EMPTY_CELL_COLOR);
        paint.setTextSize(18 * density);
        float centerY = (undoTop + undoBottom) / 2;
        // Subtracting half of ascent + descent moves the baseline so the text is centred
        // vertically on centerY.
        canvas.drawText("Undo", boardLeft + boardSide / 2,
                centerY - (paint.ascent() + paint.descent()) / 2, paint);

        // isRunning also ends the effect once its time is up; while it runs, a new frame is
        // requested each frame.
        if (game.aGrid.isRunning(now)) {
            postInvalidateOnAnimation();
        }
    }

    private float cellLeft(int xx) {
        // For example, with gap 32.4 and cell 229.5, column 1 starts at 32.4 + 261.9 = 294.3.
        return boardLeft + gap + xx * (cellSize + gap);
    }

    private float cellTop(int yy) {
        return gap + yy * (cellSize + gap);
    }

    private void drawTile(Canvas canvas, Tile tile, float scale) {
        int value = tile.getValue();
        int index = 0;
        // 2 << index is 2^(index+1): 2 gives 0, 8 gives 2, 2048 gives 10, and 4096 or more stops
        // at the last colour.
        while ((2 << index) < value && index < TILE_COLORS.length - 1) {
            index++;
        }
        float centerX = cellLeft(tile.getX()) + cellSize / 2;
        float centerY = cellTop(tile.getY()) + cellSize / 2;
        // A popping tile is drawn smaller about its cell centre; at scale 0.5 it covers half the
        // cell's side.
        float half = cellSize * scale / 2;
        paint.setColor(TILE_COLORS[index]);
        rect.set(centerX - half, centerY - half, centerX + half, centerY + half);
        canvas.drawRoundRect(rect, gap, gap, paint);

        String text = String.valueOf(value);
        // Longer numbers get smaller text: "64" uses 0.45 of the cell, "128" 0.36 and "2048" 0.28.
        float factor = text.length() <= 2 ? 0.45f : text.length() == 3 ? 0.36f : 0.28f;
        paint.setTextSize(cellSize * factor * scale);
        // Light tiles (2 and 4) get dark text; all others white.
        paint.setColor(value <= 4 ? DARK_TEXT : Color.WHITE);
        canvas.drawText(text, centerX, centerY - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.max(Math.abs(dx), Math.abs(dy)) >= SWIPE_DP * density) {
                    // Directions as the activity maps them: 0 up, 1 right, 2 down, 3 left.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        game.move(dx > 0 ? 1 : 3);
                    } else {
                        game.move(dy > 0 ? 2 : 0);
                    }
                } else if (downY >= undoTop && event.getY() >= undoTop) {
                    game.undo();
                }
                break;
        }
        // Consuming every event, including ACTION_DOWN, keeps the matching ACTION_UP coming to
        // this view.
        return true;
    }

    /**
     * Rules and state of one game. The activity saves and restores the public-to-package fields.
     */
    class Game {
        final Grid grid = new Grid();
        final AnimationGrid aGrid = new AnimationGrid();
        /**
         * highScore is the local best: it only grows in move and is kept across newGame.
         */
        long score;
        long highScore;
        /**
         * lastScore and lastGameState are the values that undo restores; only one step is kept.
         */
        long lastScore;
        boolean canUndo;
        int gameState = STATE_NORMAL;
        int lastGameState = STATE_NORMAL;

        /**
         * Clears the undo copy too, so a new game cannot be taken back. Two random tiles start the
         * board.
         */
        void newGame() {
            aGrid.cancelAnimations();
            Grid.clear(grid.field);
            Grid.clear(grid.undoField);
            score = 0;
            lastScore = 0;
            canUndo = false;
            gameState = STATE_NORMAL;
            lastGameState = STATE_NORMAL;
            addRandomTile();
            addRandomTile();
            invalidate();
            syncScoreViews();
        }

        boolean gameLost() {
            return gameState == STATE_LOST;
        }

        /**
         * @param direction 0 up, 1 right, 2 down, 3 left
         */
        void move(int direction) {
            // A lost game ignores moves. Undo still works, and it sets the state back to the one
            // before the losing move.
            if (gameLost()) {
                return;
            }
            // Earlier pops are dropped before the tiles are rebuilt, so only this move's new tiles
            // grow in.
            aGrid.cancelAnimations();
            // The board is kept aside first and only becomes the undo copy when the move changed
            // something, so a blocked swipe leaves the earlier undo in place.
            Tile[][] before = new Tile[SIZE][SIZE];
            Grid.copy(grid.field, before);
            long scoreBefore = score;

            boolean moved = false;
            for (int line = 0; line < SIZE; line++) {
                if (slideLine(direction, line)) {
                    moved = true;
                }
            }
            if (!moved) {
                return;
            }

            Grid.copy(before, grid.undoField);
            lastScore = scoreBefore;
            lastGameState = gameState;
            canUndo = true;

            // The new tile is added after the snapshot, so undo removes it as well.
            addRandomTile();
            if (score > highScore) {
                highScore = score;
            }
            // Checked after the new tile fills a cell; the score is sent before the game-over
            // screen opens.
            if (!movesAvailable()) {
                gameState = STATE_LOST;
                activity.SendGameScoreToServer((int) score);
                activity.ShowGameOverScreen((int) score, (int) displayedHighScore());
            }
            invalidate();
            syncScoreViews();
        }

        void undo() {
            if (!canUndo) {
                return;
            }
            aGrid.cancelAnimations();
            Grid.copy(grid.undoField, grid.field);
            score = lastScore;
            gameState = lastGameState;
            canUndo = false;
            invalidate();
            syncScoreViews();
        }

        /**
         * Slides one row or column towards the side of the move. Cell i of the line counts from
         * that side. Returns whether any cell changed.
         */
        private boolean slideLine(int direction, int line) {
            // Packs the line's values toward the move's side. For a left move, [2, 2, 4, –]
            // becomes values {2, 2, 4} with count 3, then [4, 4, –, –] and a score gain of 4.
            int[] values = new int[SIZE];
            int count = 0;
            for (int i = 0; i < SIZE; i++) {
                Tile tile = grid.field[cellX(direction, line, i)][cellY(direction, line, i)];
                if (tile != null) {
                    values[count++] = tile.getValue();
                }
            }

            boolean changed = false;
            int next = 0;
            for (int i = 0; i < SIZE; i++) {
                int xx = cellX(direction, line, i);
                int yy = cellY(direction, line, i);
                Tile old = grid.field[xx][yy];
                Tile placed = null;
                if (next < count) {
                    int value = values[next];
                    // Only the next packed value can merge, and next jumps past both, so a merged
                    // tile never merges again in the same move: [2, 2, 2, 2] gives [4, 4, –, –].
                    boolean merged = next + 1 < count && values[next + 1] == value;
                    if (merged) {
                        value *= 2;
                        score += value;
                        next += 2;
                    } else {
                        next++;
                    }
                    // Every cell gets a new Tile at its own coordinates; old tiles are never
                    // moved.
                    placed = new Tile(xx, yy, value);
                    if (merged) {
                        aGrid.pop(placed);
                    }
                }
                // Compares values only, so a line whose values stay put counts as unchanged even
                // though its Tile objects are replaced.
                if (old == null ? placed != null : placed == null || old.getValue() != placed.getValue()) {
                    changed = true;
                }
                grid.field[xx][yy] = placed;
            }
            return changed;
        }

        private int cellX(int direction, int line, int i) {
            switch (direction) {
                case 1:
                    return SIZE - 1 - i;
                case 3:
                    return i;
                default:
                    return line;
            }
        }

        /**
         * y grows downward in cellTop, so an up move (0) counts i from row 0.
         */
        private int cellY(int direction, int line, int i) {
            switch (direction) {
                case 0:
                    return i;
                case 2:
                    return SIZE - 1 - i;
                default:
                    return line;
            }
        }

        /**
         * A full board gets no tile. Otherwise a free cell is chosen evenly; it gets a 4 with odds
         * of 1 in 10, else a 2.
         */
        private void addRandomTile() {
            ArrayList<int[]> free = new ArrayList<>();
            for (int xx = 0; xx < SIZE; xx++) {
                for (int yy = 0; yy < SIZE; yy++) {
                    if (grid.field[xx][yy] == null) {
                        free.add(new int[]{xx, yy});
                    }
                }
            }
            if (free.isEmpty()) {
                return;
            }
            int[] cell = free.get(random.nextInt(free.size()));
            Tile tile = new Tile(cell[0], cell[1], random.nextInt(10) == 0 ? 4 : 2);
            grid.field[cell[0]][cell[1]] = tile;
            aGrid.pop(tile);
        }

        /**
         * Checking only the right and lower neighbour of each cell still covers every adjacent
         * pair once.
         */
        private boolean movesAvailable() {
            for (int xx = 0; xx < SIZE; xx++) {
                for (int yy = 0; yy < SIZE; yy++) {
                    Tile tile = grid.field[xx][yy];
                    if (tile == null) {
                        return true;
                    }
                    if (xx + 1 < SIZE && grid.field[xx + 1][yy] != null
                            && grid.field[xx + 1][yy].getValue() == tile.getValue()) {
                        return true;
                    }
                    if (yy + 1 < SIZE && grid.field[xx][yy + 1] != null
                            && grid.field[xx][yy + 1].getValue() == tile.getValue()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * The board cells indexed [x][y], and the board as it was before the last move.
     */
    static class Grid {
        final Tile[][] field = new Tile[SIZE][SIZE];
        final Tile[][] undoField = new Tile[SIZE][SIZE];

        /**
         * Copies tile references, not tiles; sharing is harmless because a Tile cannot change
         * after it is built. Both arrays must have the same shape.
         */
        static void copy(Tile[][] from, Tile[][] to) {
            for (int xx = 0; xx < from.length; xx++) {
                System.arraycopy(from[xx], 0, to[xx], 0, from[xx].length);
            }
        }

        static void clear(Tile[][] cells) {
            for (Tile[] column : cells) {
                Arrays.fill(column, null);
            }
        }
    }

    /**
     * New and merged tiles grow from half size to full size just after a move.
     */
    static class AnimationGrid {
        /**
         * Tile does not override equals, so contains matches the exact Tile objects that were
         * popped.
         */
        private final ArrayList<Tile> popping = new ArrayList<>();
        /**
         * One start time for all pops; each pop restarts it, so every tile popped in a move
         * finishes together.
         */
        private long startTime;

        void pop(Tile tile) {
            startTime = SystemClock.uptimeMillis();
            popping.add(tile);
        }

        float scaleOf(Tile tile, long now) {
            if (!popping.contains(tile)) {
                return 1f;
            }
            // Progress runs from 0 to 1 over the duration: 60 ms in gives 0.5 and a scale of 0.75.
            float progress = (now - startTime) / (float) POP_DURATION_MS;
            return progress >= 1f ? 1f : 0.5f + 0.5f * Math.max(0f, progress);
        }

        /**
         * Once the duration has passed the list is emptied, so later draws get scale 1 from
         * scaleOf.
         */
        boolean isRunning(long now) {
            if (now - startTime >= POP_DURATION_MS) {
                popping.clear();
            }
            return !popping.isEmpty();
        }

        void cancelAnimations() {
            popping.clear();
        }
    }
}
