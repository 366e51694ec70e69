// Stands in for the map SDK's Overlay: the base of anything kept in MapView.getOverlays().
// The renderer is not rebuilt, so an overlay draws nothing.
package com.sydedex.mapapi;

public abstract class Overlay {
}
