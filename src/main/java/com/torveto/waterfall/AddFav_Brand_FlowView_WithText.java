/*
 * A waterfall-grid cell that inflates the add_brand_waterfallitem_text layout into itself and
 * fills its goodsimage view with a picture fetched off the UI thread. LoadImage or Reload starts a
 * LoadImageThread that builds a file name from the bound FlowTag, picks a size suffix by network
 * state and stores the result in the shared bitmap field. A runnable posted to the UI thread then
 * sizes the image to the tag's item width and reports the picture's size through the view handler.
 * The FlowTag and handler need to be set before a load is started.
 */
package com.torveto.waterfall;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.entity.Common;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;

public class AddFav_Brand_FlowView_WithText extends RelativeLayout implements View.OnClickListener,View.OnLongClickListener{
	private FlowTag flowTag;
	private int columnIndex;
	private int rowIndex;
	private Context context;
	private RelativeLayout layout;
	public ImageView imageview;
	public ImageView markview;
	private Handler viewHandler;
	/**
	 * Written by the loader thread and read on the UI thread; recycle clears it, which is what
	 * lets Reload fetch it again.
	 */
	public Bitmap bitmap;
	
	public AddFav_Brand_FlowView_WithText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.context = context;
        Init();
	}
	public AddFav_Brand_FlowView_WithText(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
        Init();
	}
	public AddFav_Brand_FlowView_WithText(Context context) {
		super(context);
        this.context = context;
        Init();
	}

	private void Init() {
		this.setOnClickListener(this);
		this.setOnLongClickListener(this);

        // With attachToRoot true the inflated children are added to this RelativeLayout and
        // inflate returns this view itself, so layout refers to the cell.
        layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.add_brand_waterfallitem_text, this, true);
        imageview = (ImageView) layout.findViewById(R.id.goodsimage);
        markview = (ImageView) layout.findViewById(R.id.mark);
	}

	@Override
	public boolean onLongClick(View v) {
		Log.d("FlowView", "LongClick");
		// Reads flowTag directly, so a tag must be bound before the cell can be long-pressed;
		// returning true consumes the press so onClick is not also called.
		Toast.makeText(context, "aa" + flowTag.getFlowId(), Toast.LENGTH_SHORT).show();
		return true;
	}

	
	@Override
	public void onClick(View v) {
		Log.d("FlowView", "Click");
	}

	/**
	 * Starts a new download on each call while a tag is bound, even if a bitmap is already held.
	 */
	public void LoadImage(){
        if(this.getFlowTag() != null){
            Thread loadImageThread = new LoadImageThread();
            loadImageThread.start();
        }
	}
    /**
     * Loads only when no bitmap is held, so a cell emptied by recycle can be refilled without
     * fetching twice.
     */
    public void Reload(){
        if(bitmap == null && this.getFlowTag() != null){
            Thread loadImageThread = new LoadImageThread();
            loadImageThread.start();
        }
    }

    public void recycle(){
        // The view lets go of the bitmap before it is recycled, so the ImageView is not left
        // drawing a recycled bitmap.
        this.imageview.setImageBitmap(null);
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }
    }

	class LoadImageThread extends Thread{

        public void run(){
            if(flowTag != null){
                Common cc = new Common();
                if (iq_common.CheckNetworkState(context)) {
                	// With a network connection the getSize6 suffix is requested, otherwise
                	// getSize5; both calls pass imgSubweb and the same flags to Common.GetImages.
                	bitmap = cc.GetImages(flowTag.getFileName() + imageSize.getSize6() , iq_common.imgSubweb, context,true,false);
                } else{
    		        bitmap = cc.GetImages(flowTag.getFileName() + imageSize.getSize5() , iq_common.imgSubweb, context,true,false);	
                }
	            ((Activity)context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
                        if(bitmap != null){
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            ViewGroup.LayoutParams rParams = imageview.getLayoutParams();
            		        // Keeps the aspect ratio at the tag's width using integer division:
            		        // item width 200 and a 400x600 bitmap give 200*600/400 = 300.
            		        rParams.height = flowTag.getItemWidth() * height / width;
            		        rParams.width  = flowTag.getItemWidth();
                            imageview.setLayoutParams(rParams);
                            imageview.setImageBitmap(bitmap);
                            layout.setBackgroundColor(context.getResources().getColor(R.color.transparent));//显示图片并设置背景为透明
                            Handler handler = getViewHandler();
                            // what = 1: image loaded
                            Message msg     = handler.obtainMessage(1, width, height, AddFav_Brand_FlowView_WithText.this);
                            handler.sendMessage(msg);
                        }                        
					}
				});
            }
        }
	}

    public FlowTag getFlowTag() {
        return flowTag;
    }

    public void setFlowTag(FlowTag flowTag) {
        this.flowTag = flowTag;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

	public Handler getViewHandler() {
		return viewHandler;
	}

	/**
	 * Returns this so the call can be chained right after construction.
	 */
	public AddFav_Brand_FlowView_WithText setViewHandler(Handler viewHandler) {
		this.viewHandler = viewHandler;
		return this;
	}
}
