/*
 * A borderless dialog for editing the player's taunt. onCreateView fills the text field from
 * playerInfo and puts the cursor at the end. The OK button acts only when the text differs from
 * the stored taunt. In that case it writes the new text into playerInfo and sends "setTaunt"
 * through AppAsync, with the user and key taken from the hosting activity's intent extras. The
 * dialog closes whether or not anything was sent.
 */
package ru.elrodor.prison2.main;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.playerInfo;

public class TauntFragment extends DialogFragment implements View.OnClickListener {

    private ImageButton btnOK;
    private ImageButton btnCancel;
    private EditText texttaunt;


    public TauntFragment() {
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_taunt, null);
        btnOK = (ImageButton) v.findViewById(R.id.btnOK);
        btnCancel = (ImageButton) v.findViewById(R.id.btnCancel);
        texttaunt = (EditText) v.findViewById(R.id.texttaunt);
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        texttaunt.setText(playerInfo.getInstance().getTaunt());
        // Puts the cursor after the existing text so the player can keep typing.
        texttaunt.setSelection(texttaunt.getText().length());
        btnOK.setImageBitmap(Utils.buttonText("Сказать", getActivity()));
        btnCancel.setImageBitmap(Utils.buttonText("Отмена", getActivity()));

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnOK:
                // Unchanged text sends no request. The comparison is exact, so a change in case or
                // spacing alone counts as an edit.
                if (!texttaunt.getText().toString().equals(playerInfo.getInstance().getTaunt())) {
                    // The local taunt is updated before the request is built, and the "taunt"
                    // parameter is read back from playerInfo.
                    playerInfo.getInstance().setTaunt(texttaunt.getText().toString());

                    List<NameValuePair> nameValuePairs;
                    nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("user", getActivity()
                            .getIntent().getExtras().getString("ID")));
                    nameValuePairs.add(new BasicNameValuePair("key", getActivity()
                            .getIntent().getExtras().getString("PASS")));
                    nameValuePairs.add(new BasicNameValuePair("method", "setTaunt"));
                    nameValuePairs.add(new BasicNameValuePair("taunt",
                            playerInfo.getInstance().getTaunt()));
                    // EmptyCallback is passed, so this class does nothing with the server's reply.
                    new AppAsync(getActivity(), nameValuePairs,
                            new EmptyCallback(getActivity())).execute(Utils.randomize());
                }
                // Runs for both the changed and the unchanged case, so OK always closes the
                // dialog.
                dismiss();
                break;
            default:
                break;
        }
    }

}
