/*
 * Runs one HTTP request off the main thread and reports the outcome through a Callback.
 * onPreExecute checks connectivity and either hands the task to the callback or cancels it.
 * doInBackground fetches the URL in params[0], sending the pairs as a form when given.
 * onPostExecute sends a null result to onError and calls onEnd in both branches.
 */
package ru.elrodor.prison2;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;

public class AppAsync extends AsyncTask<String, String, String> {

    protected Context context;
	private Callback callback;
	private List<NameValuePair> nameValuePairs;

	/**
	 * Set on the UI thread in onPreExecute and read in doInBackground; when false the background
	 * step returns null without touching the network.
	 */
	private boolean isConnect;

	public AppAsync(Context context, List<NameValuePair> nameValuePairs, Callback callback){
		this.context = context;
		this.callback = callback;
		this.nameValuePairs = nameValuePairs;
	}

	@Override
	protected void onPreExecute() {
		if (Utils.hasInternetConnect(context)) {
			callback.onPreExecute(this);
			isConnect = true;
		} else {
			// cancel(false) does not stop doInBackground, so isConnect is what makes it skip the
			// request.
			cancel(false);
			Utils.showToast(context, "Соединение отсутствует", -1);
			isConnect = false;
			callback.cancelDialog();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		String data = null;
		if (isConnect) {
			OkHttpClient client = new OkHttpClient();

			// Only params[0] is used as the URL; without pairs the request stays a GET.
			Request.Builder builder = new Request.Builder().url(params[0]);

			if (nameValuePairs != null){
				FormEncodingBuilder formBuilder = new FormEncodingBuilder();
				for (NameValuePair pair : nameValuePairs){
					formBuilder.add(pair.getName(), pair.getValue());
				}
				// Pairs become a form-encoded POST body.
				builder.post(formBuilder.build());
			}

			Request request = builder.build();

			try {
				Response response = client.newCall(request).execute();
				// An error status (404, 500, ...) leaves data null, so onError is called.
				if (response.isSuccessful()) {
					data = response.body().string();
				} else {
					// Closing the unread body releases the connection.
					response.body().close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		callback.onProgressUpdate();
	}

	@Override
	protected void onPostExecute(String data) {
		if (data == null) {
			callback.onError();
			callback.onEnd();
		} else {
			
			callback.onPostExecute(data);
			
			callback.onEnd();
		}
	}

}
