/*
 * Scans for nearby Wi-Fi access points and returns a short list of the strongest. getList must be
 * called first, since it sets the WifiManager that StartScan uses. StartScan filters, deduplicates
 * and sorts the results, then filterWifi decides how many of the top entries to keep.
 */
package com.torveto.location;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torveto.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class wmsearch {

	private String TAG="wmsearch";
	int defDbmvalue=80;//信号强度
	
	//信号强度集合过滤升级
	int oneSignalLimit=70;//1个连接点合计信号强度
	/**
	 * oneSignalLimit and twoSignalSumLimit are the limits used by filterWifi.
	 */
	int twoSignalSumLimit=150;//2个连接点合计信号强度
	
	private WifiManager mWifiManager; 
	private WifiInfo mWifiInfo;
	private List<ScanResult> mWifiList;
	Context context;
	public wmsearch(Context mcontext){
		this.context=mcontext;
	}
	//获取符合条件Wifi点
	public Wifi[] getList(int _dbm){
		// The caller's limit replaces the default of 80; only points whose absolute level is below
		// it pass.
		this.defDbmvalue=_dbm;
		mWifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		mWifiInfo=mWifiManager.getConnectionInfo();
		Wifi[] result=StartScan();
		return result;
	}
	
	//wifi开始扫描
	public Wifi[] StartScan(){
		try{
			mWifiManager.startScan();
			// The two-second sleep lets the scan run before results are read; the calling thread
			// blocks meanwhile.
			Thread.sleep(2000);
			mWifiList=mWifiManager.getScanResults();
			
			 List<Wifi> wl=new ArrayList<Wifi>();
			for(int i=0; i<mWifiList.size(); i++){
				ScanResult sr=mWifiList.get(i);
				if(sr.BSSID!=null&&sr.BSSID.length()>0
						&&Math.abs(sr.level)<defDbmvalue){
					 Wifi wi=new Wifi(sr.BSSID,sr.SSID,sr.level);
					 // For duplicate BSSIDs, only the first scan result seen is kept.
					 if (!haveThisMac(sr.BSSID,wl))
						 wl.add(wi);
				}
			}
			Wifi[] wlist=new Wifi[wl.size()];
			for(int i=0;i<wl.size();i++){
				wlist[i]=new Wifi(wl.get(i).getBssid(),wl.get(i).getSsid(),wl.get(i).getdBm());
				
			}
			Arrays.sort(wlist);
		
	     return filterWifi(wlist);
		}catch(Exception ex){
		Utility.WriteLog(TAG, "startscan error :");
			return null;
		}
		
	}
	//过滤
	private Wifi[] filterWifi(Wifi[] wil){
		List<Wifi> wl=new ArrayList<Wifi>();
		wl.add(wil[0]);
		if(wil.length>1){
			// Keeps one entry if the strongest is within 70, otherwise two or three. Example: -60
			// keeps one; -72, -76 (sum 148) keeps two; -75, -78, -80 (sum 153, over 150) keeps
			// three.
			if(Math.abs(wil[0].getdBm())>Math.abs(oneSignalLimit)){
				wl.add(wil[1]);
				if(wil.length>2){
					if((Math.abs(wil[0].getdBm())+Math.abs(wil[1].getdBm()))>Math.abs(twoSignalSumLimit)){
						wl.add(wil[2]);
						wil=convertArrayList(wl);
					}else{
						wil=convertArrayList(wl);
					}
				}
			}else{
				wil=convertArrayList(wl);
			}
		}else{
			wil=convertArrayList(wl);
		}
		
		return wil;
	}
	
	private Wifi[] convertArrayList(List<Wifi> wl){
		Wifi[] wil=new Wifi[wl.size()];
		for(int i=0;i<wl.size();i++){
			wil[i]=new Wifi(wl.get(i).getBssid(),wl.get(i).getSsid(),wl.get(i).getdBm());
			}
		
		return wil;
	}
	
	/**
     * 判断list中是否已有该MAC地址
     */

	 private boolean haveThisMac(String MAC, List<Wifi> wl) {
        if (wl.size() != 0) {
            for (int i = 0; i < wl.size(); i++) {
                if (wl.get(i).getBssid().equals(MAC))
                    return true;
            }
            return false;
        } else {
            return false;
        }
    }

}
