/*
 * Before every Weibo call, an access token built from the stored token and APP_SECRET is put on
 * the shared Weibo instance. A token stored by AuthorizationAct therefore takes effect on the next
 * call with no further setup. getSinaUserInfo writes the fetched user to DBSina and Global;
 * storedSinaUser reads the rows back and matches the stored uid.
 */
package com.torveto.sina;

import android.app.Activity;

import com.torveto.db.DBSina;
import com.torveto.entity.UserInfo;
import com.torveto.util.Global;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;

/** Sina Weibo calls made with the stored token: the user's profile and status updates. */
public class Authorize {
	private static final String APP_SECRET = "YOUR_WEIBO_APP_SECRET";
	private final Activity activity;

	public Authorize(Activity activity) {
		this.activity = activity;
	}

	private Weibo weibo() {
		Weibo weibo = Weibo.getInstance();
		weibo.setAccessToken(new AccessToken(AuthoSharePreference.getToken(activity), APP_SECRET));
		return weibo;
	}

	/** Fetches the Sina user behind the stored token, keeps it in the sinausers table and its name in Global. */
	public boolean getSinaUserInfo() {
		Weibo.User user = weibo().showUser(AuthoSharePreference.getUid(activity));
		if (user == null) {
			return false;
		}
		UserInfo info = new UserInfo();
		info.setUserId(user.id);
		info.setUserName(user.screenName);
		info.setPassWord(user.id);
		info.setGender(user.gender);
		info.setProfile_image_url(user.profileImageUrl);
		info.setToken(AuthoSharePreference.getToken(activity));
		info.setTokenSecret(APP_SECRET);
		info.setDescription("");
		// The row is handed to DBSina before the name goes to Global, and true is returned only
		// after both.
		new DBSina(activity).updateData(info);
		((Global) activity.getApplication()).setSinaUserName(user.screenName);
		return true;
	}

	/** Posts a status, with the picture when imagePath is not empty: 0 done, 1 failed. */
	public int updateStatus(String text, String imagePath) {
		return weibo().updateStatus(text, imagePath) ? 0 : 1;
	}

	/** The stored Sina user of the stored uid, or null. */
	public UserInfo storedSinaUser() {
		String uid = AuthoSharePreference.getUid(activity);
		// Rows are scanned in list order and the first matching user id wins. A row whose user id
		// is null never matches, since equals(null) is false.
		for (UserInfo info : new DBSina(activity).getList()) {
			if (uid.equals(info.getUserId())) {
				return info;
			}
		}
		return null;
	}
}
