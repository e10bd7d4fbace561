/*
 * Runs a touch test: the view fills itself with a grid of cells at least 200 px on a side, paints
 * about a third of them gray as targets, and turns a target yellow once a finger passes over it.
 * When the view gets a positive size it builds a fresh TouchGrid, which resets all progress.
 * onTouchEvent feeds each DOWN and MOVE position into the grid's cellAt, which claims targets and
 * returns the cell's prior state. onDraw paints each cell with the paint whose index equals its
 * state. On release the listener hears onTouchReleased, then onTouchPassed if the last tracked
 * position lay on a white, non-target cell.
 */
package cn.soldalix.vscreen.ui.device_test.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Random;

public class TouchView extends View {

    /**
     * Sent on ACTION_UP; onTouchReleased comes first and onTouchPassed follows only when pressed
     * is set.
     */
    public interface TouchStateListener {
        // 触摸释放
        void onTouchReleased();

        // 触摸通过
        void onTouchPassed();
    }

    /**
     * Indexed by cell state: 0 white for plain cells, 1 yellow for claimed targets, 2 gray for
     * unclaimed targets.
     */
    private Paint[] paints = new Paint[3];
    private TouchGrid grid;
    private TouchStateListener listener;
    private RectF cellRect;
    /**
     * True when the latest DOWN or MOVE position fell on a state-0 cell; read on ACTION_UP.
     */
    private boolean pressed = false;

    public TouchView(Context context) {
        super(context);

        initPaints();
    }

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    /**
     * Defaults to 320 px: under AT_MOST a 1080 px limit gives 320 and a 200 px limit gives 200;
     * with no constraint it is 320.
     */
    private int measureWidth(int measureSpec) {
        int result = 320; // default value

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // The child can be as large as it wants up to the specified size.
            result = Math.min(320, specSize);
        } else {
            // The parent has not imposed any constraint on the child.
            result = 320;
        }

