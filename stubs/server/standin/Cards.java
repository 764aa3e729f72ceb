// Stand-in game server, section Cards: its methods are registered here (see Game). Not the real
// server: answers from the Player's state and the request.
//
// The card game as cards/ChangeCardModeFragment and cards/Cards use it (XML replies):
//   cardGamePlay   result 1 when the player already played today; else deals a game: result 0,
//                  cardLeft, cardRight (1..13, drawables card_N), cheatsLeft, gameCount
//   cardGameCheat  card=l|r: result 1 with no game in progress; 3 with no cheats left or for the
//                  left card below level 1 (game count under 10); else that card is dealt anew
//                  (never the same value): result 0, cardLeft, cardRight, cheatsLeft
//   cardGameFinish result 1 with no game in progress; else the game ends and pays
//                  100 * (left + right) money and left + right rating: result 0 and
//                  <rewards><reward type="money">..</reward><reward type="rating">..</reward></rewards>;
//                  the game count grows by one
//   cardGameBuy    result 7 without a diamond; 6 when the player may still play free today; else
//                  one diamond buys one more game today: result 0, diamondsLeft
// Rules: one free game a day; a game has 1 + level cheats (level = game count / 10). Cards are
// dealt from the uid, the game count and the number of cards dealt so far, so nothing is random.
// A new player's game count is 14 (level 1) when his uid is odd and 0 when it is even (1001 and
// 1003 start at level 1, 1002 is a beginner).
// State in Player.extra: cards.count (Integer), cards.game (int[] left, right, cheats left, cards
// dealt; absent when no game is in progress), cards.day (the day of the last game played) and
// cards.playedToday (Boolean, also read by Main's cardGameState).
package standin;

import java.time.LocalDate;
import java.util.Map;

public class Cards {

	static {
		Game.register("cardGamePlay", Cards::play);
		Game.register("cardGameCheat", Cards::cheat);
		Game.register("cardGameFinish", Cards::finish);
		Game.register("cardGameBuy", Cards::buy);
	}

	private static String play(Player p, Map<String, String> form) {
		if (playedToday(p)) {
			return data("<result>1</result>");
		}
		int count = count(p);
		int[] game = { deal(p, 0), deal(p, 1), 1 + count / 10, 2 };
		p.extra.put("cards.game", game);
		p.extra.put("cards.day", LocalDate.now().toString());
		p.extra.put("cards.playedToday", Boolean.TRUE);
		return data("<result>0</result>" + cards(game) + "<gameCount>" + count + "</gameCount>");
	}

	private static String cheat(Player p, Map<String, String> form) {
		int[] game = (int[]) p.extra.get("cards.game");
		if (game == null) {
			return data("<result>1</result>");
		}
		boolean left = "l".equals(form.get("card"));
		if (game[2] == 0 || left && count(p) < 10) {
			return data("<result>3</result>");
		}
		int side = left ? 0 : 1;
		int card = deal(p, game[3]++);
		game[side] = card == game[side] ? card % 13 + 1 : card;
		game[2]--;
		return data("<result>0</result>" + cards(game));
	}

	private static String finish(Player p, Map<String, String> form) {
		int[] game = (int[]) p.extra.remove("cards.game");
		if (game == null) {
			return data("<result>1</result>");
		}
		int sum = game[0] + game[1];
		p.money += 100 * sum;
		p.rating += sum;
		p.extra.put("cards.count", count(p) + 1);
		return data("<result>0</result><rewards><reward type=\"money\">" + 100 * sum
				+ "</reward><reward type=\"rating\">" + sum + "</reward></rewards>");
	}

	private static String buy(Player p, Map<String, String> form) {
		if (p.diamond < 1) {
			return data("<result>7</result>");
		}
		if (!playedToday(p)) {
			return data("<result>6</result>");
		}
		p.diamond--;
		p.extra.put("cards.playedToday", Boolean.FALSE);
		return data("<result>0</result><diamondsLeft>" + p.diamond + "</diamondsLeft>");
	}

	/** Whether the player's game today is used up; a flag from an earlier day is cleared. */
	private static boolean playedToday(Player p) {
		if (!LocalDate.now().toString().equals(p.extra.get("cards.day"))) {
			p.extra.put("cards.playedToday", Boolean.FALSE);
		}
		return Boolean.TRUE.equals(p.extra.get("cards.playedToday"));
	}

	private static int count(Player p) {
		return (Integer) p.extra.computeIfAbsent("cards.count", k -> Long.parseLong(p.uid) % 2 == 1 ? 14 : 0);
	}

	/** The n-th card of the player's current game, 1..13. */
	private static int deal(Player p, int n) {
		return 1 + Math.floorMod(p.uid.hashCode() * 31 + count(p) * 7 + n * 5, 13);
	}

	private static String cards(int[] game) {
		return "<cardLeft>" + game[0] + "</cardLeft><cardRight>" + game[1] + "</cardRight><cheatsLeft>" + game[2]
				+ "</cheatsLeft>";
	}

	private static String data(String body) {
		return "<data>" + body + "</data>";
	}
}
