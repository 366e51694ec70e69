/*
 * Keeps a map of bitmaps keyed by integer position, and recycles the bitmaps of one row held in
 * the shared iq_common.goodslistcellCache. recycleBitmap reads the goodslistBitmapCache stored
 * under a row index there, not this object's own dataCache.
 */
package com.torveto.entity;

import android.graphics.Bitmap;

import com.torveto.util.Utility;
import com.torveto.util.iq_common;

import java.util.HashMap;
import java.util.Map;

public class goodslistBitmapCache {
	String TAG="goodslistBitmapCache";
	public Map<Integer,Bitmap> dataCache;
	public goodslistBitmapCache()
    {
		dataCache=new HashMap<Integer,Bitmap>();  
    }
	/**
	 * The loop treats the keys as positions 0 to size-1, so bitmaps under other keys are never
	 * visited. For example, keys 0 and 5 give a size of 2, so only 0 and 1 are tried and the
	 * bitmap under 5 stays.
	 */
	public void recycleBitmap(int rowindex)
	{
		try { 
				
				if(iq_common.goodslistcellCache.get(rowindex)!=null)
				{
					Utility.WriteLog(TAG, rowindex+": dataCache size:"+iq_common.goodslistcellCache.get(rowindex).dataCache.size());
					// The size is read once before the loop, so removing entries inside it does
					// not shorten the range being walked.
					int cachesize=iq_common.goodslistcellCache.get(rowindex).dataCache.size();
					for(int del=0;del<cachesize;del++ )
					{
						Bitmap bitmap= iq_common.goodslistcellCache.get(rowindex).dataCache.get(del);
						// Null or already recycled entries are skipped and stay in the map.
						if(bitmap!=null&& !bitmap.isRecycled())
						{
							bitmap.recycle();
							// del is autoboxed to an Integer key, so this removes the entry for
							// key del, not an entry at a list index.
							iq_common.goodslistcellCache.get(rowindex).dataCache.remove(del);
							Utility.WriteLog(TAG, "rowindex:"+rowindex+"release position:"+del);

						}
							
					}
				}
				
				
			
		} catch (Exception ex) {
			Utility.WriteLog(TAG, "ex:"+ex.toString());
		}
	}
}
