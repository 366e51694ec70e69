/*
 * A grid cell that inflates the add_brand_waterfallitem_text layout into itself and loads its
 * goodsimage picture on a background thread. LoadImage or Reload starts a LoadImageThread, which
 * builds a file name from the bound FlowTag plus a size suffix chosen by network state and saves
 * the result in the shared bitmap field. A runnable on the UI thread then scales the ImageView to
 * the tag's item width, shows the bitmap and sends a message through the view handler. A FlowTag
 * and a handler need to be set before any load begins.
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

public class Brand_FlowView extends RelativeLayout implements View.OnClickListener,View.OnLongClickListener{
	private FlowTag flowTag;
	private int columnIndex;
	private int rowIndex;
	private Context context;
	private RelativeLayout layout;
	public ImageView imageview;
	public ImageView markview;
    private Handler viewHandler;
	/**
	 * Shared between the loader thread, which assigns it, and the UI thread, which displays it;
	 * recycle sets it back to null.
	 */
	public Bitmap bitmap;
	
	public Brand_FlowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.context = context;
        Init();
	}
	public Brand_FlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
        Init();
	}
	public Brand_FlowView(Context context) {
		super(context);
        this.context = context;
        Init();
	}


	private void Init() {
		this.setOnClickListener(this);
		this.setOnLongClickListener(this);

        // Because attachToRoot is true, inflate adds the children to this view and returns this
        // view, so layout is the cell itself.
        layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.add_brand_waterfallitem_text, this, true);

        imageview = (ImageView) layout.findViewById(R.id.goodsimage);
        markview = (ImageView) layout.findViewById(R.id.mark);
	}

	@Override
	public boolean onLongClick(View v) {
		Log.d("FlowView", "LongClick");
		// Needs flowTag to be bound when the press happens; returning true consumes the long press
		// so no click follows it.
		Toast.makeText(context, "aa" + flowTag.getFlowId(), Toast.LENGTH_SHORT).show();
		return true;
	}

	
	@Override
	public void onClick(View v) {
		Log.d("FlowView", "Click");
	}

	/**
	 * Unlike Reload, this fetches again even when a bitmap is already present, using a new thread
	 * for each call.
	 */
	public void LoadImage(){
        if(this.getFlowTag() != null){
            Thread loadImageThread = new LoadImageThread();
            loadImageThread.start();
        }
	}
    public void Reload(){
        // The null check on bitmap means only cells without a picture, such as ones passed through
        // recycle, start a download.
        if(bitmap == null && this.getFlowTag() != null){
            Thread loadImageThread = new LoadImageThread();
            loadImageThread.start();
        }
    }

    public void recycle(){
        // Clearing the ImageView first keeps it from holding a bitmap that is about to be
        // recycled.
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
                	// A connected device requests the getSize6 suffix; without a connection the
                	// getSize5 suffix is asked for instead.
                	bitmap = cc.GetImages(flowTag.getFileName() + imageSize.getSize6() , iq_common.imgSubweb, context,true,false);
                }
                else{
    		        bitmap = cc.GetImages(flowTag.getFileName() + imageSize.getSize5() , iq_common.imgSubweb, context,true,false);	
                }

	            ((Activity)context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
                        if(bitmap != null){
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            ViewGroup.LayoutParams rParams = imageview.getLayoutParams();
            		        // Height follows the picture's aspect ratio at the tag's width,
            		        // truncated by integer division: width 300 and a 500x333 bitmap give
            		        // 300*333/500 = 199.
            		        rParams.height = flowTag.getItemWidth() * height / width;
            		        rParams.width  = flowTag.getItemWidth();
                            imageview.setLayoutParams(rParams);
                            imageview.setImageBitmap(bitmap);
                            layout.setBackgroundColor(context.getResources().getColor(R.color.transparent));//显示图片并设置背景为透明

                            Handler handler = getViewHandler();
                            // what = 1: image loaded
                            Message msg     = handler.obtainMessage(1, width, height, Brand_FlowView.this);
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
	 * Returns this to allow chaining after the cell is created.
	 */
	public Brand_FlowView setViewHandler(Handler viewHandler) {
		this.viewHandler = viewHandler;
		return this;
	}
}
