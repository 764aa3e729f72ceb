/*
 * An ImageView that stores a collection number, an item number and a count set through
 * setCollectionId, and offers itself as the context menu info. A menu handler casts the info to
 * ImageViewContextMenuInfo and its targetView back to this class to read the three fields.
 */
package ru.elrodor.prison2.collections;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;

/**
 * Картинка предмета коллекции: хранит номер коллекции, номер предмета и их количество и
 * отдаёт себя в контекстное меню
 */
public class ImageViewWithContextMenuInfo extends ImageView {
	public int cid;
	public int id;
	public int count;

	public ImageViewWithContextMenuInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCollectionId(int cid, int item, int count) {
		this.cid = cid;
		this.id = item;
		this.count = count;
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// Each call wraps this view in a new info object.
		return new ImageViewContextMenuInfo(this);
	}

	public static class ImageViewContextMenuInfo implements ContextMenu.ContextMenuInfo {
		public View targetView;

		public ImageViewContextMenuInfo(View targetView) {
			this.targetView = targetView;
		}
	}
}
