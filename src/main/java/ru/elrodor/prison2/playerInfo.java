/*
 * A single shared holder for the signed-in player's resources, weapon counts, talents, last-attack
 * times, coolCraft value and boss container. getInstance creates it on first use through a holder
 * class, and the constructor prepares five talent slots and the bosses. The arrays and lists are
 * handed out directly, so callers such as the main screen's load change the shared state in place.
 */
package ru.elrodor.prison2;

import java.util.ArrayList;

import ru.elrodor.prison2.bosses.model.BossContainer;

/**
 * Shared state of the signed-in player, filled by the main screen's load and changed by every
 * section.
 */
public class playerInfo {

	private int rating;
	private int money;
	private int diamond;
	private int sugar;
	private int toilet_paper;
	private int soap;
	private int energy;
	/**
	 * Starts as "" rather than null.
	 */
	private String taunt = "";
	/**
	 * Weapon counts: 0 knife, 1 gun, 2 poison (spells 4, 5, 6).
	 */
	private int[] spell = new int[3];
	/**
	 * These lists start empty and are filled through their getters.
	 */
	private ArrayList<Integer> buff16 = new ArrayList<Integer>();
	private ArrayList<Integer> cooldownSpell = new ArrayList<Integer>();
	private ArrayList<Integer> playerTalents = new ArrayList<Integer>();
	/**
	 * Last attacks on bosses 12, 13 and 22, as Unix time.
	 */
	private int[] lastAttack = new int[3];
	private int coolCraft;
	private BossContainer container;

	/**
	 * The JVM initialises this holder on the first getInstance call, and only once.
	 */
	private static class LazyHolder {
		private static final playerInfo INSTANCE = new playerInfo();
	}

	public static playerInfo getInstance() {
		return LazyHolder.INSTANCE;
	}

	private playerInfo() {
		// Five zero slots exist so that set(i) for i from 0 to 4 works; set on an absent index
		// would throw.
		for (int i = 0; i < 5; i++) {
			playerTalents.add(0);
		}
		// One container, with its bosses set up, for the life of the process.
		container = new BossContainer();
		container.initBosses();
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

	public int getSugar() {
		return sugar;
	}

	public void setSugar(int sugar) {
		this.sugar = sugar;
	}

	public int getToilet_paper() {
		return toilet_paper;
	}

	public void setToilet_paper(int toilet_paper) {
		this.toilet_paper = toilet_paper;
	}

	public int getSoap() {
		return soap;
	}

	public void setSoap(int soap) {
		this.soap = soap;
	}

	public int getEnergy() {
		return energy;
	}

	public void setEnergy(int energy) {
		this.energy = energy;
	}

	public String getTaunt() {
		return taunt;
	}

	public void setTaunt(String taunt) {
		this.taunt = taunt;
	}

	public int[] getSpell() {
		return spell;
	}

	public ArrayList<Integer> getBuff16() {
		return buff16;
	}

	public ArrayList<Integer> getCooldownSpell() {
		return cooldownSpell;
	}

	public ArrayList<Integer> getPlayerTalents() {
		return playerTalents;
	}

	public int[] getLastAttack() {
		return lastAttack;
	}

	public int getCoolCraft() {
		return coolCraft;
	}

	public void setCoolCraft(int coolCraft) {
		this.coolCraft = coolCraft;
	}

	public BossContainer getContainer() {
		return container;
	}
}
