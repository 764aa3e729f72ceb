/*
 * Default Callback that shows a progress dialog while the task runs, shows a toast on error and
 * dismisses the dialog at the end. The remaining hooks do nothing.
 */
package ru.elrodor.prison2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public class EmptyCallback implements Callback {
                            
	protected ProgressDialog dialog;
	Context ctx;
	
	public EmptyCallback(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public void onPreExecute(final AsyncTask<?, ?, ?> appAsync) {
		dialog = ProgressDialog.show(ctx, "Запрос...", "Подождите...");
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		// Backing out of the dialog cancels the task without interrupting it, then calls
		// cancelDialog.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                appAsync.cancel(false);
                cancelDialog();
            }
        });
	}
	
	@Override
	public void onProgressUpdate() {
		
	}

	@Override
	public void onPostExecute(String data) {
		
	}

	@Override
	public void onError() {
		Utils.showToast(ctx, "Проблемы с сервером", -1);
	}

	@Override
	public void onEnd() {
		finishDialog();
	}

	@Override
	public void finishDialog() {
		// If dialog is null, because onPreExecute never ran or this already ran, the exception
		// from dismiss is swallowed.
		try {
			dialog.dismiss();
			dialog=null;
		} catch (Exception e) {}
	}

	@Override
	public void cancelDialog() {
		
	}

	/**
	 * Storage for getValue and setValue, unrelated to the dialog.
	 */
	private Object value;
	
	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
	}

}
