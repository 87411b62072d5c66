/*
 * Draws a scrolling text console inside an ImageView. Appended text is split into lines that fit
 * the view width. The lines are kept in a list that holds at most 8192 of them, and each is
 * painted in a monospace font. Scroll positions arrive through onViewScroll. onDraw uses that Y
 * offset to choose the first line to paint. onMeasure makes the view as tall as all buffered
 * lines, so an enclosing scroller can move across them. setFontSize derives the line height and
 * the number of lines drawn per frame from the screen height given to the constructor.
 */
package com.dramevik.efio2meter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.ListIterator;

public class ConsoleOutputView extends ImageView implements ConsoleScrollView.ScrollViewListener {

	/**
	 * Starts at 16 and is replaced by every setFontSize call, so it always holds the size in use.
	 */
	private int TEXTSIZE = 16;
  private static final int BGCOLOR = 0xFFFFFFFF;
  private static final int FGCOLOR = 0xFF000000;
  private static final int MAXLINE = 8192;   /* Maximum number of lines to keep in console's history */
  private static final String NEWLINE = "\n";
	
  /**
   * LINEHEIGHT is the text size plus 2 pixels of spacing. mLineLimit is the number of such lines
   * that fit in SCREENHEIGHT.
   */
  private int LINEHEIGHT;
  private int mLineLimit;
  private final int SCREENHEIGHT;
  
	private final Paint mTextPaint = new Paint();
	private final LinkedList<String> mTextBuffer;
	private final StringBuilder mAppendBuffer;
  private int mCurrentYPos;

  /**
   * Canvas.drawText takes the baseline as y, so the first line's baseline sits this far down to
   * keep its glyphs on screen.
   */
  private static final int DRAWYOFFSET = 16;
  
  public ConsoleOutputView(Context context) {
  	this(context, 0);
  }
  
  /**
   * A screenHeight of 0, which the one-argument constructor passes, makes mLineLimit 0, so onDraw
   * paints a single line per frame.
   */
  public ConsoleOutputView(Context context, int screenHeight) {
  	super(context);
  	
  	mTextPaint.setTypeface(Typeface.MONOSPACE);
  	mTextPaint.setColor(FGCOLOR);
  	
  	mTextBuffer = new LinkedList<String>();
  	mAppendBuffer = new StringBuilder(512);
  	
  	SCREENHEIGHT = screenHeight;
  	setFontSize(TEXTSIZE);  	
  	mCurrentYPos = 0;  	
 }
  
  /**
   * Reopens the last stored line so that text without a newline continues it. For example, with
   * "ab" stored, appending "c\nd" builds "abc\nd" and stores "abc" and "d". A later append then
   * continues "d".
   */
  public void appendText( String str ) {
  	int     indx  = 0;
  	int     start = 0;
  	int     tempCount;
  	int     lineEnd;
  	
  	// Before the view is laid out its width is zero, and the lines are kept whole.
  	float maxWidth = (getWidth() > 0) ? getWidth() : Float.MAX_VALUE;
  	
	// The builder is reused across calls, so it is emptied before the pending line and new text
	// are copied in.
	mAppendBuffer.delete(0, mAppendBuffer.length());
  	if (mTextBuffer.size() > 0)
  	{
  		mAppendBuffer.append(mTextBuffer.get(mTextBuffer.size() - 1));
  		mTextBuffer.remove(mTextBuffer.size() - 1);
  	}
  	mAppendBuffer.append(str);
    
    while( indx < mAppendBuffer.length() )
    {
      lineEnd = mAppendBuffer.indexOf( NEWLINE, start );
      if( lineEnd != -1 )
      {
        // breakText counts how many characters up to the newline fit in maxWidth. If fewer fit,
        // the line is wrapped there instead.
        tempCount = mTextPaint.breakText(mAppendBuffer, indx, lineEnd, true, maxWidth, null);
        if( tempCount < (lineEnd - indx))
        {
          // Clearing lineEnd marks this piece as a wrap, so the newline is not consumed and the
          // next pass continues the same source line.
          lineEnd = -1;
        }
      }
      else 
      {
        tempCount = mTextPaint.breakText(mAppendBuffer, indx, mAppendBuffer.length(), true, maxWidth, null);
      }
      // A view narrower than one glyph still takes one character a line, so the text advances.
      if (tempCount == 0 && lineEnd == -1) tempCount = 1;
      mTextBuffer.add(mAppendBuffer.substring(indx, indx+tempCount));
      // Skips one extra character, the newline, only when this piece ended at one. "abc\nd" moves
      // from 0 to 4.
      indx += ((lineEnd == -1) ? 0 : 1) + tempCount;
      start = indx;
      // Text ending in a newline leaves an empty last line, so the next append starts a fresh line
      // instead of extending the previous one.
      if (lineEnd != -1 && indx == mAppendBuffer.length())
      {
    	  mTextBuffer.add("");
      }
    }

    /* As the io may be unlimited, limit the number 
    of lines we keep to preserve memory. */
    if (mTextBuffer.size() > MAXLINE)
    {
      // Drops the oldest lines from the head. 8200 lines leave 8192 after 8 removals.
      int removecount = (mTextBuffer.size() - MAXLINE);
      for (int i = 0; i < removecount; i++ )
      {
        mTextBuffer.remove(0);        	
      }
    }
    
    // The measured height depends on the line count, so a new layout is requested as well as a
    // redraw.
    requestLayout();
    invalidate();
  }
  
