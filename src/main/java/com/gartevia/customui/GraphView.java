/*
 * Draws a chart inside a frame rectangle that the view carves from its own area after reserving
 * room for padding, four axis titles and, optionally, tick labels outside the frame. The chart
 * mode follows the data setters: pushing time-stamped samples into a newest-first list gives a
 * real-time line chart, while the histogram and bar setters install arrays and raise the axis
 * lengths so the data fits. Label setters measure text with one shared Paint and recompute the
 * frame edges, and onDraw scales every value against those edges. On a bar chart, touches are
 * mapped back into data units and each bar hit is reported to a listener.
 */
package com.gartevia.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.ListIterator;

public class GraphView extends View
{
	/**
	 * Set by the data setters: REAL_TIME only when the sample list is first created, HISTOGRAM and
	 * BAR on every call of their setters.
	 */
	private GraphType type = GraphType.NONE;
	/**
	 * maxYAxisValue scales real-time samples vertically; xAxisLength and yAxisLength scale bars
	 * and histograms, and xAxisLength also gives the time span of the vertical grid;
	 * min/maxXAxisValue map time stamps across the frame; gridVLineTimeShift is the running time
	 * offset by which vertical grid lines slide.
	 */
	private float maxYAxisValue = 1f, lineStrokeWidth, xAxisLength, yAxisLength, minXAxisValue, maxXAxisValue, gridVLineTimeShift;
	/**
	 * Newest sample first: pushes insert at index 0, so getFirst is the most recent and getLast
	 * the oldest.
	 */
	private LinkedList<RealTimeValue> realTimeValues;
	private HistogramValue[] histogramValues;
	private BarValue[] barValues;
	private PointF[] points;
	/**
	 * One Paint serves every label, line and measurement, so each step sets the attributes it
	 * needs before drawing or measuring.
	 */
	private Paint paint = null;
	private int[] lineColors = null;
	/**
	 * frameL/T/R/B are inclusive pixel edges of the plot area; frameW and frameH are the spans
	 * between them plus one.
	 */
	private int lineColor = Color.WHITE, axisColor = Color.WHITE, gridColor = Color.DKGRAY, frameL, frameR, frameT, frameB, frameH, frameW;
	private int gridHLineCount, gridVLineCount;
	private int leftLabelTextSize, topLabelTextSize, rightLabelTextSize, bottomLabelTextSize, bottomCountLabelTextSize, topCountLabelTextSize, leftCountLabelTextSize, rightCountLabelTextSize;
	private int leftLabelColor, topLabelColor, rightLabelColor, bottomLabelColor, bottomCountLabelColor, topCountLabelColor, leftCountLabelColor, rightCountLabelColor;
	/**
	 * XTag and YTag are pixel offsets of side tick labels from the frame edge and from their
	 * anchor height; MaxWidth is the widest label, measured only when the labels sit outside the
	 * frame.
	 */
	private int leftCountLabelMaxWidth, rightCountLabelMaxWidth, leftCountLabelXTag, leftCountLabelYTag, rightCountLabelXTag, rightCountLabelYTag;
	private String[] leftCountLabels, rightCountLabels, topCountLabels, bottomCountLabels;
	/**
	 * Optional positions of each tick label in data units, scaled by the matching MaxVal; when
	 * null the labels are spread evenly. gridHLinePositions holds real-time grid heights in sample
	 * units.
	 */
	private float[] leftCountValues, rightCountValues, topCountValues, bottomCountValues, gridHLinePositions;
	private float leftCountMaxVal, rightCountMaxVal, topCountMaxVal, bottomCountMaxVal;
	private Drawable histogramDrawable, barDrawable;
	private String leftLabel = null, topLabel = null, rightLabel = null, bottomLabel = null;
	private Typeface leftLabelTypeface  = null, topLabelTypeface = null, rightLabelTypeface = null, bottomLabelTypeface = null, 
			rightCountLabelTypeface, bottomCountLabelTypeface, topCountLabelTypeface, leftCountLabelTypeface;
    /**
     * After a label setter, top is minus the text size and bottom the caller's tag, so height()
     * equals text size plus tag; that height is the band reserved beside the frame.
     */
    private Rect leftLabelBounds = new Rect(), rightLabelBounds = new Rect(), topLabelBounds = new Rect(), bottomLabelBounds = new Rect(), bottomCountLabelBounds = new Rect(), topCountLabelBounds = new Rect();
    private LRCountLabelVertAlign leftCountLabelAlign, rightCountLabelAlign;
    private boolean isLeftCountLabelsOutOfFrame, isRightCountLabelsOutOfFrame, isTopCountLabelsOutOfFrame, isBottomCountLabelsOutOfFrame, isShiftGrid = true;
    private float maxDynValCoef = 1f;
    /**
     * Index into each sample's value array of the series drawn with its own stroke width; -1 means
     * none.
     */
    private int markedLine = -1;
    private float markedLineStrokewidth, unmarkedLineStrokeWidth;
    private GraphViewListener listener;
    
    
    public static enum LRCountLabelVertAlign	{TOP, BOTTOM, CENTER};
    
    
    /**
     * One sample: a value per series sharing one time stamp, plus an optional label drawn under
     * the frame at the sample's x.
     */
    public static class RealTimeValue
    {
    	float[] value;
    	long timeStamp;
    	String label;
    	
    	public RealTimeValue(float[] value, long timeStamp, String label)
		{
			this.value = value;
			this.timeStamp = timeStamp;
			this.label = label;
		}
    }

    /**
     * Height of one column; a drawable given here overrides the view-wide histogram drawable.
     */
    public static class HistogramValue
    {
    	float value;
    	Drawable histogramDrawable;
    	
    	public HistogramValue(float val)
    	{
    		value = val;
    	}
    	
    	public HistogramValue(float val, Drawable drawable)
    	{
    		value = val;
    		histogramDrawable = drawable;
    	}
    }
    
    /**
     * Called from onTouchEvent once for each bar containing the touch-down point.
     */
    public static interface GraphViewListener
	{
		void barClicked(BarValue barValue);
	}
    
    /**
     * Bar rectangle in data units; its own drawable, when set, overrides the view-wide bar
     * drawable.
     */
    public static class BarValue extends RectF
    {
    	public Drawable barDrawable;
    	
		public BarValue(float left, float top, float right, float bottom)
		{
			super(left, top, right, bottom);
		}
		
		public BarValue(float left, float top, float right, float bottom, Drawable d)
		{
			super(left, top, right, bottom);
			barDrawable = d;
		}
		
		// bars grow upwards, so top holds the larger value
		@Override
		public boolean contains(float x, float y)
		{
			return x >= left && x <= right && y <= top && y >= bottom;
		}
		
    }
    
    public static enum GraphType {REAL_TIME, HISTOGRAM, LINE, BAR, NONE};
    
