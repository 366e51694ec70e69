/*
 * Callback base for PostData. Subclasses must implement onError; the other callbacks do nothing by
 * default. Stop raises a flag that Download checks between reads.
 */
package com.torveto.util;

import java.util.EventListener;

public abstract class ResponseHandler implements EventListener {
	
	public abstract void onError(final Object object, final Exception e);
	
	/**
	 * Volatile, so a Stop call from another thread is seen by the reading loop; the default onStop
	 * clears it.
	 */
	public volatile boolean callStop = false;
	
	public void onReceive(final Object object, final String response){}
	public void onReceive(final Object object, final byte[] response){}
	public void onTimeout(final Object object){}
	public void onArriveSlice(final Object object, final int total, final int index, final int size){}
	public void onArriveSlice(final Object object, final int totalSize, final int index, final int size, final byte[] data, final int dataLen){}
	
	public void Stop()
	{
		callStop = true;
	}
	public void onStop(final Object object)
	{
		callStop=false;
	}
}
