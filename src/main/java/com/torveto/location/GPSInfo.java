/*
 * Holds one latitude/longitude pair; the constructor takes longitude before latitude.
 */
package com.torveto.location;

public class GPSInfo {
   public Double _lat;
   public Double _lng;
   public GPSInfo(Double lng,Double lat){
	   _lat=lat;
	   _lng=lng;
   }
}
