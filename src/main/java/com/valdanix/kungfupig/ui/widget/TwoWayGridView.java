/*
 * Adds no behaviour to TwoWayAbsListView: items lie in the same single, fully rebuilt horizontal
 * row.
 */
package com.valdanix.kungfupig.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The motion-thumbnail grid of a game frame: a single scrolling row of the motions.
 */
public class TwoWayGridView extends TwoWayAbsListView {

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