        return result;
    }

    /**
     * Same rule as measureWidth, with a 240 px default.
     */
    private int measureHeight(int measureSpec) {
        int result = 240;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // The child can be as large as it wants up to the specified size.
            result = Math.min(240, specSize);
        } else {
            // The parent has not imposed any constraint on the child.
            result = 240;
        }

        return result;
    }

    protected void initPaints() {
        Paint paint;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
        paints[0] = paint;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFF00);
        paints[1] = paint;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFF888888);
        paints[2] = paint;

        cellRect = new RectF(0, 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The opaque light gray shows through the one-pixel gaps that getCellBounds leaves at each
        // cell's right and bottom edge, forming the grid lines.
        canvas.drawARGB(255, 211, 211, 211);

        // No grid exists until onSizeChanged sees a positive size, so only the background is drawn
        // before then.
        if (grid != null) {
            for (int i = 0; i < grid.getRowCount(); ++i) {
                for (int j = 0; j < grid.getColumnCount(); ++j) {
                    // The loops use row i and column j, but the grid methods take the column
                    // first.
                    grid.getCellBounds(j, i, cellRect);
                    int state = grid.getCellState(j, i);
                    canvas.drawRect(cellRect, paints[state]);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero-size layout keeps the previous grid.
        if (w <= 0 || h <= 0)
            return;

        // Each resize discards claimed cells and picks new random targets.
        grid = new TouchGrid(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here declines the gesture, so its later events are not delivered to this
        // view.
        if (grid == null)
            return false;

        boolean redraw = false;
        int pointerCount = event.getPointerCount();

        // getAction is not masked, so a second finger's pointer-down and pointer-up events reach
        // the default branch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                // Replays the samples batched into this move for every pointer, so a fast swipe
                // still claims every target it crosses.
                final int historySize = event.getHistorySize();
                for (int h = 0; h < historySize; h++) {
                    for (int p = 0; p < pointerCount; p++) {
                        int cell = grid.cellAt(event.getHistoricalX(p, h), event.getHistoricalY(p, h), 1);
                        // Any sample not already yellow triggers a repaint: a white cell, a fresh
                        // target, or -1 outside the grid. The pressed value set here is replaced
                        // below from the current position.
                        if (cell != 1) {
                            pressed = false;
                            redraw = true;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onTouchReleased();
                }
                // pressed still holds its value from the last DOWN or MOVE, because ACTION_UP does
                // not update it.
                if (pressed && listener != null) {
                    listener.onTouchPassed();
                }
                return true;

            // ACTION_CANCEL leaves pressed unchanged and notifies nobody.
            case MotionEvent.ACTION_CANCEL:
            default:
                return false;
        }

        // Only the primary pointer's current position is claimed here, for both DOWN and MOVE.
        int cell = grid.cellAt(event.getX(), event.getY(), 1);
        if (cell != 1) {
            redraw = true;
        }
        // A target just claimed (2), a yellow cell (1) or -1 outside the grid all clear pressed;
        // only a white cell sets it.
        pressed = cell == 0;

        if (redraw)
            invalidate();

        return true;
    }

    /**
     * TouchView设置监听器
     * @param stateListener
     */
    public void setCheckTouchStateListener(TouchStateListener stateListener) {
        this.listener = stateListener;
    }

    /**
     *  触摸测试的单元格网格
     */
    class TouchGrid {
        /**
         * Minimum cell size in pixels; leftover pixels widen cells.
         */
        private final int COL_PCELL_WIDTH = 200;
        private final int ROW_PCELL_HEIGHT = 200;
        // Bounds for different sections of the grid

        private int[] rowBounds; // top edges of the rows, last entry is the height
        private int[] columnBounds; // left edges of the columns, last entry is the width
        private final int rows;
        private final int columns;
        /**
         * States stored row by row at index column + row * columns: 0 plain, 1 claimed target, 2
         * unclaimed target.
         */
        private int[] cellStates;

        /**
         * Below 200 px in width or height, columns or rows is zero and the grid has no cells.
         */
        TouchGrid(int width, int height) {
            // Width 1080 gives 5 columns and 80 leftover px. The extra is max(80 / 5, 1) = 16, so
            // the inner bounds are 216, 432, 648 and 864, and the last column runs from 864 to
            // 1080.
            columns = width / COL_PCELL_WIDTH;
            rows = height / ROW_PCELL_HEIGHT;
            int columnRemainder = width - columns * COL_PCELL_WIDTH;

            columnBounds = new int[columns + 1];
            // max(..., 1) hands out a remainder smaller than the column count one pixel at a time.
            int columnExtra = columns > 0 ? Math.max(columnRemainder / columns, 1) : 1;
            for (int col = 1; col < columns; col++) {
                columnBounds[col] = columnBounds[col - 1] + COL_PCELL_WIDTH;
                if (columnRemainder > 0) {
                    columnBounds[col] += columnExtra;
                    columnRemainder -= columnExtra;
                }
            }
            // Pinning the last bound to the width gives the last column whatever remainder the
            // loop did not hand out.
            columnBounds[columns] = width;

            int rowRemainder = height - rows * ROW_PCELL_HEIGHT;
            rowBounds = new int[rows + 1];
            int rowExtra = rows > 0 ? Math.max(rowRemainder / rows, 1) : 1;
            for (int row = 1; row < rows; row++) {
                rowBounds[row] = rowBounds[row - 1] + ROW_PCELL_HEIGHT;
                if (rowRemainder > 0) {
                    rowBounds[row] += rowExtra;
                    rowRemainder -= rowExtra;
                }
            }
            rowBounds[rows] = height;

            cellStates = new int[rows * columns];

            // Init random cells
            int randomCellCount = cellStates.length / 3;
            int entriesToAdd = randomCellCount;
            HashSet<Integer> cellSet = new HashSet<Integer>();
            // A third of the cells, rounded down, become targets: 5 x 9 = 45 cells give 15, and
            // fewer than 3 cells give none.
            pickRandomCells(1, cellStates.length, randomCellCount, entriesToAdd, cellSet);
            for (Integer cell : cellSet) {
                // Only draws from 1 upward mark a cell, at index cell - 1.
                if (1 <= cell && cell <= cellStates.length) {
                    cellStates[cell - 1] = 2;
                }
            }
        }

        /**
         * 获取一个随机索引
         * 1. 随机获取一个索引
         * 2. 检查集合中索引的数量 < 第四个参数，递归获取
         * 3. 直到添加的元素时第四个参数，则添加完成
         * @param min 最小值
         * @param max 最大值
         * @param numberOfDesiredNumbers 所需要得到的数字数量
         * @param actualAdditions 集合需要达到的元素数量
         * @param randomNumbers 存放随机数的集合
         */
        private void pickRandomCells(int min,
                                     int max,
                                     int numberOfDesiredNumbers,
                                     int actualAdditions,
                                     HashSet<Integer> randomNumbers) {

            // Draws are not offset by min, so values run from 0 to rangeSize - 1.
            int rangeSize = max - min + 1;
            Random value = new Random();
            for (int i = 0; i < numberOfDesiredNumbers; i++) {
                int randomNumber = value.nextInt(rangeSize);
                randomNumbers.add(randomNumber);
            }

            // Duplicates collapse in the set, so draw again until enough are collected
            int randomsAdded = randomNumbers.size();
            // Each recursion asks only for the shortfall: 15 wanted with 13 distinct values drawn
            // asks for 2 more.
            if (randomsAdded < actualAdditions) {
                pickRandomCells(min, max, actualAdditions - randomsAdded,
                        actualAdditions, randomNumbers);
            }
        }

        public int getColumnCount() {
            return columns;
        }

        public int getRowCount() {
            return rows;
        }

        /**
         * Linear scans find the half-open band holding each coordinate. A point before 0, or at or
         * past the width or height, gives -1 and claims nothing.
         */
        int cellAt(float x, float y, int state) {
            int column = -1;
            for (int col = 0; col < getColumnCount(); col++) {
                if (x >= columnBounds[col] && x < columnBounds[col + 1]) {
                    column = col;
                    break;
                }
            }
            int row = -1;
            for (int index = 0; index < rows; index++) {
                if (y >= rowBounds[index] && y < rowBounds[index + 1]) {
                    row = index;
                    break;
                }
            }
            int cell = -1;
            if (column >= 0 && row >= 0) {
                // Returns the state before claiming, so the first touch on a target reports 2.
                cell = claimCell(column, row, state);
            }
            return cell;
        }

        int getCellState(int column, int row) {
            return cellStates[column + row * columns];
        }

        int claimCell(int column, int row, int state) {
            if (column >= columns)
                column = columns - 1;
            if (row >= rows)
                row = rows - 1;

            int res = cellStates[column + row * columns];
            // Only unclaimed targets change, so touching a plain or already claimed cell again has
            // no effect.
            if (res == 2)
                cellStates[column + row * columns] = state;
            return res;
        }

        void getCellBounds(int column, int row, RectF bounds) {
            // Right and bottom stop one pixel before the next bound: column 0 of a 1080-wide grid
            // spans 0 to 215.
            bounds.set(columnBounds[column], rowBounds[row], columnBounds[column + 1] - 1, rowBounds[row + 1] - 1);
        }
    }
}
