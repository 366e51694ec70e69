package com.torveto.location;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/** The phone's cell side of the network position: tells a listener when the serving cell changes. */
public class CellInfoManager {

	private final TelephonyManager telephony;

	public CellInfoManager(Context context) {
		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	void listen(PhoneStateListener listener, int events) {
		telephony.listen(listener, events);
	}
}