    public GraphView(Context context)
    {
    	super(context);
    
    	// The Paint must exist before any label setter measures text with it.
    	init();
    }
    
    public GraphView(Context c, AttributeSet attrs)
    {
        super(c, attrs);
        
        init();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	// Frame edges depend on the view size, so they are recomputed on every size change.
    	updateFrameDimensions(w, h);
    }
    
    /**
     * Each edge is the view edge moved inward by padding, that side's title band and, when tick
     * labels sit outside, their width or band height. Example: width 400, right padding 10, right
     * title band 20, no outside labels: frameR = 400 - 10 - 20 - 1 = 369, the last drawable
     * column.
     */
    private void updateFrameDimensions(int w, int h)
    {
    	frameL = getPaddingLeft() + leftLabelBounds.height() + (isLeftCountLabelsOutOfFrame ? leftCountLabelMaxWidth + leftCountLabelXTag : 0);
    	frameT = getPaddingTop() + topLabelBounds.height() + (isTopCountLabelsOutOfFrame ? topCountLabelBounds.height() : 0);
    	frameR = w - getPaddingRight() - rightLabelBounds.height() - (isRightCountLabelsOutOfFrame ? rightCountLabelMaxWidth : 0) - 1;
    	frameB = h - getPaddingBottom() - bottomLabelBounds.height() - (isBottomCountLabelsOutOfFrame ? bottomCountLabelBounds.height() : 0) - 1;
    	
    	// Plus one because both edges are inclusive: frameT 10 and frameB 109 give frameH 100.
    	frameH = frameB - frameT + 1;
    	frameW = frameR - frameL + 1;
    }

    /**
     * Used after label bands change so the frame follows them at the current size, then schedules
     * a redraw.
     */
    private void invalidateFrameDimensions()
    {
    	updateFrameDimensions(getWidth(), getHeight());
    	invalidate();
    }
    
    /**
     * Only bar charts react here: a touch-down inside the frame is converted to data units and
     * every bar containing it is reported. Other types, misses and other actions fall through to
     * View's handling; a bar chart without a listener and a disabled view both return false
     * without it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	boolean handled = false;
    	
    	if (isEnabled())
    	{
	    	if (type == GraphType.BAR)
	    	{
	    		if (listener == null)
		    		return handled;
		    	
	    		float x = event.getX(), y = event.getY();
		    	
		    	switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN :
					{
						if (x >= frameL && x <= frameR && y >= frameT && y <= frameB)
				    	{
				    		// Pixel to data: x scales by xAxisLength/frameW, and y is flipped
				    		// because pixel y grows downward. Example: frameT 0, frameH 100,
				    		// yAxisLength 50, touch y 20 gives 50 - 10 = 40.
				    		x = (x - frameL) * xAxisLength / frameW;
				    		y = yAxisLength -  (y - frameT) * yAxisLength / frameH;
				    		
				    		// Overlapping bars are each reported, not just the first hit.
				    		for (BarValue bar : barValues)
				    		{	    		
				    			if (bar.contains(x, y))
				    			{
				    				handled = true;
				    				listener.barClicked(bar);
				    			}
				    		}
				    		
				    		// The down event is consumed only on a hit, so misses reach View's
				    		// default handling.
				    		if (handled)
				    			return true;
				    	}
					}
					break;
				}
	    	}
	    	
	    	handled = super.onTouchEvent(event);
    	}
    	
    	return handled;
    }
    
    private void init() {
    	paint = new Paint();
    }

    private void clearBounds(Rect r)
    {
    	r.set(0, 0, 0, 0);
    }
    
    /**
     * Zeroes the measured width, so a later out-of-frame label set starts its widest-label search
     * from zero; the frame is not recomputed here.
     */
    public void clearLeftCountLabels()
    {
    	leftCountLabels = null;
    	leftCountValues = null;
    	leftCountLabelTypeface = null;
    	leftCountLabelYTag = 0;
    	leftCountLabelXTag = 0;
    	leftCountLabelMaxWidth = 0;
    }
    
    public void clearRightCountLabels()
    {
    	rightCountLabels = null;
    	rightCountValues = null;
    	rightCountLabelTypeface = null;
    	rightCountLabelYTag = 0;
    	rightCountLabelXTag = 0;
    	rightCountLabelMaxWidth = 0;
    }
    
    /**
     * Zeroed bounds remove this title's band from the next frame computation.
     */
    public void clearTopLabel()
	{
		topLabel = null;
		topLabelTypeface = null;
		clearBounds(topLabelBounds);
	}

	public void clearBottomLabel()
	{
		bottomLabel = null;
		bottomLabelTypeface = null;
		clearBounds(bottomLabelBounds);
	}

	public void clearLeftLabel()
	{
		leftLabel = null;
		leftLabelTypeface = null;
		clearBounds(leftLabelBounds);
	}

	public void clearRightLabel()
	{
		rightLabel = null;
		rightLabelTypeface = null;
		clearBounds(rightLabelBounds);
	}

	/**
	 * Empties the samples and resets the vertical scale to 1 and the grid offset, so the next push
	 * starts a fresh scale; the mode stays REAL_TIME and no redraw is requested.
	 */
	public synchronized void clear()
	{
		if (realTimeValues != null)
			realTimeValues.clear();
		
		maxYAxisValue = 1;
		gridVLineTimeShift = 0;
		
		resetLineMark(false);
	}
	
	public void setMaxDynValCoef(float maxDynValCoef)
	{
		if (!(maxDynValCoef < 1))// values below 1 are ignored
			this.maxDynValCoef = maxDynValCoef;
	}
	
	public float getMaxYAxisValue()
	{
		return maxYAxisValue;
	}
	
	public float getMaxXAxisValue()
	{
		return maxXAxisValue;
	}
	
	/**
	 * Together with the minimum, sets the time window mapped across the frame width; onDraw
	 * divides by max minus min, so the two are kept distinct.
	 */
	public float setMaxXAxisValue(float value)
	{
		return maxXAxisValue = value;
	}
	
	public float getMinXAxisValue()
	{
		return minXAxisValue;
	}
	
	public float setMinXAxisValue(float value)
	{
		return minXAxisValue = value;
	}
	
	public float getMaxDynValCoef()
	{
		return maxDynValCoef;
	}
	
	public String getRightLabel()
	{
		return rightLabel;
	}
	
	public String getLeftLabel()
	{
		return leftLabel;
	}
	
	public String getTopLabel()
	{
		return topLabel;
	}
	
	public String getBottomLabel()
	{
		return bottomLabel;
	}
    
	/**
	 * Samples are stored newest first, so the head holds the latest stamp; 0 when isEmpty reports
	 * true.
	 */
	public long getRecentValueTimeStamp()
    {
    	return isEmpty() ? 0L : realTimeValues.getFirst().timeStamp;
    }
    
