/*
 * Asks how many of a spell to use, with the spell's icon taken from the "spell" extra. ok returns
 * the spell and the typed count as string extras with RESULT_OK, or shows a toast when the field
 * is empty. cancel closes the screen without setting a result. Both take a View so they can act as
 * click handlers.
 */
package ru.elrodor.prison2.bosses;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;

public class spellCount extends Activity {
	private ImageButton btnOK;
	private ImageButton btnCancel;
	private EditText editSpellCount;
	private ImageView ivSpellCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			finish();
		}
		setContentView(R.layout.boss_spell_count);
		btnOK = (ImageButton) findViewById(R.id.btnSpellCountOK);
		btnCancel = (ImageButton) findViewById(R.id.btnSpellCountCancel);
		editSpellCount = (EditText) findViewById(R.id.editSpellCount);
		ivSpellCount = (ImageView) findViewById(R.id.ivSpellCount);

		btnOK.setImageBitmap(Utils.buttonText("Ударить", this));
		btnCancel.setImageBitmap(Utils.buttonText("Отмена", this));
		ivSpellCount.setImageResource(Utils.getResId("spell_icon"
				+ getIntent().getStringExtra("spell"), this, "drawable"));

		// Every touch event clears the field, so each tap starts a new entry.
		editSpellCount.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				
				((EditText) v).setText("");

				// Returning false lets the EditText still handle the touch, so focus and the
				// keyboard still work.
				return false;
			}
		});
	}

	public void ok(View v) {
		if (!editSpellCount.getText().toString().equals("")) {
			Intent intent = new Intent();
			intent.putExtra("spell", getIntent().getExtras().getString("spell"));
			// The count is passed as text, so the receiving screen has to parse it.
			intent.putExtra("count", "" + editSpellCount.getText());
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Utils.showToast(getApplicationContext(),"Сколько оружия слить?", -1);
		}
	}

	public void cancel(View v) {
		finish();
	}
}
