/*
 * Holds app-wide static values: fixed storage paths, shelf-style names and setting keys as
 * constants. It also holds mutable ad state and static slots for ad views that any class can read
 * or replace. The non-final fields act as state shared across screens, so each reader sees
 * whatever value was last assigned.
 */
package com.elvito.util;

import android.view.View;
import android.widget.LinearLayout;

import com.admogo.AdMogoLayout;
import com.google.ads.AdView;
import com.guohead.sdk.GuoheAdLayout;
import com.bravator.sdk.widget.ADView;

public class Constants {
	public static String AdState = "12";// 广告状态
	public static String adStoreState = "0";// 广告商店状态
	/**
	 * Starts false and changes only when other code assigns it.
	 */
	public static boolean AdConnect = false;// 广告是否成功加载
	/**
	 * The paths are absolute under /sdcard and are not derived from the device's reported storage
	 * location.
	 */
	public static final String DBPath = "/sdcard/PalmReader";// 数据库更新路径
	public static final String DBBookPath = "/sdcard/palmreader/palmreader.db";// 更新书库数据库路径
	public static final String DBBookMarkPath = "/sdcard/palmreader/bookmark.db";// 书签数据库路径
	public static final String WOOD = "wood";// 书架样式
	public static final String METAL = "metal";// 书架样式
	public static final String UPDATE_SAVENAME = "palmReader.apk";// 更新名字

	//appurl信息
	public static final String  APPRUL = "appurl"; 
	
	//推荐信息
	public static final String  RECOMMEND = "recommend"; 

	//设置的文件信息
	public static final String  SHELFSTYLE = "shelfStyle";
	
	public final static String JIFEN = "jifen";
	
	//wqmobile广告
	public static ADView adADView = null;    
	
	//admob广告控制  
    public static AdView  adAdmodView = null;
    
    //waps广告控制  
    public static com.waps.AdView  adWapsView = null;
    public static View WapsAdView = null;
    
    //wiyun广告控制  
    public static com.wiyun.ad.AdView  adwiyun = null;
    
	// adMogo广告控制 
    public static View  adView = null;    
    public static LinearLayout  iLinearLayout = null;
	public static AdMogoLayout adMogoLayoutCode = null;
	
	//guohead广告控制 
	public static GuoheAdLayout adguohe = null;
				     
    /**
     * These are non-final, so any class can change them at runtime.
     */
    public static int aid = 2115;
    public static int cid = 1;
    
    /*
     * 日期
     * 格式:110908 
     */
    public static String date  = "111207";
}
