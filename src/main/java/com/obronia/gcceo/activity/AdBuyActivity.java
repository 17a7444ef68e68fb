/*
 * Screen for buying an advert package and paying for it. On start it loads four package prices
 * from the server into the price labels and typeList, and builds a single-choice list of payment
 * methods. The user picks a package from a popup, a city through CityChoiceActivity, and a payment
 * row; typeId, cityId, payChoiceId and priceStr hold these choices. The pay button checks them and
 * then posts a balance payment or runs Alipay on a worker thread. mHandler receives the Alipay
 * result on the main thread and, on success, posts the purchase through putPayZfb.
 */
package com.obronia.gcceo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.PayChoiceAdapter;
import com.obronia.gcceo.adapter.UserTypeAdapter;
import com.obronia.gcceo.alipay.AlipayUtil;
import com.obronia.gcceo.alipay.PayResult;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.PreferencesUtils;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;
import com.obronia.okgo.request.PostRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 *  广告购买
 */
public class AdBuyActivity extends SuperActivity {

	/**
	 * Message code that the Alipay worker thread sets and that mHandler matches to recognise a
	 * payment result.
	 */
	private static final int PAY_BACK_TAG = 1;
	private String icoStr = null;
	private String titleStr = null;
	private String typeStr = null;
	/**
	 * Zero means no package is chosen; adTypeClick sets it to 1 through 4 from the list position,
	 * and both payment requests send it as "endtime".
	 */
	private int typeId = 0;
	/**
	 * Minus one means no city is chosen yet; onActivityResult replaces it with the id returned by
	 * the city screen.
	 */
	private int cityId = -1;
	/**
	 * Index into the three rows built by getChoiceList: 0 balance, 1 Alipay, 2 WeChat. It starts
	 * at 0 to match the row the adapter preselects.
	 */
	private int payChoiceId = 0;
	private String balaStr = null;	// 余额
	private String nameStr = null;
	private String resultStr = null;
	private String priceStr = null;
	/**
	 * Filled by getPriceData in the order month, quarter, half year, year, each as "price/label".
	 * The entries stay null until that request succeeds.
	 */
	private String[] typeList = new String[4];
	private String zfbBackPath = "http://notify.msp.hk/notify.htm";
	private String getPayPath = MApplication.serverURL + "money/getprice";		// 广告套餐价格
	private String payYePath = MApplication.serverURL + "advert/buy";		// 广告余额支付
	private String payZfbPath = MApplication.serverURL + "advert/buyali";	// 广告支付宝支付

	private View popupWindowView;
	private PopupWindow popupWindow;

	private LinearLayout backBtn;
	private TextView title, month, quarter, halfyear, year, adName, cityTv, typeTv;
	private LinearLayout city, type;
	private ImageView adIco;
	private ListView payChoice;
	private List<Map<String, String>> dataList;
	private Button adPayBtn;

	private PayChoiceAdapter pAdapter;
	private DisplayImageOptions options; // 通用显示图片UIL

	@Override
	protected int getLayoutId() {
		return R.layout.activity_ad_buy;
	}

