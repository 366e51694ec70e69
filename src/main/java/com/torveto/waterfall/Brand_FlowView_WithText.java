/*
 * A waterfall-grid cell that shows a brand picture over a background image, with a brief text and
 * a delete button taken from the brand_waterfallitem_text layout. LoadImage or Reload starts a
 * LoadImageThread that fetches the picture for the bound FlowTag, choosing a size suffix by
 * network state, and keeps it in the shared bitmap field. On the UI thread the picture is scaled
 * to the tag's item width, the background image is sized to match, the text shows the tag's renew
 * count when it is positive, and the view handler is told the picture's size. A FlowTag and a
 * handler need to be set before loading.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.entity.Common;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;

/*流布局View
 * */
public class Brand_FlowView_WithText extends RelativeLayout implements View.OnClickListener,View.OnLongClickListener{
	private FlowTag flowTag;//绑定的标签类
	private int columnIndex;//第几列
	private int rowIndex;   //第几行
	private Context context;
	private RelativeLayout layout;
	private ImageView imageview;
	private ImageView imagebg;
	private TextView text;
	private TextView text2;
	/**
	 * Public so callers can wire their own click handling onto the delete button.
	 */
	public Button delbtn;
    private Handler viewHandler;//外发消息
	/**
	 * Assigned on the loader thread and read on the UI thread; recycle resets it to null so Reload
	 * fetches again.
	 */
	public Bitmap bitmap;

	public Brand_FlowView_WithText( Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.context = context;
        Init();
	}
	public Brand_FlowView_WithText(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
        Init();
	}
	public Brand_FlowView_WithText(Context context) {
		super(context);
        this.context = context;
        Init();//初始化配置
	}

	//初始化
	private void Init() {
		this.setOnClickListener(this);
		this.setOnLongClickListener(this);

		//整个大布局
        layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.brand_waterfallitem_text, this, true);

        text   = (TextView) layout.findViewById(R.id.goodsbrief);  
        text2 = (TextView) layout.findViewById(R.id.goodsyouhui);
        imageview = (ImageView) layout.findViewById(R.id.goodsimage);
        imagebg   = (ImageView) layout.findViewById(R.id.imgbg2);
        delbtn    = (Button) layout.findViewById(R.id.delbtn);
	}

	@Override
	public boolean onLongClick(View v) {
        //空方法
		return true;
	}
	
	@Override
	public void onClick(View v) {
		Log.d("FlowView", "Click");
	}


	/*
	 *控件的载入图片
	 */
	public void LoadImage(){
        // Fetches again on each call while a tag is bound, even when a bitmap is already shown.
        if(this.getFlowTag() != null){
            Thread loadImageThread = new LoadImageThread();//载入图片
            loadImageThread.start();
        }
	}

	
    public void Reload(){//重新载入图片
        // Skips the fetch while a bitmap is held, so only cells cleared by recycle or never loaded
        // download again.
        if(bitmap == null && this.getFlowTag() != null){
            Thread loadImageThread = new LoadImageThread();
            loadImageThread.start();
        }
    }

    public void recycle(){//回收图片
        // The view drops its reference before the bitmap is recycled, so the ImageView is not left
        // drawing a recycled bitmap.
        this.imageview.setImageBitmap(null);
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }
    }

	class LoadImageThread extends Thread{  //载入图片线程

        public void run(){
            if(flowTag != null){
                Common cc = new Common();
                
                if (iq_common.CheckNetworkState(context)) {
                	// With a network connection the getSize6 suffix is requested, otherwise
                	// getSize5; both go to Common.GetImages under imgSubweb.
                	bitmap = cc.GetImages(flowTag.getFileName() + imageSize.getSize6() , iq_common.imgSubweb, context,true,false);
                }
                else{
    		        bitmap = cc.GetImages(flowTag.getFileName() + imageSize.getSize5() , iq_common.imgSubweb, context,true,false);	
                }

	            ((Activity)context).runOnUiThread(new Runnable() {
					//线程中更新UI
					@Override
					public void run() {
                        if(bitmap != null){
                            //加载图片
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            // This cast requires imagebg's parent to be a RelativeLayout.
                            RelativeLayout.LayoutParams rParams2 = (LayoutParams) imagebg.getLayoutParams();
            		        ViewGroup.LayoutParams rParams  = imageview.getLayoutParams();
            		        // Keeps the aspect ratio at the tag's width, truncating: item width
            		        // 200 and a 400x600 bitmap give 200*600/400 = 300.
            		        rParams.height = flowTag.getItemWidth() * height / width;
            		        rParams.width  = flowTag.getItemWidth();
                            // The background image is 40 px narrower than the picture, so an item
                            // width of 200 gives 160.
                            rParams2.width  = rParams.width - 40;
            		        layout.setBackgroundColor(context.getResources().getColor(R.color.transparent));//显示图片并设置背景为透明
            		        imageview.setLayoutParams(rParams);
            		        imagebg.setLayoutParams(rParams2);
            		        
            		        // At zero or below the text is left as it was, and any earlier text
            		        // stays.
            		        if(flowTag.renewCount > 0){
            		        	Brand_FlowView_WithText.this.text.setText("新增商品"+flowTag.renewCount);
            		        }
                            imageview.setImageBitmap(bitmap);
                            
                            Handler handler = getViewHandler();
                            // what = 1: image loaded
                            Message msg     = handler.obtainMessage(1, width, height, Brand_FlowView_WithText.this);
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


	//外发消息，通知载入完毕，可以调整了
	public Handler getViewHandler() {
		return viewHandler;
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public Brand_FlowView_WithText setViewHandler(Handler viewHandler) {
		this.viewHandler = viewHandler;
		return this;
	}
}
