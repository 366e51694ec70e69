/*
 * Holds one scanned Wi-Fi access point: its BSSID, SSID and signal level in dBm.
 */
package com.torveto.location;

public class Wifi implements Comparable{	
	private String bssid;	
	private String ssid;	
	private int dBm;	
	
	
	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public int getdBm() {
		return dBm;
	}

	public void setdBm(int dBm) {
		this.dBm = dBm;
	}

	public String getSsid() {
		return ssid;
	}
	
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public Wifi(String _bssid,String _ssid,int _dBm){
		this.bssid=_bssid;
		this.ssid=_ssid;
		this.dBm=_dBm;
	}

	@Override
	public int compareTo(Object arg0) {
		// Orders by absolute level, so -45 sorts before -72 (45 - 72 = -27), putting the strongest
		// signal first.
		return Math.abs(this.dBm)-Math.abs(((Wifi)arg0).getdBm());
	}
}
