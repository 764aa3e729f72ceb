/*
 * Bean for one inbox gift, with every field kept as a string as received; nothing is parsed or
 * checked, and name stays null until setName is called.
 */
package ru.elrodor.prison2.gifts;

/**
 * One gift of the inbox as gifts.getInbox sends it; name is the sender's, filled in later from
 * getProfiles.
 */
public class inboxElement {
	private String id;
	private String gift_id;
	private String send_ts;
	private String accepted;
	private String sender_uid;
	private String msg;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGift_id() {
		return gift_id;
	}

	public void setGift_id(String gift_id) {
		this.gift_id = gift_id;
	}

	public String getSend_ts() {
		return send_ts;
	}

	public void setSend_ts(String send_ts) {
		this.send_ts = send_ts;
	}

	public String getAccepted() {
		return accepted;
	}

	public void setAccepted(String accepted) {
		this.accepted = accepted;
	}

	public String getSender_uid() {
		return sender_uid;
	}

	public void setSender_uid(String sender_uid) {
		this.sender_uid = sender_uid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
