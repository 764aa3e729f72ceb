/*
 * Shows a dialog fragment that lets the player start the card game for free or buy a paid round.
 * onCreateView inflates the layout hidden, wires the three buttons and passes the "result"
 * argument to parsing(). That method reveals the layout only when the text parses as a document,
 * disables free play when canPlay is 0, and disables the paid button when the player has no
 * diamonds. The free button starts Cards with the host's ID and PASS extras. The paid button opens
 * a confirmation that sends cardGameBuy, handled by the callback built in onAttach.
 */
package ru.elrodor.prison2.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;

import ru.elrodor.prison2.AppAsync;
import ru.elrodor.prison2.Callback;
import ru.elrodor.prison2.EmptyCallback;
import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.main.MainScreenActivity;
import ru.elrodor.prison2.parsing;
import ru.elrodor.prison2.playerInfo;

public class ChangeCardModeFragment extends DialogFragment implements
		OnClickListener {
	private ImageView btnExit;
	private RelativeLayout layout;
	private ImageButton btnFree;
	private ImageButton btnDiamond;
	/**
	 * Created in onAttach with the attached activity, so it already exists when onCreateView wires
	 * the buttons.
	 */
	private Callback cardGameBuyCallback;

	public ChangeCardModeFragment() {
		// STYLE_NO_FRAME drops the standard dialog frame around the inflated layout.
		this.setStyle(DialogFragment.STYLE_NO_FRAME, 0);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.cards_change_mode, container,
				true);

		layout = (RelativeLayout) v.findViewById(R.id.layout);
		btnFree = (ImageButton) v.findViewById(R.id.btnFree);
		btnDiamond = (ImageButton) v.findViewById(R.id.btnDiamond);
		btnExit = (ImageView) v.findViewById(R.id.exit);
		// Both stay hidden until parsing() accepts the server reply, so an unusable reply closes
		// the dialog without ever showing the choices.
		layout.setVisibility(View.GONE);
		btnExit.setVisibility(View.GONE);
		btnFree.setImageBitmap(Utils.buttonText(
				"Играть бесплатно", getActivity()));
		btnDiamond.setImageBitmap(Utils.buttonText(
				"Играть за рубль", getActivity()));
		btnExit.setOnClickListener(this);
		btnFree.setOnClickListener(this);
		btnDiamond.setOnClickListener(this);
		// The caller must put the server reply under the key result in the fragment's arguments.
		parsing(getArguments().getString("result"));
		return v;
	}

	@Override
	public void onAttach(final Activity activity) {
		// Result 0 stores diamondsLeft, calls insert on the host, and enables the free button so
		// the bought round starts from it; results 7 and 6 only show messages.
		cardGameBuyCallback = new EmptyCallback(activity) {

			@Override
			public void onPostExecute(final String result) {
				final Document doc = parsing.createDocument(result);
				if (doc != null) {
					final String str = parsing.getTextContent("result",
							doc.getDocumentElement());
					if (str.equals("0")) {
						playerInfo.getInstance().setDiamond(
								Utils.safeIntParse(parsing.getTextContent(
										"diamondsLeft", doc.getDocumentElement())));
						((MainScreenActivity) ChangeCardModeFragment.this.getActivity()).insert();
						Utils.ActiveButton(btnFree, true);
					}
					if (str.equals("7")) {
						Utils.showToast(ChangeCardModeFragment.this.getActivity(),
								"Нет ни рубля", -1);
					}
					if (str.equals("6")) {
						Utils.showToast(ChangeCardModeFragment.this.getActivity(),
								"Можно играть бесплатно", -1);
					}
				} else {
					onError();
				}
			}
		};
		super.onAttach(activity);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.exit:
			dismiss();
			break;
		case R.id.btnFree:

			// Cards reads these same two extras to sign its requests.
			final Intent intent = new Intent(getActivity(), Cards.class);
			intent.putExtra("PASS", getActivity().getIntent()
					.getStringExtra("PASS"));
			intent.putExtra("ID",
					getActivity().getIntent().getStringExtra("ID"));
			startActivity(intent);
			dismiss();
			break;
		case R.id.btnDiamond:
			createDialog();
			break;
		}
	}

	public void parsing(final String result) {
		final Document doc = parsing.createDocument(result);
		// The diamond check runs before the document is checked, so it applies even when the reply
		// is unusable.
		if (playerInfo.getInstance().getDiamond() == 0) {
			Utils.ActiveButton(btnDiamond, false);
		}
		if (doc != null) {
			final String str = parsing.getTextContent("canPlay",
					doc.getDocumentElement());
			// Only an exact 0 disables free play; any other value leaves the button active.
			if ("0".equals(str))
				Utils.ActiveButton(btnFree, false);
			layout.setVisibility(View.VISIBLE);
			btnExit.setVisibility(View.VISIBLE);
		} else {
			Utils.showToast(getActivity(),
					"Проблемы с сервером", -1);
			dismiss();
		}

	}

	public Dialog createDialog() {

		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("Внимание")
				.setMessage("Одна игра = один рубль")
				.setPositiveButton("Играть",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								// The purchase request carries only the credentials and the method
								// cardGameBuy.
								final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
										2);
								nameValuePairs.add(new BasicNameValuePair(
										"user", getActivity().getIntent()
												.getStringExtra("ID")));
								nameValuePairs.add(new BasicNameValuePair(
										"key", getActivity().getIntent()
												.getStringExtra("PASS")));
								nameValuePairs.add(new BasicNameValuePair(
										"method", "cardGameBuy"));
								new AppAsync(getActivity(), nameValuePairs,
										cardGameBuyCallback).execute(Utils
										.randomize());

								dialog.dismiss();
							}
						})
				.setNegativeButton("Отмена",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								dialog.dismiss();
							}
						}).create();
		// The dialog is shown here; onClick ignores the returned reference.
		dialog.show();
		return dialog;
	}
}