    /**
     * The tail of the newest-first list holds the oldest stamp.
     */
    public long getOldestValueTimeStamp()
    {
    	return isEmpty() ? 0L : realTimeValues.getLast().timeStamp;
    }
    public void setListener(GraphViewListener listener)
    {
    	this.listener = listener;
    }
    
    public GraphViewListener getListener()
    {
    	return listener;
    }
    
    public void setLineStrokeWidth(float width)
    {
    	this.lineStrokeWidth = width;
    }
    
    public void setGridColor(int color)
    {
    	gridColor = color;
    }

    public void setAxisColor(int color)
    {
    	axisColor = color;
    }
    
    /**
     * Replaces the positions with a zeroed array; the real-time grid reads every entry, so callers
     * fill each index through addGridHLinePosition. Other chart types ignore positions and space
     * count lines evenly.
     */
    public void setGridHLineCount(int count)
    {
    	gridHLineCount = count;
    	gridHLinePositions = new float[count];
    	invalidate();
    }
    
    /**
     * index must be below the count last passed to setGridHLineCount; no redraw is requested.
     */
    public void addGridHLinePosition(int index, float position)
    {
    	gridHLinePositions[index] = position;
    }
    
    public void setGridVLineCount(int count)
    {
    	gridVLineCount = count;
    	invalidate();
    }
    
    public int getGridVLineCount()
    {
    	return gridVLineCount;
    }
    
    /**
     * When false, pushes leave the vertical grid offset where it is.
     */
    public void setShiftGrid(boolean shiftGrid)
    {
    	isShiftGrid = shiftGrid;
    }
    
    /**
     * The measured bounds keep the text width but top and bottom are overwritten, so the band is
     * textSize plus bottomTag, which updateFrameDimensions reserves left of the frame. A null
     * label clears the title and its band.
     */
    public void setLeftLabel(String leftLabel, Typeface typeface, int textSize, int color, int bottomTag)
    {
    	if (leftLabel == null)
    		clearLeftLabel();
    	else
    	{
    		this.leftLabel = leftLabel;
    		this.leftLabelTypeface = typeface;
    		this.leftLabelTextSize = textSize;
    		this.leftLabelColor = color;
    		
    		// The shared Paint must carry this label's typeface and size before measuring, as it
    		// holds whatever was set last.
    		paint.setTypeface(leftLabelTypeface);
        	paint.setTextSize(leftLabelTextSize);
        	
        	paint.getTextBounds(leftLabel, 0, leftLabel.length(), leftLabelBounds);
        	leftLabelBounds.top = -textSize;
        	leftLabelBounds.bottom = bottomTag;
    	}
    	
    	invalidateFrameDimensions();
    }
    
    /**
     * Same as setLeftLabel, with the band reserved at the right edge.
     */
    public void setRightLabel(String rightLabel, Typeface typeface, int textSize, int color, int bottomTag)
    {
    	if (rightLabel == null)
    		clearRightLabel();
    	else
    	{
    		this.rightLabel = rightLabel;
    		this.rightLabelTypeface = typeface;
    		this.rightLabelTextSize = textSize;
    		this.rightLabelColor = color;
    		
    		paint.setTypeface(rightLabelTypeface);
        	paint.setTextSize(rightLabelTextSize);
        	
        	paint.getTextBounds(rightLabel, 0, rightLabel.length(), rightLabelBounds);
        	rightLabelBounds.top = -textSize;
        	rightLabelBounds.bottom = bottomTag;
    	}
    	
    	invalidateFrameDimensions();
    }
    
    /**
     * Same as setLeftLabel, with the band reserved above the frame.
     */
    public void setTopLabel(String topLabel, Typeface typeface, int textSize, int color, int bottomTag)
    {
    	if (topLabel == null)
    		clearTopLabel();
    	else
    	{
    		this.topLabel = topLabel;
    		this.topLabelTypeface = typeface;
    		this.topLabelTextSize = textSize;
    		this.topLabelColor = color;
    		
    		paint.setTypeface(topLabelTypeface);
        	paint.setTextSize(topLabelTextSize);
        	
        	paint.getTextBounds(topLabel, 0, topLabel.length(), topLabelBounds);
        	topLabelBounds.top = -textSize;
        	topLabelBounds.bottom = bottomTag;
    	}
    	
    	invalidateFrameDimensions();
    }
    
    /**
     * Same as setLeftLabel, with the band reserved below the frame.
     */
    public void setBottomLabel(String bottomLabel, Typeface typeface, int textSize, int color, int bottomTag)
    {
    	if (bottomLabel == null)
    		clearBottomLabel();
    	else
    	{
    		this.bottomLabel = bottomLabel;
	    	this.bottomLabelTypeface = typeface;
	    	this.bottomLabelTextSize = textSize;
	    	this.bottomLabelColor = color;
	    	
	    	paint.setTypeface(bottomLabelTypeface);
	    	paint.setTextSize(bottomLabelTextSize);
	    
	    	paint.getTextBounds(bottomLabel, 0, bottomLabel.length(), bottomLabelBounds);
	    	bottomLabelBounds.top = -textSize;
	    	bottomLabelBounds.bottom = bottomTag;
    	}
    	
    	invalidateFrameDimensions();
    }
    
    /**
     * Stores the left tick labels; outside the frame, their widest text plus xTag is reserved left
     * of it. values, in units of maxVal, place each label; null values spread the labels evenly
     * from bottom to top.
     */
    public void setLeftCountLabels(String[] labels, Typeface typeface, int textSize, int color, int xTag, int yTag, LRCountLabelVertAlign align, boolean isOutOfFrame, float[] values, float maxVal)
    {
    	this.leftCountLabels = labels;
    	this.leftCountValues = values;
    	this.leftCountLabelTextSize = textSize;
    	this.leftCountLabelTypeface = typeface;
    	this.leftCountMaxVal = maxVal;
    	this.isLeftCountLabelsOutOfFrame = isOutOfFrame;
    	this.leftCountLabelColor = color;
    	
    	if (isOutOfFrame)
    	{
    		// calculate left labels width:
    		paint.setTypeface(typeface);
	    	paint.setTextSize(textSize);
    		
	    	Rect r = new Rect();
	    	// The width only grows from the value already stored, which clearLeftCountLabels
	    	// resets to zero.
	    	for (String label : labels)
	    	{
	    		paint.getTextBounds(label, 0, label.length(), r);
	    		leftCountLabelMaxWidth = Math.max(leftCountLabelMaxWidth, r.width()); 
	    	}
    	}
    	
    	leftCountLabelXTag = xTag;
    	leftCountLabelYTag = yTag;
    	leftCountLabelAlign = align;
    	
    	invalidateFrameDimensions();
    }
    
