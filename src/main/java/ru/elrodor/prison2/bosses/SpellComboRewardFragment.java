/*
 * Applies the rewards of a finished spell combo to the player's local state and lists them in a
 * frameless dialog. The Node constructor walks every reward element, adds each recognised type to
 * playerInfo or marks a collection item in collectionsInfo, and builds the text. onCreateView only
 * displays that text and, on a Battle host, calls addAllSpells first.
 */
package ru.elrodor.prison2.bosses;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.elrodor.prison2.R;
import ru.elrodor.prison2.Utils;
import ru.elrodor.prison2.collections.collectionsInfo;
import ru.elrodor.prison2.playerInfo;

/**
 * The lint check is suppressed because this fragment is built with a Node argument; the empty
 * constructor is for the system re-creating it, with an empty text.
 */
@SuppressLint("ValidFragment")
public class SpellComboRewardFragment extends DialogFragment {

	/**
	 * Filled once by the Node constructor and read by onCreateView.
	 */
	private StringBuffer text;

	public SpellComboRewardFragment() {
		text = new StringBuffer();
	}

	/**
	 * Rewards are applied when the object is built, so constructing it twice for the same node
	 * grants them twice.
	 */
	public SpellComboRewardFragment(Node comboNode) {
		setStyle(STYLE_NO_FRAME, 0);
		text = new StringBuffer();
		NodeList nList = ((Element) comboNode).getElementsByTagName("reward");
		int collections = 0;
		for (int i = 0; i < nList.getLength(); i++) {

			Node nNode = nList.item(i);

			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				final Element eElement = (Element) nNode;
				String type = eElement.getAttribute("type");
				// The amount is the text of the first child, so every reward element needs a text
				// child.
				String count = nNode.getFirstChild().getNodeValue();
				// Checks are independent and unlisted types are skipped; spell slots 0, 1 and 2
				// hold knife, gun and poison counts.
				if ("knife".equals(type)) {
					playerInfo.getInstance().getSpell()[0] += Utils.safeIntParse(count);
					text.append("Финок: ");
					text.append(count);
					text.append("\n");
				}
				if ("gun".equals(type)) {
					playerInfo.getInstance().getSpell()[1] += Utils.safeIntParse(count);
					text.append("Самопалов: ");
					text.append(count);
					text.append("\n");
				}
				if ("poison".equals(type)) {
					playerInfo.getInstance().getSpell()[2] += Utils.safeIntParse(count);

					text.append("Яда: ");
					text.append(count);
					text.append("\n");
				}
				if ("money".equals(type)) {
					playerInfo.getInstance().setMoney(playerInfo.getInstance().getMoney() + Utils.safeIntParse(count));
					text.append("Сигарет: ");
					text.append(count);
					text.append("\n");
				}
				if ("rating".equals(type)) {
					playerInfo.getInstance().setRating(playerInfo.getInstance().getRating() + Utils.safeIntParse(count));
					text.append("Авторитета: ");
					text.append(count);
					text.append("\n");
				}
				if ("collectionItem".equals(type)) {
					int cid = Utils.safeIntParse(eElement.getAttribute("cid"));
					int item = Utils.safeIntParse(count);
					// Both cid and the item number are 1-based: cid 2 with item 5 sets index 4 of
					// the second collection to 1.
					collectionsInfo.getInstance().getCollections().get(cid - 1).set(item - 1, 1);
					collections++;
				}
			}
		}
		// Collection items are summed into one line instead of being listed one by one.
		if (collections > 0) {
			text.append("Нычек: ");
			text.append(String.valueOf(collections));
			text.append("\n");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		// A Battle host refreshes its spells before the reward text is shown.
		if (activity instanceof Battle) {
			((Battle) activity).addAllSpells();
		}
		final View v = inflater.inflate(R.layout.boss_spell_combo_reward, null);
		if (v != null) {
			final TextView textview = (TextView) v.findViewById(R.id.text);
			textview.setText(text.toString());

			v.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		return v;
	}
}
