package ru.elrodor.prison2;

/**
 * A friend of the player who has the game, known by the VK uid.
 */
public class Friend {

	private String uid;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