    /**
     * Mirror of setLeftCountLabels for the right side; here only the widest label, without xTag,
     * is reserved beyond the frame.
     */
    public void setRightCountLabels(String[] labels, Typeface typeface, int textSize, int color, int xTag, int yTag, LRCountLabelVertAlign align, boolean isOutOfFrame, float[] values, float maxVal)
    {
    	this.rightCountLabels = labels;
    	this.rightCountValues = values;
    	this.rightCountLabelTextSize = textSize;
    	this.rightCountLabelTypeface = typeface;
    	this.rightCountMaxVal = maxVal;
    	this.isRightCountLabelsOutOfFrame = isOutOfFrame;
    	this.rightCountLabelColor = color;
    	
    	if (isOutOfFrame)
    	{
	    	// calculate right labels width:
	    	paint.setTypeface(typeface);
	    	paint.setTextSize(textSize);
			
			Rect r = new Rect();
	    	for (String label : labels)
	    	{
	    		paint.getTextBounds(label, 0, label.length(), r);
	    		rightCountLabelMaxWidth = Math.max(rightCountLabelMaxWidth, r.width()); 
	    	}
    	}
    	
    	rightCountLabelXTag = xTag;
    	rightCountLabelYTag = yTag;
    	rightCountLabelAlign = align;
    	
    	invalidateFrameDimensions();
    }
    
    /**
     * Stores the labels and their optional x positions, then applies the style, which also
     * recomputes the frame.
     */
    public void setTopCountLabels(String[] labels, Typeface typeface, int textSize, int color, int yTag, boolean isOutOfFrame, float[] values, float maxVal)
    {
    	this.topCountLabels = labels;
    	this.topCountValues = values;
    	this.topCountMaxVal = maxVal;
    	
    	setTopCountLabelStyle(typeface, textSize, color, yTag, isOutOfFrame);
    }
    
    /**
     * The bounds height, textSize plus yTag, is the band reserved above the frame when the labels
     * sit outside; inside, it sets how far below the top edge they are drawn.
     */
    public void setTopCountLabelStyle(Typeface typeface, int textSize, int color, int yTag, boolean isOutOfFrame)
    {
    	this.topCountLabelTypeface = typeface;
    	this.topCountLabelTextSize = textSize;
    	this.topCountLabelColor = color;
    	
    	this.isTopCountLabelsOutOfFrame = isOutOfFrame;
    	
    	this.topCountLabelBounds.top = -textSize;
    	this.topCountLabelBounds.bottom = yTag;
    	
    	invalidateFrameDimensions();
    }
    
    public void setBottomCountLabels(String[] labels, Typeface typeface, int textSize, int color, int yTag, boolean isOutOfFrame, float[] values, float maxVal)
    {
    	bottomCountLabels = labels;
    	bottomCountValues = values;
    	bottomCountMaxVal = maxVal;
    	
    	setBottomCountLabelStyle(typeface, textSize, color, yTag, isOutOfFrame);
    }
    
    /**
     * Bottom counterpart of setTopCountLabelStyle: outside labels take a band of textSize plus
     * yTag below the frame, inside ones sit yTag above its bottom edge.
     */
    public void setBottomCountLabelStyle(Typeface typeface, int textSize, int color, int yTag, boolean isOutOfFrame)
    {
    	this.bottomCountLabelTypeface = typeface;
    	this.bottomCountLabelTextSize = textSize;
    	this.bottomCountLabelColor = color;
    	
    	this.isBottomCountLabelsOutOfFrame = isOutOfFrame;
    	
    	this.bottomCountLabelBounds.top = -textSize;
    	this.bottomCountLabelBounds.bottom = yTag;
    	
    	invalidateFrameDimensions();
    }

    public void setLineColor(int color)
    {
    	lineColor = color;
    }

    /**
     * Colors by series index; series past the end of the array fall back to lineColor.
     */
    public void setLineColors(int[] colors)
    {
    	lineColors = colors;
    }
    
    /**
     * Bars and the vertical grid scale by this length; setBarValues only raises it, so lowering it
     * needs this call.
     */
    public void setXAxisLength(float length)
    {
    	xAxisLength = length;
    	invalidate();
    }
    
    public float getxAxisLength() {
		return xAxisLength;
	}
    
	public void setYAxisLength(float length)
	{
		yAxisLength = length;
		invalidate();
	}
	
	public float getYAxisLength() {
		return yAxisLength;
	}
    
    
    /**
     * Checks the collection of the current mode, which must already be set; NONE reports true.
     */
    public synchronized boolean isEmpty()
    {
    	boolean empty = true;
    	
    	switch (type)
		{
			case REAL_TIME :
			{
				empty = realTimeValues.isEmpty();
			}
			break;
			
			case HISTOGRAM :
			{
				empty = (histogramValues.length <= 0);
			}
			break;
			
			case BAR :
			{
				empty = (barValues.length <= 0);
			}
			break;
			
			case LINE :
			{
				empty = (points.length <= 0);
			}
			break;
			
		}
    	
    	return empty;
    }
    
    /**
     * Series lineIdx is drawn with markedStrokeWidth, and every other series uses restStrokeWidth
     * instead of lineStrokeWidth when it is above zero.
     */
    public synchronized void markLine(int lineIdx, float markedStrokeWidth, float restStrokeWidth, boolean doInvalidate)
    {
    	markedLine = lineIdx;
    	markedLineStrokewidth = markedStrokeWidth;
    	unmarkedLineStrokeWidth = restStrokeWidth;
    	
    	if (doInvalidate)
    		invalidate();
    }
    
    /**
     * A zero rest width makes onDraw fall back to lineStrokeWidth.
     */
    public synchronized void resetLineMark(boolean doInvalidate)
    {
    	markedLine = -1;
    	markedLineStrokewidth = 0;
    	unmarkedLineStrokeWidth = 0;
    	
    	if (doInvalidate)
    		invalidate();
    }
    
    /**
     * Single-series form of the array push.
     */
    public synchronized void pushRealTimeValue(float value, long timeStamp, String countLabel, boolean doInvalidate)
    {
    	pushRealTimeValue(new float[] {value}, timeStamp, countLabel, doInvalidate);
    }
    
    public synchronized void pushRealTimeValue(float[] value, long timeStamp, String countLabel, boolean doInvalidate)
    {
    	pushRealtimeValue(new RealTimeValue(value, timeStamp, countLabel), doInvalidate);
    }
    
