/*
 * Stand-in for ActionItem of the outside library net.londatiga.android (QuickAction), written
 * for this project from the app's callers. Only the members the app and QuickAction use.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

	private final int actionId;
	private final String title;
	private final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
