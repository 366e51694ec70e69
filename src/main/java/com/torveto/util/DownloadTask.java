/*
 * Downloads a URL through PostData and streams its slices into apkFilePath. It reports the result
 * to downloadHandler as a Message: arg2 of 200 for success, arg1 of 404 for a download error, or
 * arg1 of 99 for a write error. run() starts the download, and the callbacks then share apkFile
 * and outStream. The first slice creates the file, later slices append to it, onReceive closes it,
 * and onError closes and deletes it.
 */
package com.torveto.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class DownloadTask implements Runnable {

	private final String url;

	private final Activity context;

	private final Handler downloadHandler;

	private final String apkFilePath;

	DownloadTask(String url, Activity context, Handler downloadHandler,
			String apkFilePath) {
		this.url = url;
		this.context = context;
		this.downloadHandler = downloadHandler;
		this.apkFilePath = apkFilePath;
	}

	File apkFile;
	FileOutputStream outStream;

	@Override
	public void run() {

		PostData server = new PostData(url);
		server.Download(context, url, new ResponseHandler() {

			@Override
			public void onError(Object sender, Exception exp) {
				try {
					if (outStream != null) {
						outStream.close();
						apkFile.delete();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// 发送错误到主线程
				Message msg = new Message();
				msg.arg1 = 404; // 设错误标记
				downloadHandler.sendMessage(msg);
			}

			@Override
			public void onArriveSlice(Object sender, int totalSize,
					int sliceId, int sliceCount, byte[] buffer, int validSize) {
				try {
					// The file is opened only when slice 1 arrives first; if any other slice comes
					// earlier, outStream stays null and the download is stopped.
					if (apkFile == null && sliceId == 1) {
						apkFile = new File(apkFilePath);
						if (apkFile.exists()) {
							apkFile.delete();
						}
						apkFile.createNewFile();
						outStream = new FileOutputStream(apkFile);
					}
					if (outStream != null) {
						outStream.write(buffer, 0, validSize);
					} else {
						Stop();
					}
				} catch (IOException e) {
					e.printStackTrace();
					// 发送错误到主线程
					Message msg = new Message();
					msg.arg1 = 99; // 设错误标记
					downloadHandler.sendMessage(msg);
					Stop();// 停止继续读取
				}
			}

			@Override
			public void onReceive(Object sender, String msg) {
				try {
					if (outStream != null) {
						outStream.close();
						// 发送安装到主线程
						Message msg2 = new Message();
						msg2.arg2 = 200; // 设正确标记
						downloadHandler.sendMessage(msg2);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