    /**
     * The first push creates the list and switches to real-time mode. With vertical grid lines and
     * shifting on, the time since the newest stored sample is added to the grid offset, which
     * wraps to stay near one grid step. The vertical scale then grows past any larger value and
     * only shrinks through clear.
     */
    public synchronized void pushRealtimeValue(RealTimeValue val, boolean doInvalidate)
    {
    	if (realTimeValues == null)
    	{
    		type = GraphType.REAL_TIME;
    		
    		realTimeValues = new LinkedList<GraphView.RealTimeValue>();
    	}
    	
    	if (gridVLineCount != 0 && !realTimeValues.isEmpty() && isShiftGrid)
    	{
    		// Grid step in time units, with xAxisLength taken as the time span the grid covers.
    		float step = 1f * xAxisLength / gridVLineCount;
    		
    		RealTimeValue recentVal = realTimeValues.getFirst();
    		
    		gridVLineTimeShift += val.timeStamp - recentVal.timeStamp;
    		
    		// Example: step 100 and offset 250 leave 250 - 2 * 100 = 50; an offset exactly equal
    		// to the step is kept as is.
    		if (gridVLineTimeShift > step)
    		{
    			int n = (int) (gridVLineTimeShift / step);
    			gridVLineTimeShift -= n * step; 
    		}
    	}
    	
    	// Insert at the head so the list stays newest first.
    	realTimeValues.add(0, val);
    	
    	// Leaves 10% headroom: a value of 50 above the current scale sets it to 55.
    	for (int i=0; i<val.value.length; i++)
    		if (val.value[i] * 1.1 > maxYAxisValue)
    			maxYAxisValue = val.value[i] * 1.1f;
    	
    	if (doInvalidate)
    		invalidate();
    }

    /**
     * Wraps raw heights without per-column drawables, so histDrawable is the one drawn for every
     * column. yAxisLength only grows toward the largest value and never shrinks for a smaller data
     * set.
     */
    public synchronized void setHistogramValues(float[] values, Drawable histDrawable, boolean doInvalidate)
    {
    	type = GraphType.HISTOGRAM;
    	
    	histogramValues = new HistogramValue[values.length];
    	
    	histogramDrawable = histDrawable;
    	
    	for (int i = 0; i < values.length; i++)
        {
        	histogramValues[i] = new HistogramValue(values[i]);
            
        	yAxisLength = Math.max(yAxisLength, values[i]);
        }
    	
    	if (doInvalidate)
    		invalidate();
    }
    
    /**
     * Columns without their own drawable use histDrawable; yAxisLength again only grows to fit the
     * largest value.
     */
    public synchronized void setHistogramValues(HistogramValue[] values, Drawable histDrawable, boolean doInvalidate)
    {
    	type = GraphType.HISTOGRAM;
    	
    	histogramValues = values;
    	histogramDrawable = histDrawable;
    	
    	for (HistogramValue val : values)
    		yAxisLength = Math.max(yAxisLength, val.value);
    	
    	if (doInvalidate)
    		invalidate();
    }
    
    /**
     * Bars are in data units; the axis lengths grow to the largest right edge and top so every bar
     * fits the frame.
     */
    public synchronized void setBarValues(BarValue[] values, Drawable barDrawable, boolean doInvalidate)
    {
    	type = GraphType.BAR;
    	
    	this.barDrawable = barDrawable;
    	
    	barValues = values;
    	
    	for (BarValue bar : values)
    	{
    		xAxisLength = Math.max(xAxisLength, bar.right);
    		yAxisLength = Math.max(yAxisLength, bar.top);
    	}
    	
    	if (doInvalidate)
    		invalidate();
    }
    
