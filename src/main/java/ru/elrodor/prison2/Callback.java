/*
 * Lifecycle hooks a task such as AppAsync calls in turn, plus one untyped value slot that callers
 * can read and write.
 */
package ru.elrodor.prison2;

import android.os.AsyncTask;

public interface Callback {
		public void onPreExecute(final AsyncTask<?,?,?> appAsync);

		public void onProgressUpdate();

		public void onPostExecute(String data);

		public void onError();

		public void onEnd();

		public void finishDialog();

		public void cancelDialog();
		
		Object getValue();
		
		void setValue(Object value);
}
