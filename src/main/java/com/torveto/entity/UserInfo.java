/*
 * Data holder for one stored Sina user. The string constants name the table's columns and the
 * public fields carry one row's values, with getters and setters over them; id has only a setter.
 * Authorize fills one from the Weibo profile and hands it to DBSina.
 */
package com.torveto.entity;

/** A Sina user, one row of the sinausers table. */
public class UserInfo {

	public static final String ID = "_id";
	public static final String USERID = "userid";
	public static final String TOKEN = "token";
	public static final String TOKENSECRET = "tokensecret";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String GENDER = "gender";
	public static final String DESCRIPTION = "description";
	public static final String IMAGEURL = "imageurl";

	public long id;
	public String userId;
	/**
	 * The Weibo access token, read from AuthoSharePreference when the profile is fetched.
	 */
	public String token;
	/**
	 * Authorize puts its APP_SECRET here, so this is the same for every user.
	 */
	public String tokenSecret;
	/**
	 * The Weibo screen name; Authorize also writes it to Global.
	 */
	public String UserName;
	/**
	 * Authorize fills this with the Weibo user id.
	 */
	public String PassWord;
	public String gender;
	public String description;
	public String profile_image_url;

	public void setId(long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		this.UserName = userName;
	}

	public String getPassWord() {
		return PassWord;
	}

	public void setPassWord(String passWord) {
		this.PassWord = passWord;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProfile_image_url() {
		return profile_image_url;
	}

	public void setProfile_image_url(String profile_image_url) {
		this.profile_image_url = profile_image_url;
	}
}
