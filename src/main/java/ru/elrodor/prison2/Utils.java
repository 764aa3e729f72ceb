/*
 * Static helpers shared across the app: parsing strings to numbers without throwing, formatting
 * times and grouped numbers, building styled text views and bitmaps, toasts, progress bar and
 * tiled backgrounds, reading text assets, logging long strings and picking a server base URL. The
 * parse and decode helpers catch format errors, print the stack trace and fall back to 0 or the
 * input. The only shared state is two static fields: a single Toast reused by every showToast call
 * and a static friend list.
 */
package ru.elrodor.prison2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qwerjk.better_text.MagicTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Random;

public class Utils {
	
	/**
	 * A network that is still connecting counts as connected; no active network returns false.
	 */
	public static boolean hasInternetConnect(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Acts only when the enabled state actually changes, so repeated calls do not stack filters.
	 * Disabling greys the background with a zero-saturation colour matrix, and enabling removes
	 * that filter.
	 */
	public static void ActiveButton(ImageButton b, boolean active) {
		if (active) {
			if (!b.isEnabled()) {
				b.getBackground().setColorFilter(null);		
				b.setEnabled(true);
			}
		} else {
			if (b.isEnabled()) {
				ColorMatrix ma = new ColorMatrix();
				ma.setSaturation(0);
				b.setEnabled(false);		
				b.getBackground().setColorFilter(new ColorMatrixColorFilter(ma));	
			}
		}
	}

	/**
	 * Reused by showToast, so each new toast replaces the content of the previous one instead of
	 * queueing.
	 */
	public static Toast currentToast;
	
	/**
	 * Null or unparsable input yields 0.0, so a real zero and a bad value cannot be told apart.
	 */
	public static float safeFloatParse(String str) {
		float value = 0;
		if (str != null) {
			try {
				value = Float.parseFloat(str);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	/**
	 * Null or empty input returns 0 without an exception; other bad input is caught and also gives
	 * 0.
	 */
	public static int safeIntParse(String str) {
		int value = 0;
		try {
			if (str != null && !str.equals(""))
			value = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public static long safeLongParse(String str) {
		long value = 0;
		try {
			// Long.parseLong(null) throws NumberFormatException, so null also ends up as 0 here.
			value = Long.parseLong(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static ArrayList<Integer> safeIntParse(ArrayList<String> strings) {
		ArrayList<Integer> ints = new ArrayList<Integer>();
		try {
			// Parsing stops at the first bad entry and the list holds only the values before it,
			// e.g. ["1","x","3"] gives [1]. A null list is not caught.
			for (String s : strings) ints.add(Integer.parseInt(s));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return ints;
	}

	public static String randomize() {
		String[] urls = {
				"203.0.113.10",
				"203.0.113.11",
				"203.0.113.12",
				"203.0.113.13" };

		Random r = new Random();
		// One server is picked at random on each call, unless the system property prison.server
		// names the one to use. The result ends in "?" so query parameters can be appended directly.
		return "http://" + System.getProperty("prison.server", urls[r.nextInt(urls.length)])
				+ "/prison/universal.php?";

	}

	// показывает тост.текст и\или иконку
	public static void showToast(Context ctx, String text, int res) {
		if (currentToast == null) {
		currentToast = new Toast(ctx);
		}
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_layout,
				null);
		// иконка
		ImageView imageview = (ImageView) layout.findViewById(R.id.lbl); // картинка
		// -1 means no icon.
		if (res == -1)
			imageview.setVisibility(View.GONE);
		else
			imageview.setImageResource(res);
		// текст
		TextView textview = (TextView) layout.findViewById(R.id.text);
		// With no text, a bare ImageView replaces the inflated layout; the layout is built but
		// discarded.
		if (text == null) {
			textview.setVisibility(View.GONE);
			ImageView onlyImage = new ImageView(ctx);
			onlyImage.setImageResource(res);
			currentToast.setView(onlyImage);
		} else {
			textview.setText(text);
			currentToast.setView(layout);
		}
		// показываем
		currentToast.setDuration(Toast.LENGTH_LONG);
		currentToast.show();
	}

	/**
	 * Treats elapsed as milliseconds. For example 3725000 gives 3725 s, hours 1, minutes 125/60 =
	 * 2, seconds 125 % 60 = 5, so "1:02:05". Hours are not wrapped at 24.
	 */
	public static String getDate(int elapsed) {
		int hours = elapsed / 1000 / 3600;
		int minutes = (elapsed / 1000 % 3600) / 60;
		int seconds = elapsed / 1000 % 3600 % 60;

		return String.format("%d:%02d:%02d", hours, minutes, seconds);
	}

	public static int getResId(String ResName, Context ctx, String resType) {
		// getIdentifier returns 0 for an unknown name; -1 only comes back if the lookup throws.
		int resId = -1;
		try {
			resId = ctx.getResources().getIdentifier(ResName, resType,
					ctx.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resId;
	}

	public static String formatPoint(Number n) {

		DecimalFormat fmt = new DecimalFormat();
		DecimalFormatSymbols fmts = new DecimalFormatSymbols();
		// Digits are grouped in threes with a dot, e.g. 1234567 becomes "1.234.567".
		fmts.setGroupingSeparator('.');
		fmt.setGroupingSize(3);
		fmt.setGroupingUsed(true);
		fmt.setDecimalFormatSymbols(fmts);
		return fmt.format(n);
	}

	public static Bitmap buttonText(String str, Context ctx) {
		Resources res = ctx.getResources(); // use resources to get from colors.xml
		MagicTextView label = new MagicTextView(ctx);
		label.addInnerShadow(1, 0, 1, res.getColor(R.color.InnerMagicTextColor));
		label.addOuterShadow(0, 0, .5f, res.getColor(R.color.OuterMagicTextColor));
		label.setTextColor(res.getColor(R.color.MagicTextColor));
		label.setTypeface(null, Typeface.BOLD);
		
		float scale = ctx.getResources().getDisplayMetrics().density;
		float size = ctx.getResources().getDimension(R.dimen.ButtonTextSize);
		// setTextSize(float) reads its argument as scaled pixels, so the pixel dimension is
		// divided by density to avoid scaling it twice.
		float dpsize = size / scale; // pixel to dip scale
		label.setTextSize(dpsize);
		label.setText(str);
		label.setDrawingCacheEnabled(true);
		// Unspecified specs let the label take its natural text size, and layout must run before
		// the drawing cache can be built.
		label.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
		label.buildDrawingCache(true);
		// The cache bitmap is copied so it survives disabling the cache on the next line.
		Bitmap b = Bitmap.createBitmap(label.getDrawingCache());
		label.setDrawingCacheEnabled(false); // clear drawing cache

		return b;
	}

	/**
	 * Returns the input unchanged if decoding fails, including a malformed % escape, and returns
	 * null for null.
	 */
	public static String Decode(String str) {
		try {
			str = URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return str;
	}

	public static void displayText(final Context ctx, final TextView textview, final String text) {
		((Activity) ctx).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						textview.setText(text);
					}
				});
	}

	public static ArrayList<Friend> friends;

	public static TextView makeTabIndicator(String text, Context ctx) {

		// layout params for tabs
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		params.setMargins(1, 0, 1, 0);
		// Ordinary tabs get weight 1 and share the row equally, while the "#" tab keeps
		// wrap-content width with weight 0.4.
		if (!text.equals("#"))
			params.width = 1; // minimal width, so that the weight takes effect
		else
			params.weight = 0.4f;

		MagicTextView label = new MagicTextView(ctx);
		label.addInnerShadow(1, 0, 1, ctx.getResources().getColor(R.color.InnerMagicTextColor));
		label.addOuterShadow(0, 0, .5f, ctx.getResources().getColor(R.color.OuterMagicTextColor));
		label.setTextColor(ctx.getResources().getColor(R.color.MagicTextColor));
		label.setTypeface(null, Typeface.BOLD);

		label.setTextSize(12);
		label.setSingleLine();
		label.setText(text);
		label.setLayoutParams(params);
		label.setGravity(Gravity.CENTER);
		label.setBackgroundResource(R.drawable.tab_indicator);

		return label;
	}

	public static void longInfo(String tag, String str) {
		// Logs in pieces of at most 4000 characters, recursing on the rest, e.g. 9000 characters
		// go out as 4000, 4000 and 1000. Null input throws.
		if (str.length() > 4000) {
			Log.d(tag, str.substring(0, 4000));
			longInfo(tag, str.substring(4000));
		} else
			Log.d(tag, str);
	}

	public static String txtToString(Context context, String assetName) {
		StringBuilder string = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));
			// Every line gets a trailing newline, even the last. On an IOException the text read
			// so far is returned.
			String line = reader.readLine();
			while (line != null) {
				string.append(line);
				string.append("\n");
				line = reader.readLine();
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return string.toString();
	}
	
	 final public static String timeUrl = "http://time100.ru/api.php";

	public static void setStyleProgressBar(ProgressBar bar,Context ctx) {
	//больше градиентов
		BitmapDrawable bd = (BitmapDrawable) ctx.getResources().getDrawable(R.drawable.stripe_bg);
		// Repeat tiling makes the stripe bitmap fill the bar instead of stretching.
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		// 5 dp converted to pixels, used as the corner radius of both gradients.
		float h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());

		GradientDrawable gdProgress = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xFF80B75A, 0xAA196219, 0xFF008000 });
		gdProgress.setCornerRadius(h);

		GradientDrawable gdBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xFF9D9E9D, 0xFF5A5D5A, 0xFF747674 });
		gdBackground.setCornerRadius(h);

		// Both progress layers are clipped from the left, so the gradient and the stripes grow
		// together with the bar's level.
		ClipDrawable gdClip = new ClipDrawable(gdProgress, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		ClipDrawable gdClip2 = new ClipDrawable(bd, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		Drawable[] progressDrawables = { gdClip, gdClip2 };
		LayerDrawable progressLayer = new LayerDrawable(progressDrawables);

		Drawable[] backgroundDrawables = { gdBackground, progressLayer };
		LayerDrawable backgroundLayer = new LayerDrawable(backgroundDrawables);
		// These ids let ProgressBar find the track and the layer whose level follows progress.
		backgroundLayer.setId(0, android.R.id.background);
		backgroundLayer.setId(1, android.R.id.progress);
		bar.setProgressDrawable(backgroundLayer);
	}
	
	/**
	* Фикс для повторяющихся задников
	*/
	public static void fixBackgroundRepeat(View view) {
	    if (view != null) {
	    	Drawable bg = view.getBackground();
	        if (bg != null) {
	            if (bg instanceof BitmapDrawable) {
	                BitmapDrawable bmp = (BitmapDrawable) bg;
	                // Mutating first keeps the tiling change from reaching other views that share
	                // the same drawable state.
	                bmp.mutate(); // make sure that we aren't sharing state anymore
	                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	            }
	        }
	    }
	}
}
