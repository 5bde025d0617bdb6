/*
 * Fits a title into the space left by other parts of the screen. fitText runs when the view is
 * attached and before every draw. Text that fits the border at the normal size gets a width that
 * hugs it. Wider text switches to the small size, and if it still exceeds trueMaxWidth it is split
 * onto two lines. All sizes come from layout attributes read once in the constructor.
 */
package com.alvilia.psxandroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.ralverio.companionutil.AdjustHelper;
import com.alvilia.psxandroid.util.Logger;

/**
 * Title TextView that switches to a smaller text size when the text is wider than the border,
 * and breaks it onto two lines when it still does not fit into the available width.
 */

public class TwoStepFontSizeTextView extends TextView{

    private static final String TAG = TwoStepFontSizeTextView.class.getSimpleName();

    private AdjustHelper attributeReader = new AdjustHelper(this);
    
    private float textSizeSmall;
    private float textSize;
    private float borderMargin;    
    /**
     * Display width minus otherPartsSize minus a margin on each side, e.g. 1080 - 200 - 2*20 = 840
     * pixels.
     */
    private int trueMaxWidth;
    private float otherPartsSize;
    private float borderWidth;
    /**
     * Last width set by fitText; if a new measurement matches it, fitText does nothing.
     */
    private int measuredWidth;
    
    /**
     * Create a TextView with features of adjusting the text size
     * @param context
     * @param attrs
     */
    public TwoStepFontSizeTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        readAttributes(context, attrs);
        // Needs readAttributes to run first; in edit mode the sizes stay 0.
        trueMaxWidth = (int) (AdjustHelper.getDisplayWidth(context) - otherPartsSize - (borderMargin * 2));
        setMaxWidth(trueMaxWidth);
        Logger.debug(TAG, "Init : mTrueMaxWidth=" + trueMaxWidth);
    }
    
    @Override
    protected void onAttachedToWindow() {
        Logger.debug(TAG, "### onAttachedToWindow ###");
        super.onAttachedToWindow();
        fitText();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        Logger.debug(TAG, "### onDraw ###");
        // Refits before each draw so text set after attachment is also handled.
        fitText();
        super.onDraw(canvas);
    }
  
    private void fitText(){
        Paint testPaint = new Paint();
        String text = getText().toString();
        testPaint.setTextSize(textSize);
        float size = testPaint.measureText(text);
        // Text that contains a newline, such as an earlier split, is never refitted, so the split
        // happens only once.
        if( measuredWidth != (int)(size+borderMargin*2) && !text.contains("\n")){
            if( size <= borderWidth ){
                measuredWidth = (int)(size + borderMargin*2);
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                setWidth(measuredWidth);
            }else{
                // If the text fits trueMaxWidth at the small size, no width is set.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);
                testPaint.setTextSize(textSizeSmall);
                if( !(testPaint.measureText(text) <= trueMaxWidth) ){
                    int breakIndex =testPaint.breakText(text, true, trueMaxWidth, null);
                    Logger.info(TAG, "breakText="+breakIndex+"("+trueMaxWidth+")");
                    int spaceIndex;
                    // A ': ' decides the split, e.g. 'Game Title: Subtitle' becomes 'Game Title:'
                    // and 'Subtitle'.
                    if( text.contains(": ")){
                        spaceIndex = text.indexOf(": ");
                    }else{
                        // Otherwise the split is at the last space before breakIndex - 1, so 'abc
                        // def ghi' with breakIndex 9 gives 'abc def' and 'ghi'. Without such a
                        // space the split falls mid-word at breakIndex.
                        spaceIndex = Math.max(breakIndex -1, 0);
                        spaceIndex = text.substring(0, spaceIndex).lastIndexOf(" ");
                        if( spaceIndex <= 0 ){
                            spaceIndex = breakIndex;
                        }
                    }
                    String text1 = text.substring(0, spaceIndex+1).trim();
                    String text2 = text.substring(spaceIndex+1).trim();
                    
                    setText(text1+"\n"+text2);
                    // Width of the wider line plus both margins.
                    measuredWidth = (int) (Math.max(testPaint.measureText(text1), testPaint.measureText(text2))
                            + borderMargin * 2);
                    setWidth(measuredWidth);
                    Logger.info(TAG, "mSetMaxWidth="+measuredWidth+"mBorderMargin="+borderMargin);
                }
            }
        }
    }
    
    /**
     * Read the attributes.
     * @param context
     * @param attrs
     */
    private void readAttributes(Context context, AttributeSet attrs){
        if( !isInEditMode()){
            attributeReader.loadAttributes(attrs);
            borderWidth = attributeReader.getFloat("border", attrs);
            borderMargin = attributeReader.getFloat("borderMargin", attrs);
        
            textSize = attributeReader.getFloat("textSize", attrs);
            textSizeSmall = attributeReader.getFloat("textSizeSmall", attrs);
            otherPartsSize = attributeReader.getFloat("otherPartsSize", attrs);
            
            Logger.info(TAG, "Border=" + borderWidth + ",Margin=" + borderMargin + ",TextSize=" + textSize
                    + ",TextSizeSmall=" + textSizeSmall + ",OtherPartsSize=" + otherPartsSize);
        }
    }
       

}
