/*
 * Stand-in for QuickAction of the outside library net.londatiga.android, written for this
 * project from the app's callers (FriendListOneChoice). Only the members the app calls: a popup
 * of the items' icons shown by the anchor view; a tap on one tells the listener and closes it.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;

public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
	private final LinearLayout track;
	private final PopupWindow window;
	private OnActionItemClickListener listener;

	// orientation as in LinearLayout: 0 a row of icons, 1 a column
	public QuickAction(Context context, int orientation) {
		track = new LinearLayout(context);
		track.setOrientation(orientation);
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// a background lets a tap outside the popup close it
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		final int pos = items.size();
		items.add(action);
		ImageView icon = new ImageView(track.getContext());
		icon.setImageDrawable(action.getIcon());
		icon.setContentDescription(action.getTitle());
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClick(QuickAction.this, pos, items.get(pos).getActionId());
				window.dismiss();
			}
		});
		track.addView(icon);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	// below the anchor, or above it when there is no room below
	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
