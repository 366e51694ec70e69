/*
 * Grid item view that shows one goods image with text, loading the bitmap on a worker thread and
 * filling the views on the UI thread. The view's context must be an Activity. Call setFlowTag and
 * setViewHandler before LoadImage or Reload. After a load, the image is scaled to the tag's item
 * width with its aspect ratio kept. The view then sends message 1 (width, height, this view) to
 * the handler. The worker thread writes bitmap and the UI-thread code reads it.
 */
package com.torveto.waterfall;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torveto.R;
import com.torveto.entity.Common;
import com.torveto.util.imageSize;
import com.torveto.util.iq_common;

public class FlowView_WithText extends RelativeLayout implements View.OnClickListener,View.OnLongClickListener
{
	private Context context;
	private FlowTag flowTag;
	private int columnIndex;
	private int rowIndex;
	private ImageView imageview;
	private TextView text;
	private TextView text2;
	private TextView goodslable;
	private RelativeLayout layout;
	private Handler viewHandler; 
	
	/**
	 * Written by the load thread and read by the UI runnable; null means nothing is loaded yet or
	 * the bitmap was released by recycle.
	 */
	public Bitmap bitmap;
	
	public FlowView_WithText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		Init();
	}

	public FlowView_WithText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		Init();
	}

	public FlowView_WithText(Context context)
	{
		super(context);
		this.context = context;
		Init();
	}

	private void Init()
	{
		setOnClickListener(this);
		setOnLongClickListener(this);
		
		// Attaching to this view makes the returned root this RelativeLayout itself, so layout is
		// this view and the child lookups find the inflated views.
		layout=(RelativeLayout)LayoutInflater.from(this.context).inflate(R.layout.waterfallitem_text, this, true);
		text=(TextView)layout.findViewById(R.id.goodsbrief);
		text2=(TextView)layout.findViewById(R.id.goodsyouhui);
		goodslable=(TextView)layout.findViewById(R.id.goodslable);
		imageview=(ImageView)layout.findViewById(R.id.goodsimage);
	}

	@Override
	public boolean onLongClick(View arg0)
	{
		Log.d("FlowView", "LongClick");
		// Reads flowTag without a null check, so a long press needs the tag set first.
		Toast.makeText(context, "aa" +flowTag.getFlowId(), Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public void onClick(View view)
	{
		Log.d("FlowView", "Click");
	}
	
	public void LoadImage()
	{
		if(getFlowTag()!=null)
		{
			new LoadImageThread().start();
		}
	}
	
	/**
	 * Starts a new load only when no bitmap is held, such as after recycle cleared it.
	 */
	public void Reload()
	{
		if(bitmap==null && getFlowTag()!=null)
		{
			new LoadImageThread().start();
		}
	}
	
	/**
	 * Detaches the bitmap from the ImageView before recycling it. The field is cleared only when a
	 * live bitmap was recycled.
	 */
	public void recycle()
	{
		imageview.setImageBitmap(null);
		if(bitmap!=null && !bitmap.isRecycled())
		{
			bitmap.recycle();
			bitmap=null;
		}
	}
	
	class LoadImageThread extends Thread
	{
	public void run()
	{
		if(flowTag!=null)
		{
			Common c=new Common();
			// Requests the file name with the size6 suffix when the network check passes and the
			// size5 suffix otherwise.
			if(iq_common.CheckNetworkState(context))
				bitmap=c.GetImages(flowTag.getFileName()+imageSize.getSize6(), iq_common.imgSubweb,context,true,false);
			else
				bitmap=c.GetImages(flowTag.getFileName()+imageSize.getSize5(), iq_common.imgSubweb,context,true,false);
				((Activity) context).runOnUiThread(new Runnable()
				{
					// View changes must run on the UI thread, so the result is posted through the
					// Activity.
					public void run()
					{
						int w=0,h=0;
						// A failed load leaves the image, text, size and background untouched and
						// sends no message.
						if(bitmap!=null)
						{
							 w= bitmap.getWidth();
							 h = bitmap.getHeight();
					        ViewGroup.LayoutParams para;
					        para = imageview.getLayoutParams();
					        
					        // Multiplies before dividing to limit integer truncation; with item
					        // width 200 and a 400x600 bitmap, height is 200*600/400 = 300.
					        para.height = flowTag.getItemWidth() * h / w;
					        para.width = flowTag.getItemWidth();
					        
					        imageview.setLayoutParams(para);
					        
					        if(flowTag.getGoodslable()!=null && flowTag.getGoodslable().length()>0)
					        {
					        	goodslable.setText(flowTag.getGoodslable());
					        	goodslable.setVisibility(View.VISIBLE);
					        }
					        
					        text.setText(flowTag.getGoodsbreif().replace("RMB", "￥"));
					        text2.setText(flowTag.getYouhuiprice().replace("RMB", "￥"));
					        // A non-empty discount price strikes through the brief text. The flag
					        // is only added here and never cleared.
					        if(flowTag.getYouhuiprice().length()>0)
					        	text.getPaint().setFlags(text.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					        
							imageview.setImageBitmap(bitmap);
							layout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
							
							Handler handler = getViewHandler();
							// The message carries the bitmap's width and height as arg1 and arg2
							// and this view as obj.
							Message msg = handler.obtainMessage(1, w, h, FlowView_WithText.this);
							handler.sendMessage(msg);
						}
					}
				});
			}
		}
	}
	
	public FlowTag getFlowTag()
	{
		return flowTag;
	}

	public void setFlowTag(FlowTag flowTag)
	{
		this.flowTag = flowTag;
	}

	public int getColumnIndex()
	{
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex)
	{
		this.columnIndex = columnIndex;
	}

	public int getRowIndex()
	{
		return rowIndex;
	}

	public void setRowIndex(int rowIndex)
	{
		this.rowIndex = rowIndex;
	}

	public Handler getViewHandler() 
	{
		return viewHandler;
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public FlowView_WithText setViewHandler(Handler viewHandler) 
	{
		this.viewHandler = viewHandler;
		return this;
	}
}
