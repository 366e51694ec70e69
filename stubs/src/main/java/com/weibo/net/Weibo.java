// Stand-in for the Sina Weibo SDK's Weibo client. There is no Weibo service here: nothing goes to the network.
// signIn signs in the stand-in's one account with a new token (refused only after a test's refuseNextSignIn).
// With a token set, a status update is accepted, kept in lastStatus/lastImagePath and answers success,
// and the user behind the token is the uid asked for (its name is that uid; no picture or gender is known).
package com.weibo.net;

import java.util.UUID;

public class Weibo {
	public static class User {
		public String id;
		public String screenName;
		public String gender;
		public String profileImageUrl;
	}

	/** A sign-in's answer: the token, its lifetime and reminder time in seconds, and the account's uid. */
	public static class SignIn {
		public String token;
		public String expiresIn;
		public String remindIn;
		public String uid;
	}

	private static final String ACCOUNT_UID = "1000001";
	private static final String LIFETIME = "2592000"; // 30 days
	private static boolean refuseNext;

	/** The last status accepted by updateStatus and its image path ("" for none); a test reads them. */
	public static String lastStatus;
	public static String lastImagePath;

	private static Weibo instance;
	private AccessToken accessToken;

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	/** A test's own call: the next sign-in is refused. */
	public static synchronized void refuseNextSignIn() {
		refuseNext = true;
	}

	/** Signs the stand-in account in with a new token; null when refused. */
	public synchronized SignIn signIn() {
		if (refuseNext) {
			refuseNext = false;
			return null;
		}
		SignIn answer = new SignIn();
		answer.token = UUID.randomUUID().toString().replace("-", "");
		answer.expiresIn = LIFETIME;
		answer.remindIn = LIFETIME;
		answer.uid = ACCOUNT_UID;
		return answer;
	}

	public void setAccessToken(AccessToken token) {
		accessToken = token;
	}

	boolean hasToken() {
		return accessToken != null && accessToken.getToken() != null && accessToken.getToken().length() > 0;
	}

	/** The user with this uid, or null without a token or uid. */
	public User showUser(String uid) {
		if (!hasToken() || uid == null || uid.length() == 0) {
			return null;
		}
		User user = new User();
		user.id = uid;
		user.screenName = uid;
		user.gender = "n";
		user.profileImageUrl = "";
		return user;
	}

	/** Posts a status with an optional picture path; false without a token. */
	public synchronized boolean updateStatus(String text, String imagePath) {
		if (!hasToken()) {
			return false;
		}
		lastStatus = text;
		lastImagePath = imagePath;
		return true;
	}
}
