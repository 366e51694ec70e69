// Stand-in for the Sina Weibo SDK's Utility: the authorization header setting the app calls. No requests
// are sent, so it keeps nothing.
package com.weibo.net;

public class Utility {
	public static void setAuthorization(Oauth2AccessTokenHeader header) {
	}
}
