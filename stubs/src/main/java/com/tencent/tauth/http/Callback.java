// Stand-in for the Tencent (QQ) open SDK: the answer to an open API call.
package com.tencent.tauth.http;

public interface Callback {
	void onSuccess(Object obj);

	void onFail(int ret, String msg);

	void onCancel(int flag);
}