  /**
   * Joins all stored lines, putting a newline after each one, including the empty trailing line.
   */
  public String getBufferedText() {
	  StringBuilder sb = new StringBuilder();
	  for (String str : mTextBuffer) {
		  sb.append(str + NEWLINE);
	  }
	  return sb.toString();
  }
  
  public void clearAllText() {
      mTextBuffer.clear();
      requestLayout();
      invalidate();
  }
  
  /**
   * Content height (lines times line height plus the top offset) minus the scroll offset. For
   * example, 100 lines at 18 pixels scrolled to 1000 gives 1816 - 1000 = 816.
   */
  public int getViewableHeight() {
	  return (mTextBuffer.size()*LINEHEIGHT+DRAWYOFFSET)-mCurrentYPos;
  }
  
    public int getFontSize() {
  	return (int)mTextPaint.getTextSize();
  }
  
  /**
   * A size that matches no ConsoleFontSize value falls back to MEDIUM. For example, 14 becomes 16,
   * giving a line height of 18. With a screen height of 900 that allows 50 lines.
   */
  public void setFontSize(int fontSize) {
	  boolean valid = false;
	  for (ConsoleFontSize fsize : ConsoleFontSize.values()) {
		  if (fontSize == fsize.size()) {
			  valid = true;
			  break;
		  }
	  }
	  TEXTSIZE = (valid) ? fontSize : ConsoleFontSize.MEDIUM.size();
  	mTextPaint.setTextSize(TEXTSIZE);
  	LINEHEIGHT = TEXTSIZE + 2;
  	mLineLimit = SCREENHEIGHT / LINEHEIGHT;
  }
 
  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(BGCOLOR);
    
    /* Find the first visible line and its Y location */
    int   startLine = mCurrentYPos / LINEHEIGHT;
    startLine = (startLine >= mTextBuffer.size()) ? mTextBuffer.size()-1 : startLine;
    startLine = (startLine < 0) ? 0 : startLine;
    // The baseline is placed in content coordinates, which match the scroll offset. Lines are
    // drawn at their full-content position rather than from the top of the screen.
    float posY = DRAWYOFFSET + (LINEHEIGHT*startLine);
    ListIterator<String> itr = mTextBuffer.listIterator(startLine);
    int drawLineCount = 0;
    while (itr.hasNext()) {
    	String str = itr.next();
    	canvas.drawText( str, 0, posY, mTextPaint );
    	posY += LINEHEIGHT;
    	drawLineCount++;
		// The check runs after the increment, so up to mLineLimit + 1 lines are painted. The extra
		// one covers a partly visible line at the bottom.
		if (drawLineCount > mLineLimit) break;
    }
  }

    @Override
    public void onViewScroll(int x, int y, int oldx, int oldy) { 
        // Only the vertical offset is kept. The x values are ignored.
        mCurrentYPos = y;
        requestLayout();
        invalidate();
    }   
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
  	  // The height is at least one screen of lines, even when the buffer holds fewer.
  	  int numlines = (mTextBuffer.size() < mLineLimit) ? mLineLimit : mTextBuffer.size();
  	
      int desiredHeight = numlines * LINEHEIGHT;
      
      // Width comes from the parent's measure spec, with 0 as the preferred size.
      int width =  getDefaultSize(0, widthMeasureSpec);
      int height = getDefaultSize(desiredHeight, heightMeasureSpec);
      
      setMeasuredDimension(width, height);
    }
    
}
