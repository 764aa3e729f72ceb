package ru.elrodor.prison2.enter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import ru.elrodor.prison2.R;

/**
 * Binds the columns in from to the views in to; the row's edit and delete controls call the
 * callback with the row's cursor position (the list header is not counted).
 */
public class passAdapter extends SimpleCursorAdapter {
	private EditDeleteCallBack callBack;

	public passAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, EditDeleteCallBack callBack) {
		super(context, layout, c, from, to, 0);
		this.callBack = callBack;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		final int position = cursor.getPosition();

		view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callBack.edit(position);
			}
		});
		view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callBack.delete(position);
			}
		});
	}

}
