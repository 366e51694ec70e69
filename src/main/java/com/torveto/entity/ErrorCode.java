/*
 * Maps two-character server error codes to string resource IDs, while getError returns the generic
 * server-error string for every code.
 */
package com.torveto.entity;

import com.torveto.R;

import java.util.HashMap;

public class ErrorCode {
	
	private static HashMap<String,Integer> defaultCode=new HashMap<String,Integer>();
	
	static {
		defaultCode.put("00", R.string.Error_Code_00);
		defaultCode.put("21", R.string.Error_Code_21);
		
		defaultCode.put("31", R.string.Error_Code_31);
		defaultCode.put("41", R.string.Error_Code_41);
		defaultCode.put("99", R.string.Error_Code_99);
		
    }

	public static int getError(String errCode){
		return R.string.alert_ServerErr;
	}
	
}
