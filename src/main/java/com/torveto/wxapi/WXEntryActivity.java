/*
 * Entry activity for the messaging SDK: onCreate and onNewIntent pass the current intent to
 * handleIntent, with this activity as the handler. A request opens the welcome activity and
 * finishes; a response finishes, after a success toast.
 */
package com.torveto.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.main.welcome;
import com.torveto.util.Utility;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private IWXAPI wxapi;
	String TAG="WXEntryActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		regTwx();
	}
	private void regTwx()
	{
		
		wxapi =WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",true);
		wxapi.handleIntent(this.getIntent(), this);
	}
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the latest intent; wxapi is already set because onCreate runs
        // before any onNewIntent.
        this.setIntent(intent);
        wxapi.handleIntent(intent, this);
    }
	@Override
	public void onReq(BaseReq req) {
		
		// The switch has only a default branch, so every request type ends the same way.
		switch (req.getType()) {
		default:
			{
				Intent intent=new Intent(this,welcome.class);
				this.startActivity(intent);
				this.finish();
			}
			break;
		}
	}
	@Override
	public void onResp(BaseResp resp) {
		
        
		Utility.WriteLog(TAG, "on resp");
		int result = 0;
		
		// Only ERR_OK shows a toast; every other code finishes without one.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
		    result = R.string.errcode_success;
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();	
			break;
		}
		this.finish();
	}

}
