/*
 * Puts a LinearLayout in a focusable PopupWindow sized to its content and shows it as a drop-down
 * under an anchor view. Before show, callers fill the layout with tappable action rows, an
 * inflated list with optional single-choice checking, or an inflated info layout, in any mix.
 * Children stack in the order they are added. Action rows are numbered from 0 in the order they
 * are added. On a tap, a row reports its number and its item's id to the shared click listener and
 * then closes the popup. setListViewListener and setListViewItemChecked need a list that
 * setListView has already created.
 */
package com.valmevex.android.timetable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup over an anchor view holding action items, a choice list or an info view.
 */
public class QuickAction {

	public static final int VERTICAL = 1;

	/** List mode: one item stays checked. */
	public static final int SELECT = 1;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final LinearLayout mRootView;
	private final PopupWindow mWindow;
	private ListView mListView;
	private OnActionItemClickListener mItemClickListener;
	private int mChildPos;

	public QuickAction(Context context) {
		this(context, VERTICAL);
	}

	public QuickAction(Context context, int orientation) {
		mContext = context;
		mRootView = new LinearLayout(context);
		// VERTICAL stacks the children; any other value lays them out in a row.
		mRootView.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		mRootView.setBackgroundColor(Color.rgb(0xF5, 0xF5, 0xF5));
		// The final true makes the window focusable, so it receives key events such as Back while
		// shown.
		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup dismiss it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
	}

	public void setListView(int layoutId, ArrayAdapter<String> adapter, int mode, int checkedPosition) {
		View view = LayoutInflater.from(mContext).inflate(layoutId, mRootView, false);
		// The inflated layout must contain a ListView with the id android.R.id.list, or the calls
		// below fail.
		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setChoiceMode(mode == SELECT ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
		mListView.setAdapter(adapter);
		// Runs after setAdapter so that the count check in setListViewItemChecked sees the
		// adapter's items.
		setListViewItemChecked(checkedPosition);
		mRootView.addView(view);
	}

	public void setListViewListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}

	/** Checks the item at position; a position outside the list leaves none checked. */
	public void setListViewItemChecked(int position) {
		// With 5 items, position 4 is checked, while 5 or -1 clears any choice.
		if (position >= 0 && position < mListView.getCount())
			mListView.setItemChecked(position, true);
		else
			mListView.clearChoices();
	}

	public void addActionItem(final ActionItem item) {
		TextView view = new TextView(mContext);
		view.setText(item.getTitle());
		view.setTextColor(Color.BLACK);
		view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		view.setCompoundDrawablePadding(8);
		view.setPadding(16, 8, 16, 8);
		// Each row captures its number when it is added, so the first action row reports 0 and the
		// next 1. List and info views do not advance this counter.
		final int pos = mChildPos++;
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener is read at click time, so it may be set after the rows are added.
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
				// A tap on any action row closes the popup, whether or not a listener is set.
				dismiss();
			}
		});
		mRootView.addView(view);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setInfoView(int layoutId) {
		mRootView.addView(LayoutInflater.from(mContext).inflate(layoutId, mRootView, false));
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
