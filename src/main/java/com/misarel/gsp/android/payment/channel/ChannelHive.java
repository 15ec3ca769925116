/*
 * Keeps one registry that maps each payment channel identifier to the Channel instance that
 * implements it. When this class is first initialized, its static block creates the single
 * instance and then loads every class named in ChannelId by name. Each of those classes is
 * expected to call registerChannel from its own static initializer, and that call fills the map.
 * findChannel and getNewChannels read the same map, so a channel whose class failed to load or
 * never registered is simply absent.
 */
package com.misarel.gsp.android.payment.channel;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ChannelHive {
	private static String TAG_LOG = ChannelHive.class.getName();
	/**
	 * Keyed by enum constant; registering the same id a second time replaces the earlier Channel,
	 * because HashMap.put overwrites the entry.
	 */
	protected Map<ChannelId, Channel> newChannels = new HashMap<ChannelId, Channel>();
	private static final ChannelHive singleton;
	protected ChannelHive () {
	}
	/**
	 * Each constant pairs a key string with the fully qualified class name that the static block
	 * passes to Class.forName. If an implementation class is renamed or moved, its name here must
	 * change too, or that class is never loaded.
	 */
	public static enum ChannelId {
		TENCENT("CHANNEL_KEY_TENCENT", "com.misarel.gsp.android.payment.channel.tencent.ChannelTencent"),
		GOOGLEIAB("CHANNEL_KEY_GOOGLEIAB", "com.misarel.gsp.android.payment.channel.googleiab.ChannelGoogleIabNew"),
		WEBVIEW("CHANNEL_KEY_WEBVIEW", "com.misarel.gsp.android.payment.channel.webview.ChannelWebview"),
		PAYCENTER("CHANNEL_KEY_PAYCENTER", "com.misarel.gsp.android.payment.channel.webview.ChannelPaymentWeb"),
		GASH("CHANNEL_KEY_GASH", "com.misarel.gsp.android.payment.channel.webview.ChannelGash"),
		MYCARD("CHANNEL_KEY_MYCARD", "com.misarel.gsp.android.payment.channel.webview.ChannelMycard"),
		MO9("CHANNEL_KEY_MO9", "com.misarel.gsp.android.payment.channel.mo9.ChannelMo9"),
		MI("CHANNEL_KEY_MI", "com.misarel.gsp.android.payment.channel.mi.ChannelMi"),
		UC("CHANNEL_KEY_UC", "com.misarel.gsp.android.payment.channel.uc.ChannelUc"),
		ND("CHANNEL_KEY_ND", "com.misarel.gsp.android.payment.channel.nd.ChannelNd"),
		ALIPAY("CHANNEL_KEY_ALIPAY", "com.misarel.gsp.android.payment.channel.alipay.ChannelAlipay"),
		QIHOO360("CHANNEL_KEY_QIHOO360", "com.misarel.gsp.android.payment.channel.qihoo360.Channel360"),
		DOWNJOY("CHANNEL_KEY_DOWNJOY", "com.misarel.gsp.android.payment.channel.downjoy.ChannelDownjoy"),
		DUOKU("CHANNEL_KEY_DUOKU", "com.misarel.gsp.android.payment.channel.duoku.ChannelDuoku"),
		WANDOUJIA("CHANNEL_KEY_WANDOUJIA", "com.misarel.gsp.android.payment.channel.wandoujia.ChannelWdj"),
		NEARME("CHANNEL_KEY_NEARME", "com.misarel.gsp.android.payment.channel.nearme.ChannelNearme"),
		APPCHINA("CHANNEL_KEY_APPCHINA", "com.misarel.gsp.android.payment.channel.appchina.ChannelAppchina"),
		IAPPPAY("CHANNEL_KEY_IAPPPAY", "com.misarel.gsp.android.payment.channel.iapppay.ChannelIapppay"),
		ANZHI("CHANNEL_KEY_ANZHI", "com.misarel.gsp.android.payment.channel.anzhi.ChannelAnzhi"),
		VIVO("CHANNEL_KEY_VIVO", "com.misarel.gsp.android.payment.channel.vivo.ChannelVivo"),
		JINLI("CHANNEL_KEY_JINLI", "com.misarel.gsp.android.payment.channel.jinli.ChannelJinli"),
		HUAWEI("CHANNEL_KEY_HUAWEI", "com.misarel.gsp.android.payment.channel.huawei.ChannelHuawei"),
		JINSHAN("CHANNEL_KEY_JINSHAN", "com.misarel.gsp.android.payment.channel.jinshan.ChannelJinshan"),
		COOLPAD("CHANNEL_KEY_COOLPAD", "com.misarel.gsp.android.payment.channel.coolpad.ChannelCoolpad"),
		MUZHIWAN("CHANNEL_KEY_MUWAN", "com.misarel.gsp.android.payment.channel.mzw.ChannelMuzhiwan"),
		HTC("CHANNEL_KEY_HTC", "com.misarel.gsp.android.payment.channel.htc.ChannelHtc"),
		LENOVO("CHANNEL_KEY_LENOVO", "com.misarel.gsp.android.payment.channel.lenovo.ChannelLenovo"),
		BAIDU("CHANNEL_KEY_BAIDU", "com.misarel.gsp.android.payment.channel.baidu.ChannelBaidu"),
		VIVO_NEW("CHANNEL_KEY_VIVO_NEW", "com.misarel.gsp.android.payment.channel.vivo_new.ChannelVivo_New"),
		IAPPPAY_NEW("CHANNEL_KEY_IAPPPAY_NEW", "com.misarel.gsp.android.payment.channel.iapppay_new.ChannelIapppay_New");
		
		
		private final String id;
		private final String className;
		ChannelId(String id, String className) {
			this.id = id;
			this.className = className;
		}
		public String getId() {
			return this.id;
		}
		public String getClassName() {
			return this.className;
		}
	}
	
	/**
	 * Returns null when no Channel was registered for the id, for example when its class could not
	 * be found at load time.
	 */
	public static Channel findChannel(ChannelId id) {
		return singleton.newChannels.get(id);
	}
	
	/**
	 * Hands out the registry map itself rather than a copy, so entries a caller adds or removes
	 * change what findChannel returns.
	 */
	public static Map<ChannelId, Channel> getNewChannels(){
		return singleton.newChannels;
	}
	
	static {
		// the singleton must exist before channel classes register themselves while loading
		singleton = new ChannelHive();
		ChannelId[] ids=ChannelId.values();
		for(int i=0;i<ids.length;i++){
			ChannelId id=ids[i];
			loadChannelObject(id);
		}
	}
	
	/**
	 * When a channel class loaded by the static block below reaches this method, ChannelHive is
	 * still initializing on the same thread. Java lets that thread proceed against the partly
	 * initialized class, so the call runs.
	 */
	public static void registerChannel(ChannelId channelId, Channel channel) {
		if (singleton == null) {
			System.out.println("====== singleton is null");
		}
		if (singleton.newChannels == null) {
			System.out.println("====== singleton.newchannels is null");
		}
		if (channelId == null) {
			System.out.println("====== channelId is null");
		}
		if (channel == null) {
			System.out.println("====== channel is null");
		}
		singleton.newChannels.put(channelId, channel);
	}
	
	private static void loadChannelObject(ChannelId id){
		try {
			String className=id.getClassName();
			// Class.forName initializes the named class, which runs its static block; the returned
			// Class is discarded because registration happens inside that block.
			Class.forName(className);
		} catch (RuntimeException e) {
			Log.e(TAG_LOG,"加载支付渠道时出现RuntimeException异常:"+e.getMessage());
		} catch (Exception e) {
			Log.e(TAG_LOG,"加载支付渠道时出现Exception异常:"+e.getMessage());
		}
	}
}
