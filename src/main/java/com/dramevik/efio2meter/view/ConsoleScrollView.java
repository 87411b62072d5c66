package com.dramevik.efio2meter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll to one listener, so a ConsoleOutputView inside it draws only
 * the lines in view.
 */
public class ConsoleScrollView extends ScrollView {

	public interface ScrollViewListener {
		void onViewScroll(int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener mListener;

	public ConsoleScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (mListener != null) {
			mListener.onViewScroll(x, y, oldx, oldy);
		}
	}
}
