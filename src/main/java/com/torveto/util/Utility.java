/*
 * Static helpers for logging, toasts, a storage check, wait and confirm dialogs, date parsing and
 * installing an update. installUpdate ties several of them together. It shows the shared wait
 * dialog and runs a DownloadTask on a new thread. Its Handler then either launches the installer
 * or reports failure, and it dismisses the dialog in both cases.
 */
package com.torveto.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.service.myService;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utility {
	
	/**
	 * Only picks the log level in WriteLog: 0 logs with Log.d, any other value with Log.e.
	 */
	public static final int isDebug = 0;//0:程序发行版本  1:开发测试版本
	
	public final static String APP_DIR = Environment.getExternalStorageDirectory() + "/asj/";
	public final static String APP_DIR_TMP = Environment.getExternalStorageDirectory() + "/asj/tmp";
	public final static String APP_DIR2 = Environment.getRootDirectory() + "/asj/";
	
	public static void WriteLog(String msg) {		
		WriteLog("xt-error_log:", msg);
	}

	public static void WriteLog(String key, String msg) {
		if (key == null || msg == null) {
			return;
		}
		if (isDebug == 0) {
			Log.d(key, msg);
		} else {
			Log.e(key, msg);
		}
	}
	
	private static Toast toast; 
	/**
	 * One Toast is reused: the first call creates it with that call's context, and later calls
	 * only change its text and duration before showing it again.
	 */
	public static void showToast(Context context, CharSequence text, int duration){
		
		if(toast == null){
			toast =  Toast.makeText(context, text, duration);
		}else{
			toast.setText(text);
			toast.setDuration(duration);
		}
		toast.show();
	}
	
	/**
	 * 弹出提示信息
	 * @param context
	 * @param showString
	 */
	public static void showToast(Context context, String showString) {
		Toast.makeText(context, showString, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * SD卡是否可用
	 * @return boolean
	 */
	public static boolean getSDCanWrite() {
		return (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())
				&& !(Environment.MEDIA_MOUNTED_READ_ONLY).equals(Environment.getExternalStorageState());
	}
	
	public static void installUpdate(final Activity context, String url, final boolean necessary) {
		// kept in the app's own files folder, where no other app can replace it before the install
		final String apkFilePath = context.getFilesDir() + "/qIpon_android.apk";
		// Handler() with no looper binds to the calling thread's looper, so installUpdate must run
		// on the main thread or another looper thread for these messages to arrive.
		Handler downloadHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Only DownloadTask's success message sets arg2 to 200; its error messages set
				// arg1 to 404 or 99 and leave arg2 at 0, so they take the else branch.
				if (msg.arg2 == 200) {
					// 调用安装
					File file = new File(apkFilePath);
					file.setReadable(true, false); // the installer reads it; only the app can write it
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath())));
					context.startActivity(intent);
				} else {
					Toast.makeText(context, "", Toast.LENGTH_LONG).show();
					if (necessary) {
						// 如果是必要升级的退出当前程序
						context.finish();
					}
				}
				// Runs after both branches, so the wait dialog closes whatever the outcome.
				Utility.cancelWaitDialog();
			}

		};
		Runnable doDownload = new DownloadTask(url, context, downloadHandler, apkFilePath);
		Utility.showWaitDialog(context, "正在下载中...", true);

		// 启动线程下载升级包
		new Thread(doDownload).start();
	}
	
	
	/**
	 * Only the latest dialog is kept; showWaitDialog overwrites it, so an earlier dialog still
	 * showing can no longer be dismissed through cancelWaitDialog.
	 */
	private static ProgressDialog progressDialog = null;

	public static void showWaitDialog(Context context, String msg, boolean cancelable) {
		progressDialog = new ProgressDialog(context);
		
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(cancelable); // 设置是否可以通过点击Back键取消
		progressDialog.show();
		
	}

	public static void cancelWaitDialog() {
		if (progressDialog != null) {
			// dismiss can throw IllegalArgumentException when the dialog's window is no longer
			// attached, such as after its activity has gone; it is caught and printed.
			try{progressDialog.dismiss();}catch(IllegalArgumentException e){e.printStackTrace();}
		}
	}
	
	/**
	 * Description:确定时结束Service
	 * 
	 */
	public static void ShowDialog(final Activity activity,
			final String title, final String msg) {

		// The text comes from string resources; Yes finishes the activity with RESULT_OK and stops
		// myService, and No only closes the dialog.
		new AlertDialog.Builder(activity).setTitle(R.string.downTitle)
				.setIcon(R.drawable.logo).setMessage(R.string.downExit)
				.setPositiveButton(R.string.downYes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						activity.setResult(Activity.RESULT_OK); // 确定按钮事件
						activity.finish();
						
						activity.stopService(new Intent(activity, myService.class));//关闭service
						
					}
				}).setNegativeButton(R.string.downNo,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();

	}

	/**
	 * Description:消息Dialog
	 * 
	 */
	public static void ShowMsgDialog(final Activity activity,
			final String title, final String msg) {

		new AlertDialog.Builder(activity)
				.setTitle(title).setIcon(R.drawable.logo).setMessage(msg)
				.setPositiveButton(R.string.downYes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						activity.setResult(Activity.RESULT_OK); // 确定按钮事件
						activity.finish();
						activity.stopService(new Intent(activity, myService.class));

					}
				}).show();
	}
	
	/**
	 * 
	 * @param strDate
	 * @param format（格式为“yyyy-MM-dd”或"yyyyMMdd"等）
	 * @return date
	 */
	public static Date String2Date(String strDate, String format) 
	 {   
	  // Stays null when strDate cannot be parsed, because every exception from parse is swallowed.
	  Date date=null;   
	  SimpleDateFormat sdf=new SimpleDateFormat();  
	  sdf.applyPattern(format);   
	  try
	  {   
	   date=sdf.parse(strDate);   
	  }   
	  catch(Exception ex)
	  {   
	  }   
	  return date;   
	 }
	
	/**
	 * 获取当前时间（精确到秒）
	 * 
	 * @return date
	 */
	public static Date getDateNow() {
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatting and then reparsing drops the milliseconds: 10:15:30.789 becomes 10:15:30.000.
		return String2Date(formatter.format(new Date()), "yyyy-MM-dd HH:mm:ss");
	}
}
