/*
 * Wraps one horizontal LinearLayout inside a HorizontalScrollView and fills it with one view per
 * adapter item. setAdapter moves the DataSetObserver from the old adapter to the new one. Every
 * change or invalidation clears and rebuilds the whole row. No views are recycled, so each rebuild
 * asks the adapter for fresh views with a null convertView.
 */
package com.valdanix.kungfupig.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Shows an adapter's item views in one horizontally scrolling row and rebuilds the row whenever
 * the adapter's data changes.
 */
public class TwoWayAbsListView extends HorizontalScrollView {

	private final LinearLayout mRow;
	private ListAdapter mAdapter;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRow();
		}

		@Override
		public void onInvalidated() {
			fillRow();
		}
	};

	public TwoWayAbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(mRow, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		// Unregistering first stops a replaced adapter from calling fillRow later.
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		fillRow();
	}

	private void fillRow() {
		// The row is cleared before the null check, so setting a null adapter also empties it.
		mRow.removeAllViews();
		if (mAdapter == null)
			return;
		for (int i = 0; i < mAdapter.getCount(); i++)
			mRow.addView(mAdapter.getView(i, null, mRow));
	}

	/**
	 * Layout parameters of an item view, width and height in pixels.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
