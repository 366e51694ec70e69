// Stands in for the map SDK's MapActivity: a plain Activity that hosts a MapView.
package com.sydedex.mapapi;

import android.app.Activity;

public class MapActivity extends Activity {
}
