/*
 * Holds image-size query fragments, such as &type=2, in static fields that callers read by number
 * through getters and replace through setters.
 */
package com.torveto.util;

import android.app.Application;

/**
 * 
 * 图片尺寸
 * 
 */
public class imageSize extends Application {

	static String size1="";
	static String size2="&type=2";
	static String size3="&type=3";
	static String size4="&type=4";
	static String size5="&type=5";
	static String size6="&type=6";
	static String size7="&type=7";
	
	
	public static String getSize6() {
		return size6;
	}

	public static void setSize6(String size6) {
		imageSize.size6 = size6;
	}

	public static String getSize7() {
		return size7;
	}

	public static void setSize7(String size7) {
		imageSize.size7 = size7;
	}

	public static String getSize5() {
		return size5;
	}

	public static void setSize5(String size5) {
		imageSize.size5 = size5;
	}

	public static String getSize1() {
		return size1;
	}
	
	/**
	 * Though not static, setSize1 to setSize4 write static fields, so a change made through any
	 * instance is seen by every getSize caller in the process.
	 */
	public void setSize1(String s1) {
		size1 = s1;
	}
	
	public static String getSize2() {
		return size2;
	}
	
	public void setSize2(String s2) {
		size2 = s2;
	}
	
	public static String getSize3() {
		return size3;
	}
	
	public void setSize3(String s3) {
		size3 = s3;
	}
	
	public static String getSize4() {
		return size4;
	}
	
	public void setSize4(String s4) {
		size4 = s4;
	}

}
