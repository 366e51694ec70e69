// Stand-in for the Sina Weibo SDK's OAuth2 request header maker. No requests are sent, so it holds nothing.
package com.weibo.net;

public class Oauth2AccessTokenHeader {
}
