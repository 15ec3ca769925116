/*
 * Implements the Channel purchase flow for the Baidu game SDK. buy stores its arguments in fields
 * and calls initOrderId, which creates a tracker, shows a blocking progress dialog and posts an
 * order-initialization request to the payment host. The shared HttpCallback reads those fields
 * when the response arrives. On a "success" result it builds a PayOrderInfo and hands it to
 * BDGameSDK.pay; the SDK's result code then selects one tracking event and one TransactionCallback
 * method. The other Channel operations here are empty or return null, 0 or false.
 */
package com.misarel.gsp.android.payment.channel.baidu;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.IResponse;
import com.baidu.platformsdk.PayOrderInfo;
import com.misarel.android.MetaInfo;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.base.net.http.HttpUtil;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.Sku;
import com.misarel.gsp.android.payment.TransactionCallback;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.gsp.android.payment.dc.PaymentTrack;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChannelBaidu implements Channel {
	private static final String LOG_TAG = ChannelBaidu.class.getName();
	/**
	 * Per-purchase state written by buy and read later by the asynchronous callbacks; a second buy
	 * on the single registered instance overwrites it before the first purchase finishes.
	 */
	private String mGoodsName = null;
	private double mPrice = 0.0;
	private String mExtend = null;
	private Map<String, String> mChannelParams = null;
	private Context mContext = null;
	private TransactionCallback mTransCallback = null;
	/**
	 * Created in initOrderId before the request is posted, so it is set by the time either
	 * callback method runs.
	 */
	private PaymentTrack mTracker = null;
	
	private ProgressDialog progressDialog;

	static {
		// Loading the SDK class by name first means the channel is created and registered only
		// when the SDK is on the classpath; this block runs when ChannelHive loads this class.
		String className = "com.baidu.gamesdk.BDGameSDK";
		ChannelHive.ChannelId channelId = ChannelHive.ChannelId.BAIDU;

		try {
			Class.forName(className);
			Channel channel = new ChannelBaidu();
			ChannelHive.registerChannel(channelId, channel);
			Log.d(LOG_TAG, "成功加载支付渠道:" + channelId);
		} catch (ClassNotFoundException e) {
			Log.e(LOG_TAG, "未成功加载支付渠道:" + channelId + ", err_msg=" + e.getMessage());
		} catch (Exception e) {
			Log.e(LOG_TAG, "未成功加载支付渠道:" + channelId + ", err_msg=" + e.getMessage());
		}
	}

	public ChannelBaidu() {
	}
	
	/**
	 * Empty: a recharge through this channel does nothing and calls no callback.
	 */
	@Override
	public void recharge(Map<String, String> channelParams, int coinAmount, String extend, Context context, TransactionCallback callback) throws GspException {
	}

	@Override
	public void buy(String goodsName, double price, String currency, String extend, Map<String, String> channelParams, Context context, TransactionCallback callback) throws GspException {
		mGoodsName = goodsName;
		mPrice = price;
		mExtend = extend;
		mChannelParams = channelParams;
		mContext = context;
		mTransCallback = callback;

		// channelParams must be non-null; it is kept because the callback later reads product_name
		// and extInfo from it.
		String store = mChannelParams.get("store");
		initOrderId(mGoodsName, mPrice, mExtend, store);
	}
	
	// 服务端初始化返回
	private HttpCallback callback = new HttpCallback() {
		@Override
		public void onSuccess(String response) {
			// The dialog is dismissed before parsing, so it closes on every branch, including the
			// exception path.
			hideLoading();
			String userId = GspMetaHive.getInstance().getGameUserId();
			String gspAppId = GspMetaHive.getInstance().getGspAppId();
			try {
				JSONObject json = new JSONObject(response);
				String result = json.optString("result");
				// Only the exact string "success" continues to payment; optString returns an empty
				// string for a missing key, which falls into the else branch.
				if (result != null && result.equals("success")) {
					// final because the SDK listener below reads it; a missing order_id becomes an
					// empty string.
					final String order_id = json.optString("order_id");
					
					String productName = mChannelParams.get("product_name");
					String extInfo = mChannelParams.get("extInfo");
					
					// 构造支付订单信息对象
					PayOrderInfo payOrderInfo = new PayOrderInfo();
					// 设置游戏厂商的订单号
					payOrderInfo.setCooperatorOrderSerial(order_id);
					// 设置商品名称 
					payOrderInfo.setProductName(productName);
					// 设置支付总金额（单位：分）
					long priceCent = (long) (mPrice * 100);
					// Example: a price of 6.0 becomes 600 cents; the long cast drops any remaining
					// fraction.
					payOrderInfo.setTotalPriceCent(priceCent);
					// 设置兑换比例，即 1 元 = 多少游戏币
					int ratio = 1;
					// A ratio of 1 sets one currency unit to one game coin.
					payOrderInfo.setRatio(ratio);
					// 透传信息
					payOrderInfo.setExtInfo(extInfo);
					
					// 设置游戏自身的回调地址
					String callbackUrl  = PaymentAgent.getPaymentHost()
						    + "userpayment/104/1/pay/"
							+ gspAppId + "/" + userId;

					// 将订单信息以参数的形式传入 pay 方法，同时注册支付结果回调监听器
					BDGameSDK.pay(payOrderInfo, callbackUrl, new IResponse<PayOrderInfo> () {
						@Override
						public void onResponse(int resultCode, String resultDesc, PayOrderInfo extraData) {
							// The result codes map as follows: 0 goes to onSuccess, -30 to onAbort
							// and -32 to onPending, each with order_id. -31 goes to onFailed with
							// UNKNOWN and the unencoded message.
							if (resultCode == 0) {
								// 支付成功
								String errorMsg = "pay success! order_uid=" + order_id;
								try {
									// The message is URL-encoded because it is concatenated into
									// the tracking query string; if encoding throws, the unencoded
									// text is kept.
									errorMsg = URLEncoder.encode(errorMsg, "UTF-8");
								} catch (UnsupportedEncodingException ee) {
									Log.e(LOG_TAG, ee.toString());
								}
								// 埋点
								mTracker.dc("channel=baidu&user=" + userId
										+ "&result=success&ecode=" + GspErrorCode.SUCCESS 
										+ "&emsg=" + errorMsg);
								mTransCallback.onSuccess(order_id);
							} else if (resultCode == -30) {
								// 支付取消
								String errorMsg = "pay cancel.";
								try {
									errorMsg = URLEncoder.encode(errorMsg, "UTF-8");
								} catch (UnsupportedEncodingException ee) {
									Log.e(LOG_TAG, ee.toString());
								}
								// 埋点
								mTracker.dc("channel=baidu&user=" + userId
										+ "&result=abort&ecode=" + GspErrorCode.UNKNOWN 
										+ "&emsg=" + errorMsg);
								mTransCallback.onAbort(order_id);
							} else if (resultCode == -31) {
								// 支付失败
								String errorMsg = "pay failuer.resultCode=" + resultCode;
								// Starts empty, so a failed encode sends an empty emsg to
								// tracking, while the callback still receives the readable
								// errorMsg.
								String encodedMsg = "";
								try {
									encodedMsg = URLEncoder.encode(errorMsg, "UTF-8");
								} catch (UnsupportedEncodingException ee) {
									Log.e(LOG_TAG, ee.toString());
								}
								// 埋点
								mTracker.dc("channel=baidu&user=" + userId
										+ "&result=failed&ecode=" + GspErrorCode.UNKNOWN 
										+ "&emsg=" + encodedMsg);
								mTransCallback.onFailed(GspErrorCode.UNKNOWN, errorMsg);
							} else if (resultCode == -32) {
								// 订单支付结果未知
								String errorMsg = "pay pending.resultCode=" + resultCode;
								String encodedMsg = "";
								try {
									encodedMsg = URLEncoder.encode(errorMsg, "UTF-8");
								} catch (UnsupportedEncodingException ee) {
									Log.e(LOG_TAG, ee.toString());
								}
								// 埋点
								mTracker.dc("channel=baidu&user=" + userId
										+ "&result=pending&ecode=" + GspErrorCode.UNKNOWN
										+ "&emsg=" + encodedMsg);
								mTransCallback.onPending(order_id);
							}
						}
					});
				} else {
					// A non-success result logs the whole response body, encodes it as the
					// tracking emsg and passes it unchanged to onFailed as the message.
					Log.e(LOG_TAG, "response=" + response);
					Toast.makeText(mContext, "初始化订单号失败！", Toast.LENGTH_SHORT).show();
					// 埋点
					String errorMsg = "";
					try {
						errorMsg = URLEncoder.encode(response, "UTF-8");
					} catch (UnsupportedEncodingException ee) {
						Log.e(LOG_TAG, ee.toString());
					}
					mTracker.dc("channel=baidu&user=" + userId
							+ "&result=failed&ecode=" + GspErrorCode.TRANSACTION_INIT_FAILURE.getValue()
							+ "&emsg=" + errorMsg);
					mTransCallback.onFailed(GspErrorCode.TRANSACTION_INIT_FAILURE, response);
				}
			} catch (Exception e) {
				// JSON parsing errors and exceptions thrown while building the order or calling
				// pay land here and are reported as TRANSACTION_INIT_FAILURE.
				Log.e(LOG_TAG, e.getMessage());
				Toast.makeText(mContext, "初始化订单号异常！", Toast.LENGTH_SHORT).show();
				// 埋点
				String errorMsg = "";
				try {
					errorMsg = URLEncoder.encode(e.getMessage(), "UTF-8");
				} catch (UnsupportedEncodingException ee) {
					Log.e(LOG_TAG, ee.toString());
				}
				mTracker.dc("channel=baidu&user=" + userId
						+ "&result=failed&ecode=" + GspErrorCode.TRANSACTION_INIT_FAILURE.getValue()
						+ "&emsg=" + errorMsg);
				mTransCallback.onFailed(GspErrorCode.TRANSACTION_INIT_FAILURE, e.getMessage());
			}
		}

		@Override
		public void onError(int statusCode, String message, String detail) {
			// Handles a failed HTTP request; the dialog is hidden here as well, so a network error
			// never leaves it showing.
			Log.e(LOG_TAG, "statusCode=" + statusCode + ",message=" + message + ",detail=" + detail);
			//请求失败
			hideLoading();
			Toast.makeText(mContext, "初始化订单号错误！", Toast.LENGTH_SHORT).show();
			// 埋点
			String userId = GspMetaHive.getInstance().getGameUserId();
			String errorMsg = "";
			try {
				// A null message becomes an empty string before encoding, and that replaced value
				// also goes to onFailed, so the callback never receives null here.
				if (message == null) {
					message = "";
				}
				errorMsg = URLEncoder.encode(message, "UTF-8");
			} catch (Exception e1) {
				Log.e(LOG_TAG, e1.toString());
			}
			mTracker.dc("channel=baidu&user=" + userId
					+ "&result=failed&ecode=" + GspErrorCode.TRANSACTION_INIT_FAILURE.getValue()
					+ "&emsg=" + errorMsg);
			mTransCallback.onFailed(GspErrorCode.TRANSACTION_INIT_FAILURE, message);
		}
	};
	
	private void initOrderId(String goodsName, double price, String extend, String store) {
		String gspAppId = GspMetaHive.getInstance().getGspAppId();
		String userId = GspMetaHive.getInstance().getGameUserId();
		// mContext must be an Activity, or these casts throw ClassCastException; the tracker is
		// rebuilt on each purchase.
		mTracker = new PaymentTrack(
				(Activity) mContext,
				PaymentAgent.getPaymentHost(),
				gspAppId);
		
		// 初始化订单号获取请求包
		String random = String.valueOf(new Date().getTime());
		Map<String, String> params = new HashMap<String, String>();
		params.put("random", random);
		params.put("product_id", goodsName);
		// Two decimal places, e.g. 6 becomes "6.00".
		params.put("price", String.format("%.2f", price));

		params.put("client", "Android");
		params.put("client_version", MetaInfo.getApkVersionName(mContext));
		params.put("client_detail", mContext.getPackageName());
		params.put("locale", MetaInfo.getCountry());
		params.put("language", MetaInfo.getLanguage());
		params.put("platform", "baidu");

		// extend is sent only when non-null, and store only when non-empty, so the server sees
		// these keys only when they carry a value.
		if (extend != null) {
			params.put("extend", extend);
		}
		if (store != null && !store.equals("")) {
			params.put("store", store);
		}
		// 异步初始化订单号
		showLoading("初始化订单号...");
		HttpUtil.asyncPost((Activity) mContext, callback, PaymentAgent.getPaymentHost()
				+ "userpayment/104/1/init/" + gspAppId + "/" + userId, params);
	}
	
	private void showLoading(String tips) {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage(tips);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void hideLoading() {
		// The null check and reset make repeated calls harmless.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}
	
	@Override
	public void getBalance(Map<String, String> channelParams, Context context, TransactionCallback callback) throws GspException {
	}
	
	/**
	 * Synchronous purchase is not supported here; callers receive null.
	 */
	@Override
	public DataResult<Map<String, Object>> buySync(String goodsName, double price, String currency, String   extend,
			Map<String, String> channelParams) throws GspException {
		return null;
	}

	@Override
	public int getBalanceSync(Map<String, String> channelParams) throws GspException {
		return 0;
	}

	@Override
	public void getValidSkuList(Map<String, String> channelParams,	List<String> filterSkuIds, String locale, Context context, CallbackBase<List<Sku>> callback) throws GspException {
	}
	
	@Override
	public List<Sku> getValidSkuListSync(Map<String, String> channelParams,	List<String> filterSkuIds, String locale) throws GspException {
		return null;
	}

	@Override
	public void onCreate(Context context) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		return null;
	}

	@Override
	public void onRestart() {
	}

	/**
	 * Returning false tells the caller this channel takes no activity results.
	 */
	@Override
	public boolean allowActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
