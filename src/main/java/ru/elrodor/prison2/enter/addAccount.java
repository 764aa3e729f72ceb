package ru.elrodor.prison2.enter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;

/**
 * Edits a login and a password. Started with the extras login, pass and pos to edit an account,
 * or with none to add one. Saving returns RESULT_OK with login, pass and the same pos; leaving
 * by back returns no data, so passManager changes nothing.
 */
public class addAccount extends Activity {
	private EditText login, pass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_account);

		login = (EditText) findViewById(R.id.login);
		pass = (EditText) findViewById(R.id.pass);

		login.setText(getIntent().getStringExtra("login"));
		pass.setText(getIntent().getStringExtra("pass"));

		ImageButton btnSave = (ImageButton) findViewById(R.id.save);
		btnSave.setImageBitmap(Utils.buttonText("Сохранить", this));
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("login", login.getText().toString());
				intent.putExtra("pass", pass.getText().toString());
				intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

}
