// Stand-in game server, section Friends: its methods are registered here (see Game). Not the real
// server: answers from the Player's state and the request.
//
// The methods FriendListOneChoice sends from a friend's quick actions; each answers
// <data><code>..</code></data>, the code its callback maps to a message:
//   voteForFriend (friend_uid, vote 5 or 2): 0, or 1 when the player already voted for that
//     friend today (either vote counts)
//   sendPresent (recipients = one uid, present_id): 0, or 1 when the player already sent that
//     friend a present today
//   challengeToDuel (enemy): 20 when the player has less than 50 money; otherwise 0 with
//     <win>1</win> or <win>0</win>. A duel is fought for money ("папиры"): the challenger wins
//     when he has at least as much money as the enemy (ties go to the challenger). Either way
//     he pays 50; a win also gives him 7 rating. The enemy's state is read, not changed.
// Today's votes and presents are kept in Player.extra under "friends.votes.<day>" and
// "friends.presents.<day>" (day = LocalDate.now()), as sets of friend uids.
package standin;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

public class Friends {

	static final int DUEL_PRICE = 50;
	static final int DUEL_RATING = 7;

	static {
		Game.register("voteForFriend", (p, form) -> code(today(p, "votes").add(form.get("friend_uid")) ? 0 : 1));
		Game.register("sendPresent", (p, form) -> code(today(p, "presents").add(form.get("recipients")) ? 0 : 1));
		Game.register("challengeToDuel", (p, form) -> {
			if (p.money < DUEL_PRICE) {
				return code(20);
			}
			boolean win = p.money >= Game.player(form.get("enemy")).money;
			p.money -= DUEL_PRICE;
			if (win) {
				p.rating += DUEL_RATING;
			}
			return "<data><code>0</code><win>" + (win ? 1 : 0) + "</win></data>";
		});
	}

	/** The friend uids the player has done kind with today. */
	@SuppressWarnings("unchecked")
	private static Set<String> today(Player p, String kind) {
		return (Set<String>) p.extra.computeIfAbsent("friends." + kind + "." + LocalDate.now(), k -> new HashSet<String>());
	}

	private static String code(int code) {
		return "<data><code>" + code + "</code></data>";
	}
}
