/*
 * Scroll listener that does two jobs for an AbsListView. It calls its callback to load more only
 * after scrolling stops at the last item twice in a row at the same screen position. On every
 * scroll it recycles and removes the cached bitmaps of rows outside the visible range. Both bitmap
 * caches are shared static state in iq_common, looked up by row position, and both are cleared
 * together for each freed row.
 */
package com.torveto.Listener;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.torveto.util.Utility;
import com.torveto.util.iq_common;

public class AutoLoadListener implements AbsListView.OnScrollListener {
    // 定义回调方法
    public interface AutoLoadCallBack {
        public void execute();
    }
    String TAG ="AutoLoadListener";
    /**
     * Position and screen y of the last item at the previous idle stop at the bottom; both 0 means
     * no first stop is pending.
     */
    private int lastVisiblePosition = 0;
	private int lastVisiblePositionY = 0;
    private AutoLoadCallBack mCallback;
	private GridView gridview; 
    public AutoLoadListener(AutoLoadCallBack callback,GridView _gridview) {
        mCallback = callback;
        this.gridview = _gridview;
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: count 20, and the first idle stop has last visible 19 at y 800, so 19/800 is
		// stored and the method returns. The next idle stop at 19/800 calls execute, and both
		// fields go back to 0. Any other idle stop, including one away from the bottom or at a
		// different y, also resets them.
		switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                //  判断滚动到底部    
                if(view.getLastVisiblePosition() == (view.getCount() - 1)){
                    final View v = view.getChildAt(view.getChildCount() - 1);
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    int y = location[1];
                    Utility.WriteLog(TAG, "x"+location[0]+"y"+location[1]); 
                    if(view.getLastVisiblePosition() != lastVisiblePosition && lastVisiblePositionY != y){   //第一次拖至底部
                        lastVisiblePosition = view.getLastVisiblePosition();
                        lastVisiblePositionY = y;
                        return;
                    }
                    else
                    	if(view.getLastVisiblePosition() == lastVisiblePosition && lastVisiblePositionY == y){   //第二次拖至底部
                        //加载更多功能的代码
                        mCallback.execute();
                	}
                }
               
                lastVisiblePosition = 0;
                lastVisiblePositionY = 0;
                break;
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The end is exclusive: first 5, 4 visible and 20 total keeps bitmaps 5 to 8 and frees 0
		// to 4 and 9 to 19.
		releaseBitmap(firstVisibleItem,firstVisibleItem+visibleItemCount,totalItemCount);
	}
	
	private void releaseBitmap(int start,int end,int totalItemCount){
		Utility.WriteLog(TAG, "start:"+start+"end :"+end+"cache size:"+iq_common.dataCacheMagezineHead.size());
		// The guard covers only the leading loop; rows after the visible range are still freed
		// below.
		if(start > 0)//先回收第一屏Bitmap资源
		for(int del=0;del<start;del++){
			if(iq_common.dataCacheMagezineHead.get(del) !=null){
				Utility.WriteLog(TAG, "release position:"+del);
            	Bitmap bm = iq_common.dataCacheMagezineHead.get(del);
            	if(bm!=null){
            	if(!bm.isRecycled())
            	{
            	bm.recycle();
            	
            	}
            	}
            	// The entry is removed from both caches, so the head cache and the view map stay
            	// in step for that position.
            	iq_common.dataCacheMagezineHead.remove(Integer.valueOf(del));
            	iq_common.dataCacheMagezineViewMap.remove(Integer.valueOf(del));
			}
		}
		freeBitmapFromIndex(end,totalItemCount);
	}
   
	/**
	 * 回收指定位置的图片资源
	 * @param end
	 * @param currentcount
	 */
	private void freeBitmapFromIndex(int end,int currentcount){
		for(int del=end;del<currentcount;del++){
			if(iq_common.dataCacheMagezineHead.get(del) !=null){
            	Bitmap bm = iq_common.dataCacheMagezineHead.get(del);
            	if(bm!=null){
            	if(!bm.isRecycled())
            	{
            	bm.recycle();
            	
            	}
            	}
            	iq_common.dataCacheMagezineHead.remove(Integer.valueOf(del));
            	iq_common.dataCacheMagezineViewMap.remove(Integer.valueOf(del));
            	Utility.WriteLog(TAG, "release position:"+del);
			}
		}
	}

}
