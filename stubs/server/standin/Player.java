// Stand-in game server: one player's state as the game server keeps it, the values the app reads
// and changes. Not the real server's model.
//
// Game makes one Player per user on first use; every player starts from the same state below,
// chosen so that every job of the app can run (enough money, diamonds, soap and weapons, keys
// for every boss, a few collection items, rating above 3000). Section files read and change the
// public fields and keep anything else they need in extra.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Player {

	/** Bosses have ids 1..71 (bosses/model/BossFactory, BossContainer.BOSS_COUNT). */
	public static final int BOSS_COUNT = 71;
	/** Collections have ids 1..150 (collections/collectionsInfo); prison p holds ids 3p-2..3p. */
	public static final int COLLECTION_COUNT = 150;
	/** Items per collection, numbered 1..7. */
	public static final int ITEMS = 7;

	public final String uid;

	public int rating = 3500;
	public int money = 50000;
	public int diamond = 500;
	public int sugar = 3000;
	public int toilet_paper = 500;
	public int soap = 200;
	public int energy = 150;
	public String taunt = "Не кашляй";

	/** Weapon counts: 0 knife, 1 gun, 2 poison (spell ids 4, 5, 6). */
	public int[] spells = { 10, 10, 10 };
	/** Talents 0..4 (0: the kick, spell 7, is open when above 0; 1..4 shorten cooldowns). */
	public int[] talents = { 1, 2, 2, 2, 2 };
	/** Last attack, Unix seconds, on bosses 12, 13 and 22 (slots 0, 1, 2); long past at start. */
	public long[] lastAttack = { 1500000000L, 1500000000L, 1500000000L };
	/** Gear level (above the 50/70/100 the timed bosses need). */
	public int coolCraft = 120;

	/** Keys and wins per boss, indexed by boss id (index 0 unused). */
	public int[] bossKeys = new int[BOSS_COUNT + 1];
	public int[] bossWins = new int[BOSS_COUNT + 1];

	/** Item counts, [collection id][item number], both 1-based (index 0 unused). */
	public int[][] collections = new int[COLLECTION_COUNT + 1][ITEMS + 1];
	/** Wished items as {collection id, item number}, in the order added (the app allows 10). */
	public List<int[]> wishList = new ArrayList<>();
	/** Times each collection was collected, indexed by collection id. */
	public int[] collectionLevels = new int[COLLECTION_COUNT + 1];

	public boolean dailyBonusAvailable = true;
	/** Days in a row the daily bonus was taken; the app sends it back as "count". */
	public int dailyBonusCount = 1;

	/** The pending special offer, null when none. */
	public Offer offer = new Offer();

	/** Free room for sections to keep their own state. */
	public final Map<String, Object> extra = new HashMap<>();

	/** A special offer as main/SpecialOfferFragment shows it. */
	public static class Offer {
		public int id = 7;
		/** Seconds left. */
		public int duration = 3600;
		/** Reward type -> amount, in display order (rating, sigs, diamonds, sugar, toiletpaper, soap, poison, bonusSale). */
		public Map<String, Integer> rewards = new LinkedHashMap<>();
		/** Currency -> price (sigs, soap, sugar, diamonds, toiletpaper); the app uses one entry. */
		public Map<String, Integer> price = new LinkedHashMap<>();

		public Offer() {
			rewards.put("sigs", 5000);
			rewards.put("sugar", 300);
			rewards.put("poison", 3);
			rewards.put("bonusSale", 1);
			price.put("soap", 20);
		}
	}

	public Player(String uid) {
		this.uid = uid;
		for (int id = 1; id <= BOSS_COUNT; id++) {
			bossKeys[id] = 5;
		}
		bossWins[1] = 1;
		collections[1] = new int[] { 0, 2, 1, 1, 3, 1, 1, 2 };
		collections[2] = new int[] { 0, 1, 0, 2, 0, 1, 0, 0 };
		collections[28] = new int[] { 0, 1, 1, 1, 1, 1, 1, 0 };
		collectionLevels[3] = 1;
		wishList.add(new int[] { 2, 2 });
	}
}
