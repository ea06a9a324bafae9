/*
 * Draws value series as colored bars, called dots, placed in columns along x and at heights mapped
 * from y, with grid bars, edge labels and optional note-name labels, and reports a long-pressed
 * dot to a listener. Callers hand series to SeriesData through addSeries, setSeries or setValues,
 * which flatten per-type lists into ySeries and xSeries plus per-series attribute arrays.
 * setZoomCt or setZoomDbPS pick the vertical range and call recomputeTicks, which builds the grid
 * bars and then calls layoutDots to compute every dot's bounds, colors and paths. onSizeChanged
 * feeds the view size into the same chain, and onDraw only paints what layoutDots prepared. The
 * touch listener stores the press position that the long-click listener then uses for the
 * nearest-dot search.
 */
package de.prinelio.harmonictuner;

import app.util.MathUtil;
import android.support.v4.content.ContextCompat;
import app.tuner.chart.ChartStyle;

import app.tuner.ui.AppSettings;
import app.tuner.ui.PlotState;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.prinelio.harmonictuner.free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class ProtocolChartView extends View {

    public Paint textPaint, linePaint, labelPaint;
    public ArrayList<Path> paths;
    /**
     * textColor is a half-and-half blend of the foreground and inactive colors and paints the edge
     * labels and in-tune bars; gridColor, the inactive color, paints ordinary grid bars.
     */
    public int foregroundColor, textColor, gridColor, highlightColor;
    /**
     * dotDrawables and dotInfos run in parallel with one entry per value in flattened order,
     * series by series and value by value; layoutDots, onDraw and getNearestDot all index them
     * this way.
     */
    public ArrayList<ShapeDrawable> dotDrawables, gridDrawables;
    public ArrayList<DotInfo> dotInfos;
    /**
     * Vertical center of the glyph G relative to its baseline, taken from its text bounds, so it
     * is normally negative; onDraw offsets labels by multiples of it.
     */
    public int labelCenterY;

    /**
     * When true, layoutDots builds one polyline Path per series and narrows the dots, and onDraw
     * strokes those paths.
     */
    public boolean connected = false;
    public int viewWidth;
    public int viewHeight;

    /**
     * Values and pixel rows of the first and last tick, which onDraw prints at both edges;
     * labelHeight is the measured height of that label text.
     */
    public int maxLabelValue, minLabelValue, maxLabelY, minLabelY, labelHeight;
    public int dotCount, columnCount;
    /**
     * slotWidth is the dot width in pixels, originX the x of the first column and columnSpacing
     * the distance between columns.
     */
    public double slotWidth, textSizeRef, columnSpacing, originX;

    /**
     * 0 maps values linearly from rangeMax at the top to rangeMin at the bottom; 1 maps through
     * MathUtil.valueToOffset with zeroOffset, scaleFactor and centerShift. Each setZoom method
     * sets it.
     */
    public int zoomMode = 0;
    public int zeroOffset;
    public double rangeMin, rangeMax, tickStep, scaleFactor, centerShift;
    public double touchX = 0, touchY = 0;
    /**
     * Pixels per unit of a series' spread; a dot is spread times scale pixels tall.
     */
    public double scale;
    public SeriesData data = new SeriesData();
    public double[] ticks;
    /**
     * Position within a series whose dot gets highlightColor, applied only to series with type
     * index 1; addSeries with type 1 sets it to -1, so no dot matches.
     */
    public int highlightIndex;
    public double[] dotX;
    /**
     * When columns follow distinct x values, these are cumulative fractions from 0 at the first
     * column to 1 at the last, each giving a column's share of groupWidth.
     */
    public double[] columnWeights;
    public DotSelectedListener dotSelectedListener;

    public ProtocolChartView(Context context, AttributeSet attrs) {

        super(context, attrs);

        int bg_color, bg_color2, fg_color, fg_color3, hl_color1, hl_color2, hl_color3, ia_color;

        // The theme palette chosen by the dark-mode flag only supplies fallbacks; attributes read
        // by position from the StyleReader styleable override them.
        if (AppSettings.darkMode) {
            ia_color = ContextCompat.getColor(context, R.color.iaB1);
            fg_color = ContextCompat.getColor(context, R.color.fgB1);
            bg_color = ContextCompat.getColor(context, R.color.bgB1);
            bg_color2 = ContextCompat.getColor(context, R.color.bgB2);
            hl_color1 = ContextCompat.getColor(context, R.color.hlB1);
            hl_color2 = ContextCompat.getColor(context, R.color.hlB2);
            hl_color3 = ContextCompat.getColor(context, R.color.hlB3);
        } else {
            ia_color = ContextCompat.getColor(context, R.color.iaA1);
            fg_color = ContextCompat.getColor(context, R.color.fgA1);
            fg_color3 = ContextCompat.getColor(context, R.color.fgA3);
            bg_color = ContextCompat.getColor(context, R.color.bgA1);
            bg_color2 = ContextCompat.getColor(context, R.color.bgA2);
            hl_color1 = ContextCompat.getColor(context, R.color.hlA1);
            hl_color2 = ContextCompat.getColor(context, R.color.hlA2);
            hl_color3 = ContextCompat.getColor(context, R.color.hlA3);
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyleReader);

        int foreground = a.getColor(0, fg_color);
        int inactive = a.getColor(3, ia_color);
        int foregroundInv = a.getColor(7, fg_color);
        int inactiveInv = a.getColor(8, ia_color);
        int background = a.getColor(1, bg_color);
        int highlight1 = a.getColor(2, hl_color1);
        int highlight2 = a.getColor(2, hl_color2);

        boolean gradient = a.getBoolean(6, true);
        boolean border = a.getBoolean(5, false);
        int rounded = a.getInteger(4, 1);

        a.recycle();

        foregroundColor = foreground;
        gridColor = inactive;
        highlightColor = highlight1;
        textColor = MathUtil.blendColors(foreground, inactive, 0.5);

        textPaint = new Paint();
        textPaint.setColor(foregroundColor);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        paths = new ArrayList<>();
        linePaint = new Paint();
        linePaint.setPathEffect(null);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1);

        labelPaint = new Paint(textPaint);

        dotDrawables = new ArrayList<>(0);
        dotInfos = new ArrayList<>(0);
        gridDrawables = new ArrayList<>(0);
        ticks = new double[0];

        new ChartStyle();
        new ChartStyle();

        // Only records where the press went down; returning false leaves the event to the view's
        // own handling, so long-press detection still runs and the listener below finds these
        // coordinates.
        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    touchX = event.getX();
                    touchY = event.getY();
                }

                return false;
            }
        });

        setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {

                DotInfo selectedDot = null;

                double cursorX = touchX;
                double cursorY = touchY;

                // Nearest dot to the recorded press point in view pixels; null when no dots exist.
                selectedDot = getNearestDot(cursorX, cursorY);

                if (selectedDot != null && dotSelectedListener != null) {
                    dotSelectedListener.onDotSelected(selectedDot.seriesIndex, selectedDot.kind, selectedDot.index);
                }

                return false;
            }
        });

        // The view has no size yet at construction, so this call only invalidates; real layout
        // happens once onSizeChanged runs.
        layoutDots();
    }

    /**
     * Recomputes column x positions, dot rectangles, colors and connecting paths from data, the
     * current size and the vertical mapping, then requests a redraw. The series setters do not
     * call it, so it must run after data changes; recomputeTicks and onSizeChanged call it.
     */
    public void layoutDots() {

        int dotIndex, maxSeriesSize;
        int padding = 0;
        double minColumnWeight = 0;

        if (viewHeight <= 0 || viewWidth <= 0) {
            invalidate();
            return;
        }

        maxSeriesSize = 0;
        dotCount = 0;

        {
            int i, seriesCount, seriesSize;

            // dotCount totals the values of all series; maxSeriesSize, the longest series, is the
            // column count when placing by position.
            for (i = 0, seriesCount = data.ySeries.size(); i < seriesCount; i++) {
                seriesSize = data.ySeries.get(i).length;
                dotCount += seriesSize;
                if (data.ySeries.get(i).length > maxSeriesSize)
                    maxSeriesSize = data.ySeries.get(i).length;
            }
        }

        int[] distinctGroups;

        {
            // Collects every x value rounded to int, sorts them and drops duplicates; the
            // LinkedHashSet keeps insertion order, so distinctGroups stays ascending. Example:
            // series {5,2} and {2,1} give {1,2,5}.
            int i, j;
            int totalValues = 0;

            for (j = 0; j < data.xSeries.size(); j++) {
                totalValues += data.xSeries.get(j).length;
            }

            int[] allValues = new int[totalValues];

            for (j = 0, i = 0; j < data.xSeries.size(); j++) {

                for (int k = 0; k < data.xSeries.get(j).length; k++) {

                    allValues[i] = (int) Math.round(data.xSeries.get(j)[k]);
                    i++;
                }
            }

            Arrays.sort(allValues);

            Integer[] values = new Integer[totalValues];

            for (i = 0; i < totalValues; i++) {
                values[i] = allValues[i];
            }

            Set<Integer> distinctSet = new LinkedHashSet<>(Arrays.asList(values));
            values = distinctSet.toArray(new Integer[distinctSet.size()]);

            distinctGroups = new int[values.length];

            for (i = 0; i < values.length; i++) {
                distinctGroups[i] = values[i];
            }
        }

        // protocolOrder 0 gives one column per distinct x value, shared by all series; any other
        // value gives one column per position within a series.
        if (AppSettings.protocolOrder == 0) {
            columnCount = distinctGroups.length;
        } else {
            columnCount = maxSeriesSize;
        }

        // Label size is recomputed only when there are no dots or the dot count changes; it is
        // fitted to a row of viewHeight/25 pixels for the sample text -50, and labelHeight is
        // measured from its first two characters.
        if (dotCount == 0 || dotDrawables.size() != dotCount) {

            int textSize;
            int ySpacingPx = (int) Math.round(viewHeight / 25d);
            textSize = MathUtil.fitTextSize(viewWidth, ySpacingPx, textPaint, viewHeight, "-50", 0.9);
            labelPaint.setTextSize(textSize);
            labelPaint.setColor(textColor);

            final Rect bounds = new Rect();
            labelPaint.getTextBounds("-50", 0, 2, bounds);
            labelHeight = bounds.height();
        }

        // When the data shrinks, both lists are emptied so the loop below rebuilds them at the new
        // length; when it grows, entries are appended.
        if (dotDrawables.size() > dotCount) {
            dotDrawables.clear();
            dotInfos.clear();
        }

        padding = viewWidth / 70;

        int availableWidth = viewWidth - padding * 2;
        // Integer division, as both operands are ints. Example: viewWidth 700 gives padding 10 and
        // availableWidth 680, and with 3 columns 680/10 = 68 pixels per slot.
        double pixelsPerSlot = availableWidth / (columnCount + 7);

        slotWidth = pixelsPerSlot;
        textSizeRef = viewHeight / 12;

        // Spreads the columns over the width minus one slot, capped at a quarter of the width:
        // with the numbers above, (680-68)/2 = 306 exceeds 680/4 = 170, so spacing becomes 170. A
        // single column divides by zero in double arithmetic, giving infinity, which the cap
        // replaces.
        columnSpacing = (availableWidth - slotWidth * 1) / (double) (columnCount - 1);

        double maxSpacing = availableWidth / 4;

        if (columnSpacing > maxSpacing)
            columnSpacing = maxSpacing;

        double groupWidth = (columnCount - 1) * columnSpacing;

        // Centers the span of columns in the available width: 340 - 340/2 + 10 = 180, so three
        // columns land at 180, 350 and 520.
        originX = availableWidth / 2
                - ((columnCount - 1) * columnSpacing) / 2
                + padding;

        // Each dot gets a fresh ShapeDrawable on every layout; DotInfo objects are created only
        // while the list is short and are otherwise reused and overwritten below.
        for (dotIndex = 0; dotIndex < dotCount; dotIndex++) {

            ShapeDrawable dotDrawable = new ShapeDrawable(new RectShape());
            dotDrawable.getPaint().setColor(foregroundColor);
            dotDrawable.setBounds(0, 0, 0, 0);

            if (dotDrawables.size() < dotCount) {
                dotDrawables.add(dotDrawable);

                DotInfo dotInfo = new DotInfo();
                dotInfos.add(dotInfo);
            } else {
                dotDrawables.set(dotIndex, dotDrawable);
            }
        }

        dotX = new double[dotCount];
        columnWeights = new double[columnCount];

        if (AppSettings.protocolOrder == 0) {

            double totalWeight = 0;

            int seriesGap;
            double maxWidth;

            // Each gap between neighboring distinct values weighs 1 plus 0.3 per value skipped, so
            // wider gaps in x give wider but not proportional spacing. Example {1,2,5}: gaps 1 and
            // 3 give weights 1 and 1.6, total 2.6, minimum 1.
            for (int i = 1; i < distinctGroups.length; i++) {

                seriesGap = distinctGroups[i] - distinctGroups[i - 1];

                columnWeights[i] = ((double) seriesGap - 1d) * 0.3d + 1d;
                totalWeight += columnWeights[i];
                if (minColumnWeight == 0 || columnWeights[i] < minColumnWeight) {
                    minColumnWeight = columnWeights[i];
                }
            }

            // The first column sits at the origin; the next loops divide by the total and
            // accumulate. For {1,2,5} that yields 0, 0.385 and 1, with minColumnWeight 0.385.
            if (columnCount > 0)
                columnWeights[0] = 0;

            for (int i = 1; i < columnCount; i++) {
                columnWeights[i] = columnWeights[i] / totalWeight;
            }

            minColumnWeight = minColumnWeight / totalWeight;

            for (int i = 1; i < columnCount; i++) {
                columnWeights[i] = columnWeights[i] + columnWeights[i - 1];
            }

            // x position per distinct group value
            double[] groupXLookup = new double[128];

            // Values index the 128-entry table directly, so x values must lie between 0 and 127.
            // With groupWidth 340 and originX 180, {1,2,5} map to 180, 311 and 520.
            for (int i = 0; i < columnCount; i++) {
                groupXLookup[distinctGroups[i]] =
                        Math.round(originX + columnWeights[i] * groupWidth);
            }

            // Walks all series in the same flattened order as dotDrawables, taking each dot's x
            // from its own x value and copying the series attributes into its DotInfo.
            for (int i = 0, dotCounter = 0; i < data.ySeries.size(); i++) {

                for (int j = 0; j < data.ySeries.get(i).length; j++) {

                    dotX[dotCounter] = groupXLookup[(int) data.xSeries.get(i)[j]];

                    dotInfos.get(dotCounter).seriesIndex = data.selectable[i];
                    dotInfos.get(dotCounter).kind = data.kinds[i];
                    dotInfos.get(dotCounter).group = data.groups[i];
                    dotInfos.get(dotCounter).index = j;
                    dotInfos.get(dotCounter).x = dotX[dotCounter];

                    dotCounter++;
                }
            }

            // The candidate slot width follows the narrowest gap: groupWidth over the inverse of
            // the smallest weight plus 3. For {1,2,5} that is 340/5.6, about 60.7, but since the
            // first width 68 is not wider than the narrowest gap of 130.8 pixels, 68 is kept.
            double minWidth = groupWidth * minColumnWeight;
            pixelsPerSlot = groupWidth / (1d / minColumnWeight + 3d);

            // With fewer than two groups totalWeight is 0, so minColumnWeight becomes 0/0, which
            // is NaN; the equality test then fails while the negated comparison with NaN holds, so
            // slotWidth is kept.
            if (minColumnWeight == 0)
                pixelsPerSlot = availableWidth / (columnCount + 7);
            else if (!(slotWidth > minWidth))
                pixelsPerSlot = slotWidth;

            maxWidth = pixelsPerSlot;
            slotWidth = maxWidth;

        } else {

            // Placement by position: the j-th value of every series goes to column j, whatever its
            // x value.
            for (int i = 0, dotCounter = 0; i < data.ySeries.size(); i++) {

                for (int j = 0; j < data.ySeries.get(i).length; j++) {

                    dotX[dotCounter] =
                            Math.round(originX + j * columnSpacing);

                    dotInfos.get(dotCounter).seriesIndex = data.selectable[i];
                    dotInfos.get(dotCounter).kind = data.kinds[i];
                    dotInfos.get(dotCounter).group = data.groups[i];
                    dotInfos.get(dotCounter).index = j;
                    dotInfos.get(dotCounter).x = dotX[dotCounter];

                    dotCounter++;
                }
            }
        }

        // The note-label size is fitted to one slot width and viewHeight/12 using the glyph G.
        int textSize = MathUtil.fitTextSize(
                (int) Math.round(slotWidth),
                (int) Math.round(textSizeRef), textPaint, viewHeight, "G", 0.6);

        textPaint.setTextSize(textSize);

        final Rect bounds = new Rect();
        textPaint.getTextBounds("G", 0, 1, bounds);
        labelCenterY = (int) bounds.exactCenterY();

        paths.clear();
        Path path = new Path();

        double starty = 0;
        double startx = 0;
        double endy = 0;
        double endx = 0;
        boolean pathStarted;

        // Gives each dot a rectangle centered on its column x and mapped y, slotWidth wide and
        // spread times scale tall, and, when connected, adds its center to the series path.
        for (int i = 0, dotCounter = 0, valueY = 0; i < data.ySeries.size(); i++) {

            int offsetY;

            if (connected)
                path = new Path();

            pathStarted = false;
            starty = 0;
            startx = 0;
            endy = 0;
            endx = 0;

            for (int j = 0; j < data.ySeries.get(i).length; j++) {

                valueY = valueToPixelY(data.ySeries.get(i)[j]);
                // The allowed overshoot beyond the top and bottom edges is a fifth of the dot
                // height; spread 1 with scale 23 allows 5 pixels.
                offsetY = (int) Math.round(data.spreads[i] * 0.2d * scale);

                // keep dots close to the visible area
                if (valueY < -offsetY) {
                    valueY = -offsetY;
                } else if (valueY > viewHeight + offsetY) {
                    valueY = viewHeight + offsetY;
                }

                dotInfos.get(dotCounter).y = valueY;

                // dotWidth and dotHeight hold the left and top edges, endx and endy the right and
                // bottom edges.
                int dotWidth =
                        (int) Math.round(dotX[dotCounter] - slotWidth / 2d);

                int dotHeight =
                        (int) Math.round(valueY - data.spreads[i] / 2d * scale);
                endx =
                        (int) Math.round(dotX[dotCounter] + slotWidth / 2d);

                endy =
                        (int) Math.round(valueY + data.spreads[i] / 2d * scale);

                if (connected) {
                    // Connected dots span a quarter slot on each side of the center instead of
                    // half.
                    dotWidth =
                            (int) Math.round(dotX[dotCounter] - slotWidth / 2d / 2d);
                    endx =
                            (int) Math.round(dotX[dotCounter] + slotWidth / 2d / 2d);
                }

                dotDrawables.get(dotCounter).setBounds(dotWidth, dotHeight, (int) endx, (int) endy);

                int dotColor = data.colors[i];
                // Highlight applies to the dot at highlightIndex in series of type 1; onDraw
                // repeats the same rule for label colors.
                if (j == highlightIndex && data.selectable[i] == 1)
                    dotColor = highlightColor;

                dotDrawables.get(dotCounter).getPaint().setColor(dotColor);

                if (connected) {

                    // The first point starts the polyline, and the lineTo right after adds a
                    // zero-length segment there; startx and starty track the latest point.
                    if (pathStarted == false) {

                        path.moveTo((float) dotInfos.get(dotCounter).x, valueY);
                        pathStarted = true;
                    }

                    path.lineTo((float) dotInfos.get(dotCounter).x, valueY);

                    startx = dotInfos.get(dotCounter).x;
                    starty = valueY;
                }

                dotCounter++;
            }

            if (connected) {
                path.setLastPoint((float) startx, (float) starty);
                paths.add(path);
            }
        }
        invalidate();
    }

    public void addSeries(ArrayList<double[]> xValues, ArrayList<double[]> yValues, int type, PlotState seriesModel) {
        // Passing the list size as itemCount stores the caller's lists themselves; with type 1 the
        // highlight is cleared to -1.
        setSeries(xValues, yValues, type, seriesModel, -1, xValues.size());
    }

    /**
     * Replaces the type-1 slot with a single series and highlights dotIndex within it; it changes
     * data only, so layoutDots must run before the view shows it.
     */
    public void setValues(double[] xValues, double[] yValues, PlotState seriesModel, int dotIndex) {

        ArrayList<double[]> xList = new ArrayList<>();
        ArrayList<double[]> yList = new ArrayList<>();

        xList.add(xValues);
        yList.add(yValues);

        data.setSeries(xList, yList, seriesModel, 1, xList.size());

        highlightIndex = dotIndex;
    }

    /**
     * In mode 0 rangeMax maps to row 0 and rangeMin to viewHeight. Example after setZoomDbPS(0) on
     * a 600-pixel view: the range is -27.27 to 2.27, so 0 lands on 600*2.27/29.55, row 46. Mode 1
     * reads zeroOffset and centerShift, set by recomputeTicks.
     */
    public final int valueToPixelY(double value) {

        long result;

        if (zoomMode == 0) {

            result = Math.round(viewHeight * (rangeMax - value) / (rangeMax - rangeMin));
        } else {

            result = Math.round(this.centerShift - MathUtil.valueToOffset(value, zeroOffset, scaleFactor));
        }

        return (int) result;
    }

    /**
     * Picks one of five symmetric ranges, levels 0 to 4, switches to offset mapping and rebuilds
     * grid and dots. Level 0 gives -11 to 11, ticks every 2, scaleFactor 1.
     */
    public void setZoomCt(int mode) {

        CtZoomLevels currentZoom = new CtZoomLevels(mode);

        double limit = currentZoom.maxValue;
        double interval = currentZoom.tickInterval;
        double stepSize = currentZoom.step;

        rangeMin = -limit;
        rangeMax = limit;
        tickStep = interval;
        scaleFactor = stepSize;

        zoomMode = 1;
        recomputeTicks();
    }

    /**
     * Levels 0 to 2; the range runs from -limit minus step/2.2 up to step/2.2, so 0 and -limit lie
     * inside with a margin. Level 1: limit 50, step 10, range -54.55 to 4.55. The linear mapping
     * does not read scaleFactor.
     */
    public void setZoomDbPS(int mode) {

        DbZoomLevels currentZoom = new DbZoomLevels(mode);

        double limit = currentZoom.dbLimit;
        double stepSize = currentZoom.stepValue;

        rangeMin = -limit - stepSize / 2.2d;
        rangeMax = stepSize / 2.2d;
        tickStep = stepSize;
        scaleFactor = 0f;

        zoomMode = 0;
        recomputeTicks();
    }

    /**
     * An itemCount below the list size keeps only the first itemCount series; highlightIndex
     * changes only for type 1.
     */
    public void setSeries(ArrayList<double[]> xValues, ArrayList<double[]> yValues, int type, PlotState seriesModel, int dotIndex, int itemCount) {

        data.setSeries(xValues, yValues, seriesModel, type, itemCount);

        if (type == 1)
            highlightIndex = dotIndex;
    }

    /**
     * Parallel tables indexed by zoom level; a level outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public class DbZoomLevels {

        public final double[] stepSizes;
        public final double[] dbLimits;
        public double stepValue;
        public double dbLimit;

        public DbZoomLevels(int level) {

            stepSizes = new double[]{5d, 10d, 10d};
            dbLimits = new double[]{25d, 50d, 75d};

            dbLimit = dbLimits[level];
            stepValue = stepSizes[level];
        }
    }

    /**
     * Parallel tables indexed by zoom level; a level outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public class CtZoomLevels {

        public final double[] steps;
        public final double[] maxValues;
        public final double[] tickIntervals;
        public double step;
        public double maxValue;
        public double tickInterval;

        public CtZoomLevels(int level) {

            steps = new double[]{1d, 1d, 1d, 4d, 8d};
            maxValues = new double[]{11d, 26d, 51d, 51d, 51d};
            tickIntervals = new double[]{2d, 5d, 10d, 5d, 5d};

            step = steps[level];
            maxValue = maxValues[level];
            tickInterval = tickIntervals[level];
        }
    }

    /**
     * Keeps one list of series per type index and rebuilds the flattened xSeries, ySeries and
     * per-series attribute arrays whenever any type is set, keeping all of them aligned by series
     * index.
     */
    public class SeriesData {

        public ArrayList<double[]> ySeries;
        public ArrayList<double[]> xSeries;
        public ArrayList<ArrayList<double[]>> xSeriesLists;
        public ArrayList<ArrayList<double[]>> ySeriesLists;
        public ArrayList<PlotState> seriesModels;

        public int[] colors;
        public int[] selectable;
        public int[] groups;
        public int[] kinds;
        public double[] spreads;
        public int[] labelModes;

        public SeriesData() {

            ySeries = new ArrayList<>(0);
            xSeries = new ArrayList<>(0);
            xSeriesLists = new ArrayList<>();
            ySeriesLists = new ArrayList<>();
            seriesModels = new ArrayList<>();
        }

        public void setSeries(ArrayList<double[]> xValues, ArrayList<double[]> yValues, PlotState seriesModel, int type, int itemCount) {

            if (xValues == null || yValues == null)
                return;

            // appends the empty slots up to the series type
            while (xSeriesLists.size() <= type) {

                xSeriesLists.add(null);
                ySeriesLists.add(null);
                seriesModels.add(null);
            }
            seriesModels.set(type, seriesModel);

            // A full count keeps the caller's list objects, so later changes to them show at the
            // next flattening; a smaller count copies the first itemCount entries into new lists.
            if (itemCount == xValues.size()) {
                xSeriesLists.set(type, xValues);
                ySeriesLists.set(type, yValues);
            } else {
                xSeriesLists.set(type, new ArrayList<double[]>());
                ySeriesLists.set(type, new ArrayList<double[]>());

                int numItems;

                if (itemCount < xValues.size())
                    numItems = itemCount;
                else
                    numItems = xValues.size();

                for (int i = 0; i < numItems; i++) {

                    if (i >= xValues.size() || i >= yValues.size())
                        break;

                    xSeriesLists.get(type).add(xValues.get(i));
                    ySeriesLists.get(type).add(yValues.get(i));
                }
            }

            int valueIndex;
            xSeries.clear();
            ySeries.clear();
            int valueCount = 0;

            // Concatenates the lists in type order. Example: type 0 holding A, type 1 holding B
            // and C, type 2 holding D and E flatten to A, B, C, E, D.
            for (int i = 0; i < xSeriesLists.size(); i++) {

                if (xSeriesLists.get(i) == null)
                    continue;

                for (int j = 0; j < xSeriesLists.get(i).size(); j++) {

                    valueIndex = j;

                    // lists after the second are added in reverse order
                    if (i > 1)
                        valueIndex = xSeriesLists.get(i).size() - j - 1;

                    xSeries.add(xSeriesLists.get(i).get(valueIndex));
                    ySeries.add(ySeriesLists.get(i).get(valueIndex));
                }
                valueCount += xSeriesLists.get(i).size();
            }

            colors = new int[valueCount];
            selectable = new int[valueCount];
            groups = new int[valueCount];
            kinds = new int[valueCount];
            spreads = new double[valueCount];
            labelModes = new int[valueCount];

            // Attribute arrays follow the same order: selectable holds the type index, kinds the
            // position within the type's list after reversal, groups the list size. For the
            // example, selectable is 0,1,1,2,2 and kinds is 0,0,1,1,0.
            for (int i = 0, listIndex = 0; i < xSeriesLists.size(); i++) {

                if (seriesModels.get(i) == null)
                    continue;

                ChartStyle params = seriesModels.get(i).params;
                int totalValues = xSeriesLists.get(i).size();

                // params.count is raised to at least params.minCount before colors are read from
                // params.
                if (totalValues < params.minCount)
                    totalValues = params.minCount;

                params.count = totalValues;

                for (int j = 0; j < xSeriesLists.get(i).size(); j++) {

                    valueIndex = j;

                    if (i > 1)
                        valueIndex = xSeriesLists.get(i).size() - j - 1;

                    colors[listIndex + j] = seriesModels.get(i).params.colorAt(valueIndex);

                    spreads[listIndex + j] = seriesModels.get(i).gain;
                    labelModes[listIndex + j] = seriesModels.get(i).mode;

                    selectable[listIndex + j] = i;
                    kinds[listIndex + j] = valueIndex;
                    groups[listIndex + j] = xSeriesLists.get(i).size();
                }

                listIndex += xSeriesLists.get(i).size();
            }
        }
    }

    /**
     * Rebuilds ticks, offset-mapping constants, grid bars and edge labels for the current range
     * and height, then lays out the dots. zeroOffset and centerShift are set before any
     * valueToPixelY call here because mode 1 reads them.
     */
    public void recomputeTicks() {

        ticks = MathUtil.gridSteps(rangeMin, rangeMax, tickStep);

        double basis;
        // basis is the larger range end by magnitude, and zeroOffset scales 50 units to it over
        // half the height: range ±11 on a 600-pixel view gives 50/11 * 300 = 1363.6, rounded to
        // 1364.
        if (rangeMax > -rangeMin) {
            basis = rangeMax;
        } else {
            basis = -rangeMin;
        }
        double scaleNorm = 50d / basis;
        zeroOffset = (int) Math.round(scaleNorm * viewHeight / 2d);

        int zeroY = viewHeight / 2;

        int topY = MathUtil.valueToOffset(rangeMax, zeroOffset, scaleFactor);
        int bottomY = MathUtil.valueToOffset(rangeMin, zeroOffset, scaleFactor);

        // centerShift centers the midpoint of the two range ends' offsets on the view; the sum is
        // halved by integer division.
        centerShift = (topY + bottomY) / 2 + zeroY;
        gridDrawables.clear();

        // Grid bars are 2*dimension pixels tall, with dimension viewHeight/350 but at least 1.
        int dimension = viewHeight / 350;

        if (dimension <= 0)
            dimension = 1;

        // The first and last tick become the edge labels; an empty ticks array would throw here.
        maxLabelValue = (int) Math.round(ticks[ticks.length - 1]);
        minLabelValue = (int) Math.round(ticks[0]);
        maxLabelY = valueToPixelY(maxLabelValue);
        minLabelY = valueToPixelY(minLabelValue);

        for (int i = 0; i < ticks.length; i++) {

            double tick = ticks[i];
            ShapeDrawable dotDrawable = new ShapeDrawable(new RectShape());
            int dotWidth, dotY = valueToPixelY(tick);

            dotWidth = viewWidth;
            dotDrawable.getPaint().setColor(gridColor);
            dotDrawable.setBounds(0, dotY - dimension, dotWidth, dotY + dimension);
            gridDrawables.add(dotDrawable);
        }

        // In offset mode, for a positive threshold, three extra bars in textColor mark -threshold,
        // 0 and +threshold.
        if (zoomMode == 1) {

            for (double tick = -AppSettings.inTuneThreshold; tick <= AppSettings.inTuneThreshold; tick += AppSettings.inTuneThreshold * 1d) {

                ShapeDrawable dotDrawable = new ShapeDrawable(new RectShape());
                int dotWidth, dotY = valueToPixelY(tick);

                dotWidth = viewWidth;
                dotDrawable.getPaint().setColor(textColor);
                dotDrawable.setBounds(0, dotY - dimension, dotWidth, dotY + dimension);
                gridDrawables.add(dotDrawable);
            }
        }

        layoutDots();
    }

    /**
     * Paints grid bars first so the rest lies on top, then edge labels, then series from last to
     * first, so earlier series end up on top.
     */
    @Override
    public void onDraw(Canvas canvas) {

        for (int i = 0; i < gridDrawables.size(); i++) {
            gridDrawables.get(i).draw(canvas);
        }

        labelPaint.setColor(textColor);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        // The top label's baseline sits one and a quarter label heights below its bar, the bottom
        // label a quarter label height above its bar; each pair appears at the left and right
        // edges.
        canvas.drawText(maxLabelValue + "", 0, maxLabelY + labelHeight + labelHeight / 4 * 1, labelPaint);
        canvas.drawText(minLabelValue + "", 0, minLabelY - labelHeight / 4 * 1, labelPaint);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(maxLabelValue + "", viewWidth, maxLabelY + labelHeight + labelHeight / 4 * 1, labelPaint);
        canvas.drawText(minLabelValue + "", viewWidth, minLabelY - labelHeight / 4 * 1, labelPaint);

        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // dotCounter runs down from dotCount-1 in step with i and j, so it matches the flattened
        // index layoutDots used.
        for (int i = data.ySeries.size() - 1, ySpacing = -1, dotCounter = dotCount - 1, yOffset = 0; i >= 0; i--) {

            if (connected) {
                linePaint.setColor(data.colors[i]);

                if (paths.get(i) != null) {
                    canvas.drawPath(paths.get(i), linePaint);
                }
            }

            textPaint.setColor(data.colors[i]);

            // Label offset of 0.8 times the dot height; spread 1 with scale 23 gives 18 pixels.
            yOffset = (int) Math.round(data.spreads[i] * 0.8 * scale);

            for (int j = data.ySeries.get(i).length - 1; j >= 0; j--) {

                // Mode 4 draws labels without the dot, any mode above 0 draws text, and modes 1, 2
                // and 4 put the note name yOffset above the dot center.
                if (data.labelModes[i] != 4)
                    dotDrawables.get(dotCounter).draw(canvas);

                int dotColor = data.colors[i];
                if (j == highlightIndex && data.selectable[i] == 1)
                    dotColor = highlightColor;

                textPaint.setColor(dotColor);

                if (data.labelModes[i] > 0) {

                    Rect bounds = dotDrawables.get(dotCounter).getBounds();
                    int textCenterX = (bounds.left + bounds.right) / 2;
                    int textCenterY = (bounds.top + bounds.bottom) / 2;
                    ySpacing = labelCenterY * 0 + yOffset;

                    if (data.labelModes[i] == 1 || data.labelModes[i] == 2 || data.labelModes[i] == 4) {
                        canvas.drawText(MathUtil.noteName(data.xSeries.get(i)[j]),
                                textCenterX,
                                textCenterY - ySpacing, textPaint);
                    }

                    // Since labelCenterY is negative, -2*labelCenterY is about one glyph height;
                    // modes 2 and 4 put the octave label that far plus yOffset below the center.
                    ySpacing = -labelCenterY * 2 + yOffset;
                    if (data.labelModes[i] == 2 || data.labelModes[i] == 4) {
                        canvas.drawText(MathUtil.octaveLabel(data.xSeries.get(i)[j]),
                                textCenterX,
                                textCenterY + ySpacing, textPaint);
                    }

                    // In modes 3 and 4, a series at position 0 of a type other than 1 also gets
                    // the note name one glyph height plus 2*yOffset above center and the octave
                    // label yOffset above it.
                    boolean isGroupLabel = data.selectable[i] != 1 && data.kinds[i] == 0;

                    if ((data.labelModes[i] == 3 || data.labelModes[i] == 4) && isGroupLabel) {

                        ySpacing = labelCenterY * 2 - yOffset * 2;
                        canvas.drawText(MathUtil.noteName(data.xSeries.get(i)[j]), textCenterX, textCenterY + ySpacing, textPaint);

                        ySpacing = labelCenterY * 0 - yOffset;
                        canvas.drawText(MathUtil.octaveLabel(data.xSeries.get(i)[j]), textCenterX, textCenterY + ySpacing, textPaint);
                    }
                }

                dotCounter = dotCounter - 1;
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        // scale uses integer division, so a 600-pixel height gives 23; recomputeTicks already ends
        // in layoutDots, so dots are laid out twice here.
        viewWidth = w;
        viewHeight = h;

        // integer division
        scale = h / 26;

        recomputeTicks();
        layoutDots();
    }

    /**
     * Hit-test record per dot: seriesIndex holds the type index, kind the series' position within
     * that type, group the number of series of that type, index the value's position in its
     * series, and x and y the dot center in pixels after clamping.
     */
    public class DotInfo {

        public int seriesIndex;
        public int kind;
        public int group;
        public int index;

        public double x;
        public double y;
    }

    /**
     * Receives the type index, series position within the type and value index of a long-pressed
     * dot.
     */
    public interface DotSelectedListener {
        void onDotSelected(int seriesIndex, int kind, int index);
    }

    public void setOnProtocolDotSelectedListener(DotSelectedListener listener) {
        this.dotSelectedListener = listener;
    }

    /**
     * Returns the DotInfo at the index MathUtil.indexOfMin picks from squared distances to the
     * press point; squaring keeps the order of real distances without roots.
     */
    private DotInfo getNearestDot(double rawX, double rawY) {

        double[] distances;

        if (dotInfos.size() == 0)
            return null;

        DotInfo result = null;

        distances = new double[dotInfos.size()];

        for (int i = 0; i < dotInfos.size(); i++) {

            // dots of the first series cannot be selected
            if (dotInfos.get(i).seriesIndex < 1) {
                // 999999999 is roughly 31623 pixels squared, beyond any on-screen distance.
                distances[i] = (double) 999999999;
                continue;
            }

            distances[i] =
                    (dotInfos.get(i).x - rawX)
                            * (dotInfos.get(i).x - rawX)
                            + (dotInfos.get(i).y - rawY)
                            * (dotInfos.get(i).y - rawY);
        }

        int nearestIndex =
                MathUtil.indexOfMin(distances);
        result = dotInfos.get(nearestIndex);

        return result;
    }
}