    /**
     * Draws in layers: axis titles, grid lines, the chart for the current mode with its axis
     * lines, then tick labels on all four sides over the data. Each step sets the shared Paint
     * itself because the previous step leaves its settings behind.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) 
    {
    	// draw labels:
    	
        // draw top axis label:
        if (topLabel != null)
        {
        	paint.setTextAlign(Align.LEFT);
        	paint.setTypeface(topLabelTypeface);
        	paint.setTextSize(topLabelTextSize);
        	paint.setColor(topLabelColor);
        	paint.setAntiAlias(true);
        	
        	// Centers the title over the frame: bounds width is the measured text width, and the
        	// shift halves the spare space.
        	int labelX = frameL + ((frameW - topLabelBounds.width()) >> 1);
        	// Reduces to paddingTop + textSize - descent: with padding 8, text size 20 and descent
        	// 5 the baseline is at 23, so the glyphs fill the band under the padding.
        	float labelY = getPaddingTop() + topLabelBounds.height() - topLabelBounds.bottom - paint.descent();
        	
        	canvas.drawText(topLabel,  labelX , labelY , paint);
        }
        
        if (bottomLabel != null)
        {
	        // draw bottom axis label:
        	paint.setTextAlign(Align.LEFT);
        	paint.setTypeface(bottomLabelTypeface);
	    	paint.setTextSize(bottomLabelTextSize);
	    	paint.setColor(bottomLabelColor);
	    	paint.setAntiAlias(true);
	        
	    	int labelX = frameL + ((frameW - bottomLabelBounds.width()) >> 1);
	    	// Baseline sits descent above the bottom padding, so descenders end at the padding
	    	// edge.
	    	float labelY = getHeight() - getPaddingBottom() - paint.descent();
	    	
	        canvas.drawText(bottomLabel,  labelX , labelY , paint);
        }
        
        if (leftLabel != null)
        {
	        // draw left axis label (draw it vertically):
	        canvas.save();
	        paint.setTextAlign(Align.CENTER);
	    	paint.setTypeface(leftLabelTypeface);
	    	paint.setTextSize(leftLabelTextSize);
	    	paint.setColor(leftLabelColor);
	    	paint.setAntiAlias(true);
	    	
	    	// The rotated glyphs rise leftwards from the baseline, which sits textSize right of the
	    	// left padding less the descent, as the top label's sits below the top padding.
	    	float labelX = getPaddingLeft() + leftLabelBounds.height() - leftLabelBounds.bottom - paint.descent();
	    	int labelY = frameT + (frameH >> 1);
	        // Rotating -90 about the anchor makes the text read bottom to top, centered on the
	        // frame's vertical middle by Align.CENTER.
	        canvas.rotate(-90, labelX, labelY);
	        
	        canvas.drawText(leftLabel,  labelX , labelY , paint);
	        canvas.restore();
        }
        
        if (rightLabel != null)
        {
	        // draw right axis label (draw it vertically):
	        canvas.save();
	        paint.setTextAlign(Align.LEFT);
	    	paint.setTypeface(rightLabelTypeface);
	    	paint.setTextSize(rightLabelTextSize);
	    	paint.setColor(rightLabelColor);
	    	paint.setAntiAlias(true);
			
	        // Reduces to width - paddingRight - textSize + descent; after the +90 rotation the
	        // glyphs rise rightward from this baseline toward the padding.
	        float labelX = getWidth() - getPaddingRight() - rightLabelBounds.height() + rightLabelBounds.bottom + paint.descent();
	        // With Align.LEFT the text starts half the spare height below frameT, so it is
	        // centered along the frame.
	        int labelY = frameT + ((frameH - rightLabelBounds.width()) >> 1);
	        canvas.rotate(90, labelX, labelY);
	        
	        canvas.drawText(rightLabel,  labelX , labelY , paint);
	        canvas.restore();
        }
    	
    	// Grid and axis lines are drawn aliased; the real-time branch switches anti-aliasing back
    	// on for its data.
    	paint.setAntiAlias(false);
    	
    	if (gridHLineCount != 0)
    	{
	        paint.setColor(gridColor);
	        
	        // Other modes space gridHLineCount lines evenly from frameT, stopping a step above the
	        // bottom axis: frameH 100 and count 4 give lines at 0, 25, 50 and 75 below frameT.
	        // Real-time lines sit at data heights scaled by maxYAxisValue, so they move as the
	        // scale grows.
	        if (type != GraphType.REAL_TIME)
		    {
		        float step = 1f * frameH / gridHLineCount;
		        
		        float y = frameT;
		        
		        for(int c = gridHLineCount; --c >= 0;)
		        {
		        	canvas.drawLine(frameL, y, frameR, y, paint);
		        	y += step;
		        }
		    }
	    	else
	    	{
	    		for (int c=0; c<gridHLinePositions.length; c++)
	    		{
	    			// Example: position 20 with maxYAxisValue 40 on frameH 100 draws 50 px above
	    			// frameB.
	    			float y = frameB - gridHLinePositions[c] * frameH / maxYAxisValue;
	    			canvas.drawLine(frameL, y, frameR, y, paint);
	    		}
	    	}
    	}
		
		if (gridVLineCount != 0)
		{
			paint.setColor(gridColor);
			
			// Reduces to frameW / gridVLineCount pixels: frameW 300 and 6 lines give 50.
			float step = 1f * xAxisLength * frameW / gridVLineCount / xAxisLength;
			
			if (gridVLineTimeShift > 0)
			{
				// Starts one step right of frameR moved left by the offset in pixels; the loop
				// subtracts a step before each line, so the first lands offset pixels left of
				// frameR. Example: step 50, offset 20 px: lines at frameR - 20, frameR - 70 and so
				// on.
				float x = frameR + (int) step - gridVLineTimeShift  * frameW / xAxisLength;
				
				while ((x -= step) > frameL)
				{
					canvas.drawLine(x, frameT, x, frameB, paint);
				}
			}
			else
			{
				// Without an offset the first line is one step left of frameR, and none is drawn
				// on frameL itself.
				float x = frameR - (int) step;
				
				while (x > frameL)
				{
					canvas.drawLine(x, frameT, x, frameB, paint);
					x -= step;
				}
			}
		}
		
		// Outside the frame the top tick baseline reference is tag pixels above frameT, inside one
		// band below it; the bottom mirrors this, one band below frameB outside or tag pixels
		// above it inside. Each drawText lifts these by descent.
		int topCountLabelY = frameT + (isTopCountLabelsOutOfFrame ? -topCountLabelBounds.bottom : topCountLabelBounds.height());
		int bottomCountLabelY = frameB + (isBottomCountLabelsOutOfFrame ? bottomCountLabelBounds.height() : -bottomCountLabelBounds.bottom);
		
		switch (type)
		{
			case REAL_TIME :
			{
				// Here the axis lines go under the samples, whereas histograms and bars draw them
				// over their columns.
				drawAxisLines(canvas);
				
				if (!realTimeValues.isEmpty())
				{
					canvas.save();
					// Clip to the frame, with one pixel slack, so segments of samples outside the
					// time window are cut at its edges.
					canvas.clipRect(frameL, frameT - 1, frameR + 1, frameB + 1);
					
					paint.setAntiAlias(true);
					
					// The rest width set by markLine overrides the configured width when above
					// zero.
					float lineStrokeWidth = unmarkedLineStrokeWidth > 0 ? unmarkedLineStrokeWidth : this.lineStrokeWidth;
					paint.setStrokeWidth(lineStrokeWidth);
					
				    if (lineColors == null)
				    {
				    	paint.setColor(lineColor);
				    }
				    
				    // The series count comes from the newest sample; older samples need at least
				    // that many values.
				    RealTimeValue firstVal = realTimeValues.getFirst();
				    
				    int valCount = firstVal.value.length;
				    
					if (realTimeValues.size() > 1)
					{
						// Time maps linearly across the frame: window 0..1000 on frame 10..410
						// puts a stamp of 250 at 110.
						float prevX = frameL + (firstVal.timeStamp - minXAxisValue) / (maxXAxisValue - minXAxisValue) * (frameR - frameL);
						
					    float[] prevY = new float[valCount];
					    
					    for (int i=0; i<valCount; i++)
					    	prevY[i] = frameB - firstVal.value[i] * frameH / maxYAxisValue;
					    
					    // Walks from the second-newest sample to the oldest, joining each to the
					    // previously visited, newer sample.
					    ListIterator<RealTimeValue> valIter = realTimeValues.listIterator(1);
					    
					    while (valIter.hasNext()) 
					    {
					    	RealTimeValue nextPoint = valIter.next();
					    	
					    	float nextX = frameL + (nextPoint.timeStamp - minXAxisValue) / (maxXAxisValue - minXAxisValue) * (frameR - frameL);
					    	
					    	for (int i=0; i<valCount; i++)
					    	{
					    		if (i == markedLine)
					    			continue;
					    		
						    	// Value 0 lands on frameB: with frameB 200, frameH 100 and
						    	// maxYAxisValue 50, a value of 25 lands at 150.
						    	float nextY = frameB - nextPoint.value[i] * frameH / maxYAxisValue;
						    	
						    	if (lineColors != null)
						    	{
						    		if (i < lineColors.length)
						    			paint.setColor(lineColors[i]);
						    		else
						    			paint.setColor(lineColor);
						    	}
						    	
						        canvas.drawLine(prevX, prevY[i], nextX, nextY, paint);
						        prevY[i] = nextY;
					    	}
					    	
					    	// the marked line is drawn last so it stays on top
					    	if (markedLine != -1)
					    	{
					    		float nextY = frameB - nextPoint.value[markedLine] * frameH / maxYAxisValue;
						    	
						    	if (lineColors != null)
						    	{
						    		if (markedLine < lineColors.length)
						    			paint.setColor(lineColors[markedLine]);
						    		else
						    			paint.setColor(lineColor);
						    	}
						    	
						    	// The wider stroke applies to this one segment and is restored so
						    	// the other series of the next sample keep the rest width.
						    	paint.setStrokeWidth(markedLineStrokewidth);
						        canvas.drawLine(prevX, prevY[markedLine], nextX, nextY, paint);
						        prevY[markedLine] = nextY;
						        paint.setStrokeWidth(lineStrokeWidth);
					    	}
					    	
					    	if (nextPoint.label != null)
					    	{
					    		// Labels lie below the frame, so the clip is lifted to draw the
					    		// label and re-applied for the segments that follow.
					    		canvas.restore();
					    		paint.setTypeface(bottomCountLabelTypeface);
					        	paint.setTextSize(bottomCountLabelTextSize);
					        	paint.setTextAlign(Align.CENTER);
					        	paint.setColor(bottomCountLabelColor);
					        	canvas.drawText(nextPoint.label, nextX, bottomCountLabelY - paint.descent(), paint);
					    		canvas.save();
					    		canvas.clipRect(frameL, frameT - 1, frameR + 1, frameB + 1);
					    	}
					    	
					        prevX = nextX;
					    }
					}
					else
					{
						// A single sample has no segment, so each series is drawn as a dot at the
						// right edge.
						for (int i=0; i<valCount; i++)
						{
							if (lineColors != null)
					    	{
					    		if (i < lineColors.length)
					    			paint.setColor(lineColors[i]);
					    		else
					    			paint.setColor(lineColor);
					    	}
					    	
							canvas.drawPoint(frameR, frameB - firstVal.value[i] * frameH / maxYAxisValue, paint);
						}
						
						if (markedLine != -1)
				    	{
				    		if (lineColors != null)
					    	{
					    		if (markedLine < lineColors.length)
					    			paint.setColor(lineColors[markedLine]);
					    		else
					    			paint.setColor(lineColor);
					    	}
					    	
					    	paint.setStrokeWidth(markedLineStrokewidth);
					    	canvas.drawPoint(frameR,frameB - firstVal.value[markedLine] * frameH / maxYAxisValue, paint);
				    	}
					}
					
					// Both branches end by removing the clip; the newest sample's label, if any,
					// is then drawn at the right edge.
					if (firstVal.label != null)
			    	{
			    		canvas.restore();
			    		
			    		paint.setTextAlign(Align.CENTER);
			    		paint.setTypeface(bottomCountLabelTypeface);
			        	paint.setTextSize(bottomCountLabelTextSize);
			        	paint.setColor(bottomCountLabelColor);
			        	canvas.drawText(firstVal.label, frameR, bottomCountLabelY - paint.descent(), paint);
			    	}
					else
						canvas.restore();
					
					// Reset so grid and axis lines in later draws use a one-pixel stroke.
					paint.setStrokeWidth(1);
				}
				
			}
			break;
			
			case HISTOGRAM :
			{
				float datalength = histogramValues.length;
		        // Column width is truncated to whole pixels, so leftover pixels stay empty at the
		        // right: 10 columns over 305 px leave 5.
		        int colwidth = (int) (frameW / datalength);
		        Drawable histogramDrawable;
		        
		        for(int i = 0; i < histogramValues.length; i++)
		        {
		        	// Heights scale against yAxisLength, which the setters made at least the
		        	// largest value, so the tallest column fits the frame.
		        	int h = (int) (frameH * histogramValues[i].value / yAxisLength);
		        	
		        	if (histogramValues[i].histogramDrawable != null)
		        		histogramDrawable = histogramValues[i].histogramDrawable;
		        	else
		        		histogramDrawable = this.histogramDrawable;
		        	
		        	int histX = frameL + i * colwidth;
		        	
		        	// Bounds are set before each draw because one shared drawable may serve every
		        	// column.
		        	histogramDrawable.setBounds(histX, frameB - h, histX + colwidth, frameB);
		        	histogramDrawable.draw(canvas);
		        }
		        
		        drawAxisLines(canvas);
			}
			break;
			
			case BAR :
			{
				Drawable barDrawable;
				
		        for(BarValue bar : barValues)
		        {
		        	if (bar.barDrawable != null)
		        		barDrawable = bar.barDrawable;
		        	else
		        		barDrawable = this.barDrawable;
		        	
		        	// Reverse of the touch mapping: x grows from frameL, y upward from frameB, so
		        	// bar.top, the larger value, gives the smaller pixel y.
		        	int left = frameL + (int) (frameW * bar.left / xAxisLength);
		        	int top = frameB - (int) (frameH * bar.top / yAxisLength);
		        	
		        	int right = frameL + (int) (frameW * bar.right / xAxisLength);
		        	int bottom = frameB - (int) (frameH * bar.bottom / yAxisLength);
		        	
		        	barDrawable.setBounds(left, top, right, bottom);
		        	barDrawable.draw(canvas);
		        }
		        
		        drawAxisLines(canvas);
			}
			break;
			
			case LINE :
			{
				
			}
			break;
			
			// Without data only the empty axes are drawn.
			default :
				drawAxisLines(canvas);
			break;
		}
		
		// draw secondary labels:
		// draw top count labels:
		if (topCountLabels != null)
		{
	    	paint.setTypeface(topCountLabelTypeface);
	    	paint.setTextSize(topCountLabelTextSize);
	    	paint.setTextAlign(Align.CENTER);
	    	paint.setColor(topCountLabelColor);
	    	paint.setAntiAlias(true);
	    	
	    	// Positioned labels need a non-zero max to scale; with zero none are drawn.
	    	if (topCountValues != null)
	    	{
	    		if (topCountMaxVal != 0)
		    	{
			    	for (int i=0; i<topCountLabels.length; i++)
					{
			    		// Each value is a fraction of topCountMaxVal across the frame width, with
			    		// the text centered on that x.
			    		float x = frameL + topCountValues[i] * frameW / topCountMaxVal;
						canvas.drawText(topCountLabels[i], x, topCountLabelY - paint.descent(), paint);
					}
		    	}
	    	}
	    	else
	    	{
	    		float nextX = frameL;
	    		// Spread evenly from frameL: 5 labels on frameW 400 are 100 apart, the last at
	    		// frameL + 400.
	    		float step = 1f * (frameW) / (topCountLabels.length - 1);
	    		
		    	for (int i=0; i<topCountLabels.length; i++)
				{
					canvas.drawText(topCountLabels[i], nextX, topCountLabelY - paint.descent(), paint);
					nextX += step;
				}
	    	}
		}
		
		// draw bottom count labels:
		if (bottomCountLabels != null)
		{
	    	paint.setTypeface(bottomCountLabelTypeface);
	    	paint.setTextSize(bottomCountLabelTextSize);
	    	paint.setTextAlign(Align.CENTER);
	    	paint.setColor(bottomCountLabelColor);
	    	paint.setAntiAlias(true);
	    	
	    	// Same placement rules as the top labels, on the bottom baseline.
	    	if (bottomCountValues != null)
	    	{
	    		if (bottomCountMaxVal != 0)
		    	{
					for (int i=0; i<bottomCountLabels.length; i++)
					{
						float x = frameL + bottomCountValues[i] * frameW / bottomCountMaxVal;
						canvas.drawText(bottomCountLabels[i], x, bottomCountLabelY - paint.descent(), paint);
					}
		    	}
	    	}
	    	else
	    	{
	    		float nextX = frameL;
	    		float step = 1f * (frameW) / (bottomCountLabels.length - 1);
	    		
		    	for (int i=0; i<bottomCountLabels.length; i++)
				{
					canvas.drawText(bottomCountLabels[i], nextX, bottomCountLabelY - paint.descent(), paint);
					nextX += step;
				}
	    	}
		}
		
		//draw left count labels:
		if (leftCountLabels != null)
		{
			int labelX;
			Paint.Align labelAlign;
			
			// Outside the frame the labels end xTag pixels left of it; inside they start xTag
			// pixels right of it.
			if (isLeftCountLabelsOutOfFrame)
			{
				labelX = frameL - leftCountLabelXTag;
				labelAlign = Paint.Align.RIGHT;
			}
			else
			{
				labelX = frameL + leftCountLabelXTag;
				labelAlign = Paint.Align.LEFT;
			}
			
    		paint.setTypeface(leftCountLabelTypeface);
	    	paint.setTextSize(leftCountLabelTextSize);
	    	paint.setColor(leftCountLabelColor);
	    	paint.setTextAlign(labelAlign);
	    	paint.setAntiAlias(true);
	    	
	    	Rect r = new Rect();
	    	
	    	if (leftCountValues != null)
	    	{
	    		if (leftCountMaxVal != 0)
		    	{
					for (int i=0; i<leftCountLabels.length; i++)
					{
						paint.getTextBounds(leftCountLabels[i], 0, leftCountLabels[i].length(), r);
						
						// TOP hangs the text below the anchor by its height plus yTag, BOTTOM
						// lifts it yTag above, CENTER centers its height on the anchor;
						// subtracting r.bottom puts the lowest glyph pixel, not the baseline, at
						// the target.
						float dy;
						
						if (leftCountLabelAlign == LRCountLabelVertAlign.TOP)
		    				dy = r.height() + leftCountLabelYTag;
		    			else if (leftCountLabelAlign == LRCountLabelVertAlign.BOTTOM)
		    				dy = -leftCountLabelYTag;
		    			else
		    				dy = 1f * r.height() / 2;
						
						// Anchor height is frameB less value/maxVal of frameH: value 30 of 60 on
						// frameH 200 is 100 px up.
						canvas.drawText(leftCountLabels[i], labelX, frameB - leftCountValues[i] * frameH / leftCountMaxVal + dy - r.bottom, paint);
					}
		    	}
	    	}
	    	else
	    	{
	    		// Spread from frameB upward; a single label gets step 0 and sits at frameB.
	    		float step = leftCountLabels.length > 1 ? 1f * frameH / (leftCountLabels.length - 1) : 0;
	    		float nextY = frameB;
	    		
	    		for (int i=0; i<leftCountLabels.length; i++)
				{
	    			paint.getTextBounds(leftCountLabels[i], 0, leftCountLabels[i].length(), r);
					
		    		float dy;
		    		
		    		if (leftCountLabelAlign == LRCountLabelVertAlign.TOP)
		    			dy = r.height() + leftCountLabelYTag;
		    		else if (leftCountLabelAlign == LRCountLabelVertAlign.BOTTOM)
		    			dy = -leftCountLabelYTag;
		    		else
		    			dy = 1f * r.height() / 2;
		    	
		    		canvas.drawText(leftCountLabels[i], labelX, nextY + dy - r.bottom, paint);
		    		nextY -= step;
				}
	    	}
		}
		
		// draw right count labels:
		if (rightCountLabels != null)
		{
			int labelX;
			Paint.Align labelAlign;
			
			// Mirrored: outside labels start xTag right of frameR, inside ones end xTag left of
			// it.
			if (isRightCountLabelsOutOfFrame)
			{
				labelX = frameR + rightCountLabelXTag;
				labelAlign = Paint.Align.LEFT;
			}
			else
			{
				labelX = frameR - rightCountLabelXTag;
				labelAlign = Paint.Align.RIGHT;
			}
			
    		paint.setTypeface(rightCountLabelTypeface);
	    	paint.setTextSize(rightCountLabelTextSize);
	    	paint.setColor(rightCountLabelColor);
	    	paint.setTextAlign(labelAlign);
	    	paint.setAntiAlias(true);
	    	
	    	Rect r = new Rect();
	    	
	    	// Same vertical anchoring and spacing as the left labels.
	    	if (rightCountValues != null)
	    	{
	    		if (rightCountMaxVal != 0)
		    	{
					for (int i=0; i<rightCountLabels.length; i++)
					{
						paint.getTextBounds(rightCountLabels[i], 0, rightCountLabels[i].length(), r);
						
						float dy;
						
						if (rightCountLabelAlign == LRCountLabelVertAlign.TOP)
		    				dy = r.height() + rightCountLabelYTag;
		    			else if (rightCountLabelAlign == LRCountLabelVertAlign.BOTTOM)
		    				dy = -rightCountLabelYTag;
		    			else
		    				dy = 1f * r.height() / 2;
						
						canvas.drawText(rightCountLabels[i], labelX, frameB - rightCountValues[i] * frameH / rightCountMaxVal + dy - r.bottom, paint);
					}
		    	}
	    	}
	    	else
	    	{
	    		float step = rightCountLabels.length > 1 ? 1f * frameH / (rightCountLabels.length - 1) : 0;
	    		float nextY = frameB;
	    		
	    		for (int i=0; i<rightCountLabels.length; i++)
				{
	    			paint.getTextBounds(rightCountLabels[i], 0, rightCountLabels[i].length(), r);
					
		    		float dy;
		    		
		    		if (rightCountLabelAlign == LRCountLabelVertAlign.TOP)
		    			dy = r.height() + rightCountLabelYTag;
		    		else if (rightCountLabelAlign == LRCountLabelVertAlign.BOTTOM)
		    			dy = -rightCountLabelYTag;
		    		else
		    			dy = 1f * r.height() / 2;
		    	
		    		canvas.drawText(rightCountLabels[i], labelX, nextY + dy - r.bottom, paint);
		    		nextY -= step;
				}
	    	}
		}
    }
    
    /**
     * Draws the left and bottom frame edges in axisColor; each chart branch chooses whether they
     * go under or over its data.
     */
    private void drawAxisLines(Canvas canvas)
    {
    	paint.setColor(axisColor);
		// left axis line:
		canvas.drawLine(frameL, frameT, frameL, frameB, paint);
		// bottom axis line:
		canvas.drawLine(frameL, frameB, frameR + 1, frameB, paint);
    }
}
