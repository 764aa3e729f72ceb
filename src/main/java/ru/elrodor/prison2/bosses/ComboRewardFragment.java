/*
 * A frameless dialog that shows a fixed combo reward text and closes on the exit button; it only
 * reports and changes no player values.
 */
package ru.elrodor.prison2.bosses;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.elrodor.prison2.R;

/**
 * Tells of the combo reward. Battle adds the 400 sugar and 850 money itself before showing this.
 */
public class ComboRewardFragment extends DialogFragment {

	public ComboRewardFragment() {
		// Theme 0 keeps the default theme for the no-frame style.
		setStyle(STYLE_NO_FRAME, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so it is not attached here; the fragment returns it and the
		// dialog hosts it.
		View v = inflater.inflate(R.layout.boss_spell_combo_reward, null);
		TextView textview = (TextView) v.findViewById(R.id.text);
		textview.setText("Комбо!\nСахара: 400\nСигарет: 850\n");

		v.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return v;
	}
}
