// Stand-in for the Sina Weibo SDK's Utility: only the authorization header setting the app calls.
package com.weibo.net;

public class Utility {
	static Oauth2AccessTokenHeader authorization;

	public static void setAuthorization(Oauth2AccessTokenHeader header) {
		authorization = header;
	}
}
