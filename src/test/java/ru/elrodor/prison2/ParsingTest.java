/*
 * Exercises the static helpers of parsing against one fixed XML reply and one JSON chest-race
 * reply. It covers single tags, several tags at once, repeated groups read in document order and
 * reward maps keyed by an attribute. It also covers what each helper returns for text that is not
 * XML or JSON, where empty results are given rather than exceptions.
 */
package ru.elrodor.prison2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;

import ru.elrodor.prison2.chestrace.ChestRaceInfo;

public class ParsingTest {

	/**
	 * The second mission has no missionText, and rewards are told apart only by their type
	 * attribute. This gives the group and attribute lookups each a gap to handle.
	 */
	private static final String REPLY = "<data><result>0</result><msg>a &amp; b</msg>"
			+ "<mission><allTick>7</allTick><missionText>one</missionText></mission>"
			+ "<mission><allTick>3</allTick></mission>"
			+ "<rewards><reward type=\"money\">100</reward><reward type=\"rating\">5</reward></rewards></data>";

	@Test
	public void tagPresentOrAbsent() {
		assertEquals("0", parsing.xmlParse(REPLY, "result"));
		assertEquals("a & b", parsing.xmlParse(REPLY, "msg"));
		// A missing tag yields an empty string, not null, both from xmlParse and as a value in
		// xmlParseAll's map.
		assertEquals("", parsing.xmlParse(REPLY, "code"));
		Map<String, String> all = parsing.xmlParseAll(REPLY, new ArrayList<String>(Arrays.asList("result", "code")));
		assertEquals("0", all.get("result"));
		assertEquals("", all.get("code"));
	}

	@Test
	public void groupValuesInOrder() {
		assertEquals(Arrays.asList("7", "3"), parsing.xmlParseGroup(REPLY, "mission", "allTick"));
		// The second mission's absent missionText keeps its slot as "", so the list stays aligned
		// with the missions: index 1 is the second mission.
		assertEquals(Arrays.asList("one", ""), parsing.xmlParseGroup(REPLY, "mission", "missionText"));
		Map<String, String> rewards = parsing.SpellParse(REPLY, "rewards", "reward", 0);
		assertEquals("100", rewards.get("money"));
		assertEquals("5", rewards.get("rating"));
	}

	@Test
	public void replyThatIsNotXml() {
		// createDocument gives null for a body that is not XML, such as a server error text.
		// xmlParse then returns "" and SpellParse returns an empty map, even for a truncated tag
		// like "<data".
		assertNull(parsing.createDocument("Проблемы с сервером"));
		assertEquals("", parsing.xmlParse("Проблемы с сервером", "result"));
		assertEquals(0, parsing.SpellParse("<data", "rewards", "reward", 0).size());
		Document doc = parsing.createDocument(REPLY);
		assertEquals("0", parsing.getTextContent("result", doc.getDocumentElement()));
		assertEquals("", parsing.getTextContent("code", doc.getDocumentElement()));
	}

	@Test
	public void chestRaceJson() {
		ChestRaceInfo info = parsing.ChestRaceInfoParsing("{\"code\":0,\"assign_ts\":10,\"accept_ts\":0,\"name\":\"me\","
				+ "\"progress\":0.5,\"tasks\":[{\"id\":2,\"target\":9,\"progress\":4}],\"opponents\":[{\"name\":\"x\",\"progress\":1}]}");
		assertEquals(10, info.getAssignTS());
		assertEquals(0, info.getAcceptTS());
		// Each chest task comes back as a list of id, target and progress in that order: 2, 9, 4
		// from the JSON above.
		assertEquals(Arrays.asList(2, 9, 4), info.getChestTasks().get(0));
		assertEquals(1f, ((Float) info.getOpponents().get(0).get(1)).floatValue(), 0);
		// Unparsable JSON still yields an info object, with its timestamps left at zero.
		assertEquals(0, parsing.ChestRaceInfoParsing("not json").getAssignTS());
	}
}
