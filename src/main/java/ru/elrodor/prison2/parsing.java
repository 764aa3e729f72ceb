/*
 * Static helpers over game server replies. The regex helpers find tags by name in raw XML text and
 * return an empty string for a missing tag instead of failing on malformed markup. SpellParse and
 * getTextContent work on DOM trees, with createDocument giving null on any parse error.
 * ChestRaceInfoParsing fills a ChestRaceInfo from JSON and returns it even when parsing fails.
 */
package ru.elrodor.prison2;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import ru.elrodor.prison2.chestrace.ChestRaceInfo;

/**
 * Reads the game server's replies: XML tags by name, and the chest race's JSON.
 */
public class parsing {

	/**
	 * Group 1 takes any attributes and group 2 the body; the tag must be followed by whitespace or
	 * '>', so "boss" does not match "<bossId>". DOTALL lets the body span lines and the lazy body
	 * ends at the first closing tag, so nested same-name tags cut short: "<a><a>x</a></a>" gives
	 * "<a>x".
	 */
	private static Matcher element(String xml, String tag) {
		return Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + ">",
				Pattern.DOTALL).matcher(xml);
	}

	// текст первого тега, "" если тега нет
	public static String xmlParse(String xml, String tag) {
		Matcher m = element(xml, tag);
		// Entities in the body are decoded, e.g. "&amp;" becomes "&".
		return m.find() ? StringEscapeUtils.unescapeXml(m.group(2)) : "";
	}

	public static Map<String, String> xmlParseAll(String xml, ArrayList<String> tags) {
		Map<String, String> result = new HashMap<String, String>();
		for (String tag : tags) {
			// A repeated tag name ends up as one key.
			result.put(tag, xmlParse(xml, tag));
		}
		return result;
	}

	// текст тега в каждом элементе группы, по порядку
	public static ArrayList<String> xmlParseGroup(String xml, String group, String tag) {
		ArrayList<String> result = new ArrayList<String>();
		Matcher m = element(xml, group);
		// A group element without the tag adds "", so the list has one entry for every group
		// element.
		while (m.find()) {
			result.add(xmlParse(m.group(2), tag));
		}
		return result;
	}

	/**
	 * In the index-th group element, maps each item's "type" attribute to its text, e.g.
	 * &lt;rewards&gt;&lt;reward type="money"&gt;100&lt;/reward&gt;&lt;/rewards&gt; gives money -> 100.
	 */
	public static Map<String, String> SpellParse(String xml, String group, String item, int index) {
		Map<String, String> result = new HashMap<String, String>();
		Document doc = createDocument(xml);
		if (doc == null) {
			return result;
		}
		// An index past the last group gives null, and then an empty map.
		Node groupNode = doc.getElementsByTagName(group).item(index);
		if (groupNode != null) {
			// Searches all descendants, not only direct children.
			NodeList items = ((Element) groupNode).getElementsByTagName(item);
			for (int i = 0; i < items.getLength(); i++) {
				Element e = (Element) items.item(i);
				// A missing type attribute gives the key ""; for a repeated type the last item
				// wins.
				result.put(e.getAttribute("type"), e.getTextContent());
			}
		}
		return result;
	}

	public static Document createDocument(String str) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(str)));
		} catch (Exception e) {
			e.printStackTrace();
			// Callers receive null for any input that fails to parse.
			return null;
		}
	}

	public static String getTextContent(String tag, Node node) {
		Node n = ((Element) node).getElementsByTagName(tag).item(0);
		// The node must be an Element; with no such descendant the result is "".
		return n == null ? "" : n.getTextContent();
	}

	/**
	 * {"code":0, "assign_ts", "accept_ts", "progress", "name", "tasks":[{"id", "target",
	 * "progress"}], "opponents":[{"name", "progress"}]}; absent fields keep their defaults.
	 */
	public static ChestRaceInfo ChestRaceInfoParsing(String json) {
		ChestRaceInfo info = new ChestRaceInfo();
		try {
			JSONObject obj = (JSONObject) new JSONParser().parse(json);
			// An absent key reaches safeIntParse as the text "null".
			info.setAssignTS(Utils.safeIntParse(String.valueOf(obj.get("assign_ts"))));
			info.setAcceptTS(Utils.safeIntParse(String.valueOf(obj.get("accept_ts"))));
			info.setProgress(Utils.safeFloatParse(String.valueOf(obj.get("progress"))));
			// name stays null when absent.
			info.setName((String) obj.get("name"));
			JSONArray tasks = (JSONArray) obj.get("tasks");
			if (tasks != null) {
				for (Object t : tasks) {
					JSONObject task = (JSONObject) t;
					ArrayList<Integer> element = new ArrayList<Integer>();
					element.add(Utils.safeIntParse(String.valueOf(task.get("id"))));
					element.add(Utils.safeIntParse(String.valueOf(task.get("target"))));
					element.add(Utils.safeIntParse(String.valueOf(task.get("progress"))));
					// Each task is stored as the list [id, target, progress].
					info.setChestTaskElement(element);
				}
			}
			JSONArray opponents = (JSONArray) obj.get("opponents");
			if (opponents != null) {
				for (Object o : opponents) {
					JSONObject opponent = (JSONObject) o;
					ArrayList<Object> element = new ArrayList<Object>();
					element.add(opponent.get("name"));
					// Each opponent is stored as [name, progress as Float].
					element.add(Float.valueOf(Utils.safeFloatParse(String.valueOf(opponent.get("progress")))));
					info.setOpponentElement(element);
				}
			}
		} catch (ParseException e) {
			// Fields set before the parse error stay, and the partly filled info is still
			// returned.
			e.printStackTrace();
		}
		return info;
	}
}
