/*
 * Holds one cell of the waterfall: its id, picture file and size, and the shop and goods texts
 * shown with it. goodsbreif and youhuiprice start as "", while the other strings start null.
 * assetManager, itemHight, shopname and taobaoid can be set but have no getter here. renewCount is
 * a public int starting at 0.
 */
package com.torveto.waterfall;

import android.content.res.AssetManager;

//瀑布流中一个格子的数据
public class FlowTag {

	private int flowId;
	private AssetManager assetManager;
	private String fileName;
	private int itemWidth;
	private int itemHight;
	private String shopid;
	private String shopname;
	/**
	 * Starting at "" lets these be displayed before any setter runs.
	 */
	private String goodsbreif = "";
	private String youhuiprice = "";
	private String taobaoid;
	private String goodslable;
	public int renewCount;

	public int getFlowId() {
		return flowId;
	}

	public void setFlowId(int flowId) {
		this.flowId = flowId;
	}

	public void setAssetManager(AssetManager assetManager) {
		this.assetManager = assetManager;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getItemWidth() {
		return itemWidth;
	}

	public void setItemWidth(int itemWidth) {
		this.itemWidth = itemWidth;
	}

	public void setItemHight(int itemHight) {
		this.itemHight = itemHight;
	}

	public String getShopid() {
		return shopid;
	}

	public void setShopid(String shopid) {
		this.shopid = shopid;
	}

	public void setShopname(String shopname) {
		this.shopname = shopname;
	}

	public String getGoodsbreif() {
		return goodsbreif;
	}

	public void setGoodsbreif(String goodsbreif) {
		this.goodsbreif = goodsbreif;
	}

	public String getYouhuiprice() {
		return youhuiprice;
	}

	public void setYouhuiprice(String youhuiprice) {
		this.youhuiprice = youhuiprice;
	}

	public void setTaobaoid(String taobaoid) {
		this.taobaoid = taobaoid;
	}

	public String getGoodslable() {
		return goodslable;
	}

	public void setGoodslable(String goodslable) {
		this.goodslable = goodslable;
	}
}
