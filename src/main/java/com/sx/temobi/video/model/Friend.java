/*
 * Plain serializable holder for a user's id and display name; both fields are public and stay null
 * when the no-argument constructor is used.
 */
package com.sx.temobi.video.model;

import java.io.Serializable;

/**
 * A user known to the server: id and display name. Base of FriendRecommend and
 * AudienceAdapter.MyFriend.
 */
public class Friend implements Serializable {
	private static final long serialVersionUID = 2954715377261412983L;
	public String id = null;
	public String name = null;

	public Friend() {
		super();
	}

	public Friend(String id, String name) {
		super();
		this.id = id;
		this.name = name;
	}
}