	@Override
	protected void initData() {
		super.initData();
		/**
		 * UIL显示图片
		 */
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.banner_no_data)
				.showImageForEmptyUri(R.mipmap.banner_no_data)
				.showImageOnFail(R.mipmap.banner_no_data)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// All three extras are optional; without a bundle, icoStr, titleStr and typeStr stay null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			icoStr = bundle.getString("ico");
			titleStr = bundle.getString("name");
			typeStr = bundle.getString("type");
		}
	}

	@Override
	protected void initView() {
		super.initView();
		title = (TextView) findViewById(R.id.tv_title); // 标题
		backBtn = (LinearLayout) findViewById(R.id.btn_back);
		adIco = (ImageView) findViewById(R.id.iv_adIco);
		adName = (TextView) findViewById(R.id.tv_adName);
		month = (TextView) findViewById(R.id.tv_month);
		quarter = (TextView) findViewById(R.id.tv_quarter);
		halfyear = (TextView) findViewById(R.id.tv_halfyear);
		year = (TextView) findViewById(R.id.tv_year);
		type = (LinearLayout) findViewById(R.id.ll_type);
		typeTv = (TextView) findViewById(R.id.tv_type);
		city = (LinearLayout) findViewById(R.id.ll_city);
		cityTv = (TextView) findViewById(R.id.tv_city);
		payChoice = (ListView) findViewById(R.id.lv_payChoice);
		adPayBtn = (Button) findViewById(R.id.btn_adPay);
	}

	@Override
	protected void initCodeLogic() {
		super.initCodeLogic();
		title.setText("广告购买");
		backBtn.setVisibility(View.VISIBLE);
		payChoice.setChoiceMode(ListView.CHOICE_MODE_SINGLE); // 单选模式
		// The balance is read before getChoiceList runs because the balance row's detail text
		// embeds it; the empty default leaves no number in that text.
		balaStr = PreferencesUtils.getStringPreference(activity, "GCCEO", "money", "");
		ImageLoader.getInstance().displayImage(icoStr, adIco, options);
		adName.setText(titleStr);
		getChoiceList();
		// Chooses the price set to load: a title of exactly one space requests moneyID "8", and
		// any other title, null included, requests "9".
		if (" ".equals(titleStr)) {
			getPriceData("8");
		} else {
			getPriceData("9");
		}
	}

	@Override
	protected void setListener() {
		super.setListener();
		backBtn.setOnClickListener(mBtnClick);
		type.setOnClickListener(mBtnClick);
		city.setOnClickListener(mBtnClick);
		adPayBtn.setOnClickListener(mBtnClick);
		payChoice.setOnItemClickListener(choiceClick);
	}

	private void getChoiceList() {
		dataList = new ArrayList<Map<String, String>>();
		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("ico", "drawable://" + R.mipmap.ic_pay_ye);
		map1.put("name", "余额支付");
		map1.put("detail", "平台余额为" + balaStr + "工程币");

		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("ico", "drawable://" + R.mipmap.ic_pay_zfb);
		map2.put("name", "支付宝支付");
		map2.put("detail", "推荐有支付宝账号的用户使用");

		Map<String, String> map3 = new HashMap<String, String>();
		map3.put("ico", "drawable://" + R.mipmap.ic_pay_wx);
		map3.put("name", "微信支付");
		map3.put("detail", "推荐安装微信5.0以上版本的用户使用");

		dataList.add(map1);
		dataList.add(map2);
		dataList.add(map3);

		pAdapter = new PayChoiceAdapter(activity, dataList);
		payChoice.setAdapter(pAdapter);
		// Marks row 0 (balance) as selected so the highlight agrees with payChoiceId's initial
		// value.
		pAdapter.getPos(0);
		pAdapter.notifyDataSetChanged();
	}

	/**
	 * 点击事件
	 */
	private View.OnClickListener mBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.ll_type:
					adTypeChoice();
					break;
				case R.id.ll_city:
					// Request code 1 is the one onActivityResult matches to read the chosen city.
					startActivityForResult(CityChoiceActivity.class, null, 1);
					activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
					break;
				case R.id.btn_adPay:
					// The checks run in order, package first and then city; only when both are set
					// does payChoiceId pick the payment path.
					if (0 == typeId) {
						ToastUtil.showMessage(activity, "请选择对应的套餐类别！");
					} else if (-1 == cityId) {
						ToastUtil.showMessage(activity, "请选择对应的城市！");
					} else {
						switch (payChoiceId) {
							case 0:
								//余额支付
								payWithYe();
								break;
							case 1:
								payWithZfb();
								break;
							case 2:
								payWithWx();
								break;
						}
					}
					break;
				case R.id.btn_back:
					activityFinish();
					break;
				// The popup's cancel row shares this listener; adTypeChoice creates popupWindow
				// before that row can be clicked.
				case R.id.ll_popCancel:
					popupWindow.dismiss();
					break;
			}
		}
	};

	private AdapterView.OnItemClickListener choiceClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row id is used as the payment index and passed to the adapter, so the highlight
			// follows the tapped row.
			payChoiceId = (int) id;
			pAdapter.getPos((int) id);
			pAdapter.notifyDataSetChanged();
		}
	};

	private AdapterView.OnItemClickListener adTypeClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			popupWindow.dismiss();
			// Positions 0 to 3 become typeId 1 to 4, which keeps 0 free to mean "nothing chosen".
			typeId = (int) id + 1;
			typeTv.setText(typeList[(int) id]);
			// Keeps the text before the first slash, for example "300/季度" gives priceStr "300",
			// the amount both payment requests send.
			priceStr = typeList[(int) id].split("\\/")[0];
		}
	};

	private void adTypeChoice() {
		// A new popup is inflated on every tap, and the field is pointed at the newest one so
		// dismiss calls reach it.
		popupWindowView = ((LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_pop_user_type_choice, null);
		// Full-screen and focusable, so it takes input until a package row or the cancel row
		// dismisses it.
		popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		popupWindow.setAnimationStyle(R.style.popupAnimation);

		ListView itemList = (ListView) popupWindowView.findViewById(R.id.lv_popList);
		LinearLayout cancelBtn = (LinearLayout) popupWindowView.findViewById(R.id.ll_popCancel);
		UserTypeAdapter tAdapter = new UserTypeAdapter(activity, typeList);
		itemList.setAdapter(tAdapter);
		cancelBtn.setOnClickListener(mBtnClick);
		itemList.setOnItemClickListener(adTypeClick);
		// 这里是位置显示方式,在屏幕的cancelBtn
		popupWindow.showAtLocation(cancelBtn, Gravity.CENTER, 0, 0);
	}

	private void payWithZfb() {
		nameStr = titleStr + "-广告购买";
		// The order body joins the saved user name with the order subject.
		resultStr = PreferencesUtils.getStringPreference(activity, "GCCEO", "userName", "") + nameStr + "广告购买";
		if (AlipayUtil.canPay()) {
			// Each order gets a fresh out-trade number from getOutTradeNo and uses zfbBackPath as
			// its notify address. The parameter string joined with "&" and the signature is what
			// PayTask receives.
			Map<String, String> params = AlipayUtil.getOrderInfo(nameStr, resultStr, "0.01", getOutTradeNo(), zfbBackPath);
			String orderParam = AlipayUtil.buildOrderParam(params);
			String sign = AlipayUtil.getSign(params, true);
			final String orderInfo = orderParam + "&" + sign;

			Runnable payRunnable = new Runnable() {
				@Override
				public void run() {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(activity);
					// 调用支付接口，获取支付结果
					Map<String, String> result = alipay.payV2(orderInfo, true);
					Log.i("msp", result.toString());

					// Views may only be touched on the main thread, so the result map is handed to
					// mHandler instead of being handled here.
					Message msg = new Message();
					msg.what = PAY_BACK_TAG;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			};
			//必须异步调用
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		} else {
			ToastUtil.showMessage(activity, "请先配置支付宝支付相关参数！");
		}
	}

	private static String getOutTradeNo() {
		// A ten-digit month-day-hour-minute-second stamp forms the start of the key.
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		// The random int is appended as text and may carry a minus sign.
		key = key + r.nextInt();
		// The first 15 characters are kept, for example "0314093005" plus "-12345678" gives
		// "0314093005-1234".
		key = key.substring(0, 15);
		return key;
	}

	private void payWithWx() {
		ToastUtil.showMessage(activity, "微信支付暂不支持！");
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case PAY_BACK_TAG: {
					@SuppressWarnings("unchecked")
					PayResult payResult = new PayResult((Map<String, String>) msg.obj);
					payResult.getResult();	// 订单信息
					String resultStatus = payResult.getResultStatus();	// resultStatus 为9000则代表支付成功
					// Only a success status records the purchase on the server through putPayZfb;
					// every other status, a cancelled payment included, only shows a failure
					// toast.
					if (TextUtils.equals(resultStatus, "9000")) {
						// 支付成功
						putPayZfb();
					} else {
						// 支付失败
						ToastUtil.showMessage(activity, "支付失败！");
					}
					break;
				}
				default:
					break;
			}
		}
	};

	private void getPriceData(String typeStr) {
		// Without a network, a dialog is shown and no request is sent, so the price labels keep
		// their layout text.
		if (checkNet.checkNet()) {
			HttpParams params = new HttpParams();
			params.put("moneyID", typeStr);
			PostRequest request = (PostRequest) OkGo.post(getPayPath).params(params);
			request.execute(new JsonCallback<Object>() {
				@Override
				public void onBefore(BaseRequest request) {
					super.onBefore(request);
				}

				@Override
				public void onSuccess(Object datas, Call call, Response response) {
					try {
						// The parsed callback object is serialised again with Gson so its fields
						// can be read through JSONObject. A missing key throws and is caught,
						// which leaves the labels and typeList unchanged.
						JSONObject jsonObject = new JSONObject(new Gson().toJson(datas));
						if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
							month.setText(jsonObject.getString("month") + "/月");
							quarter.setText(jsonObject.getString("quarter") + "/季度");
							halfyear.setText(jsonObject.getString("halfyear") + "/半年");
							year.setText(jsonObject.getString("year") + "/全年");

							// typeList is copied from the label text so the popup shows exactly
							// what the labels show, such as "300/月".
							typeList[0] = month.getText().toString();
							typeList[1] = quarter.getText().toString();
							typeList[2] = halfyear.getText().toString();
							typeList[3] = year.getText().toString();
						} else {
							ToastUtil.showMessage(activity, "数据加载失败！");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Call call, Response response, Exception e) {
					super.onError(call, response, e);
					ToastUtil.showMessage(activity, "网络异常！");
				}
			});
		} else {
			dialogUtil.showNetworkDialog();
		}
	}

	private void payWithYe() {
		if (checkNet.checkNet()) {
			HttpParams params = new HttpParams();
			// The request carries the saved user id, cityId, typeId as "endtime", typeStr from the
			// extras and priceStr from the chosen package.
			params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
			params.put("regionID", cityId);
			params.put("endtime", typeId);
			params.put("type", typeStr);
			params.put("money", priceStr);
			PostRequest request = (PostRequest) OkGo.post(payYePath).params(params);
			request.execute(new JsonCallback<Object>() {
				@Override
				public void onBefore(BaseRequest request) {
					super.onBefore(request);
					// The submit dialog opens before sending, and both onSuccess and onError close
					// it.
					dialogUtil.showSubmitDialog();
				}

				@Override
				public void onSuccess(Object datas, Call call, Response response) {
					dialogUtil.closeDialog();
					try {
						JSONObject jsonObject = new JSONObject(new Gson().toJson(datas));
						Object msg = jsonObject.get("msg");				// ok
						// Each field is compared with a string, and stat "103" is checked only
						// after the success test fails.
						Object stat = jsonObject.get("stat");			// 1状态值 成功，103，余额不足
						if ("ok".equals(msg) && "1".equals(stat)) {
							ToastUtil.showMessage(activity, "广告购买成功，24小时内会有工作人员与您联系");
							// After a successful purchase the screen closes; on any failure it
							// stays open so the user can retry.
							activityFinish();
						} else if ("103".equals(stat)) {
							ToastUtil.showMessage(activity, "余额不足请进行充值！");
						} else {
							ToastUtil.showMessage(activity, "广告购买失败！");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Call call, Response response, Exception e) {
					super.onError(call, response, e);
					dialogUtil.closeDialog();
					ToastUtil.showMessage(activity, "网络异常！");
				}
			});
		} else {
			dialogUtil.showNetworkDialog();
		}
	}

	private void putPayZfb() {
		if (checkNet.checkNet()) {
			HttpParams params = new HttpParams();
			// The fields match payWithYe's request but go to the Alipay record endpoint, after
			// Alipay has already reported success.
			params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
			params.put("regionID", cityId);
			params.put("endtime", typeId);
			params.put("type", typeStr);
			params.put("money", priceStr);
			PostRequest request = (PostRequest) OkGo.post(payZfbPath).params(params);
			request.execute(new JsonCallback<Object>() {
				@Override
				public void onBefore(BaseRequest request) {
					super.onBefore(request);
					dialogUtil.showSubmitDialog();
				}

				@Override
				public void onSuccess(Object datas, Call call, Response response) {
					dialogUtil.closeDialog();
					try {
						JSONObject jsonObject = new JSONObject(new Gson().toJson(datas));
						// stat 为1表示成功
						if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
							ToastUtil.showMessage(activity, "广告购买成功，24小时内会有工作人员与您联系");
							activityFinish();
						} else {
							ToastUtil.showMessage(activity, "广告购买失败！");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Call call, Response response, Exception e) {
					super.onError(call, response, e);
					dialogUtil.closeDialog();
					ToastUtil.showMessage(activity, "网络异常！");
				}
			});
		} else {
			dialogUtil.showNetworkDialog();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled city screen returns another result code, so the city label and cityId stay
		// as they were.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1:
					cityTv.setText(data.getExtras().getString("cityName"));
					// This id replaces the -1 sentinel, which lets the pay button pass its city
					// check.
					cityId = data.getExtras().getInt("cityId");
					break;
			}
		}
	}

	/**
	 * 返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activityFinish();
		}
		// The back key is always consumed after the screen finishes; other keys go to the default
		// handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
