/*
 * Shows the detail page for one machinery listing whose id arrives in the launching intent's
 * extras under "id". The listing is posted to the engine-info endpoint, and the reply fills the
 * text views, turns links in the introduction into clickable spans and builds an image banner.
 * CustomHandler drives the banner's auto-advance as a self-repeating START_AUTO message, gated by
 * isStop; onResume, onStop, onDestroy and the banner setup start or halt it. Buttons dial or text
 * the poster's displayed phone, open a chat keyed by the registered phone, or post the listing to
 * the collect endpoint.
 */
package com.obronia.gcceo.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.BannerVpAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.PreferencesUtils;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class JxscDetailActivity extends SuperActivity {
	/**
	 * When true, the handler stops re-posting START_AUTO, which ends the auto-scroll loop after
	 * the current message.
	 */
	private boolean isStop;
	private List<View> views;
	private List<String> bannarData;

	/**
	 * Index of the shown image within bannarData, reduced from the pager position by modulo.
	 */
	private int current_vp;
	
	private boolean isOneTrue;// 是否播放一张图
	private static final int START_AUTO = 1;
	/**
	 * Delay in milliseconds between automatic page advances, here 5 seconds.
	 */
	private static long bannerTime = 5000L;

	private String idStr = null;
	private String phoneStr = null;
	
	private TextView title;
	private LinearLayout backBtn;
	
	private FrameLayout adLayout;
	private ViewPager bannerPager;
	private TextView bannerPoint;
	
	private TextView content;
	private TextView time;
	private TextView money;
	private TextView userName;
	private TextView userPhone;
	private TextView introduce;
	
	private ImageButton callPhone;
	private ImageButton sendSms;
	private LinearLayout callBtn;
	private LinearLayout chatBtn;
	private LinearLayout collectBtn;
	
	private DisplayImageOptions options;
	
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult only defers to super
	 * and does not check it.
	 */
	private final int ACCESS_FILE = 127;
	/**
	 * Both endpoints are built by appending a path to the application's server base URL.
	 */
	private String jxscPath = MApplication.serverURL + "engine/engineinfo";
	private String collectPath = MApplication.serverURL + "collect/addcollect";
	
	private CustomHandler mHandler = new CustomHandler(this);
	/**
	 * Holds the activity through a WeakReference so delayed messages waiting in the queue do not
	 * keep a finished activity alive.
	 */
	private static class CustomHandler extends Handler {
		private final WeakReference<JxscDetailActivity> mJxscAct;

		private CustomHandler(JxscDetailActivity jxscAct) {
			mJxscAct = new WeakReference<JxscDetailActivity>(jxscAct);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_AUTO:
				// Each START_AUTO moves the pager one page forward and posts the next one
				// bannerTime later, e.g. item 300 becomes 301 after 5 seconds; the chain ends once
				// isStop is set or the messages are removed.
				if (!mJxscAct.get().isStop) {
					mJxscAct.get().bannerPager.setCurrentItem(mJxscAct.get().bannerPager.getCurrentItem() + 1);
					mJxscAct.get().mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!isOneTrue) {
			isStop = false;
			// Clearing first keeps at most one pending START_AUTO; without it every resume would
			// start another loop and the banner would advance faster.
			mHandler.removeMessages(START_AUTO);
			mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only sets the flag; a message already queued still runs once, sees isStop and does not
		// re-post.
		isStop = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isStop = true;
		// Drops every queued message so nothing touches the views after destruction.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_jxsc_detail;
	}

	@Override
	protected void initData() {
		super.initData();
		
		// Uses one placeholder for loading, empty URIs and failures, and caches in memory and on
		// disk; RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.banner_no_data)
			.showImageForEmptyUri(R.mipmap.banner_no_data)
			.showImageOnFail(R.mipmap.banner_no_data)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

		// idStr stays null when the activity was started without extras.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			idStr = bundle.getString("id");
		}
	}

	@Override
	protected void initView() {
		super.initView();
			
		title = (TextView) findViewById(R.id.tv_title);
		backBtn = (LinearLayout) findViewById(R.id.btn_back);
		
		adLayout = (FrameLayout) findViewById(R.id.ll_ad);
		bannerPager = (ViewPager) findViewById(R.id.vp_banner);
		bannerPoint = (TextView) findViewById(R.id.tv_banner_point);
		
		content = (TextView) findViewById(R.id.tv_content);
		time = (TextView) findViewById(R.id.tv_time);
		money = (TextView) findViewById(R.id.tv_money);
		userName = (TextView) findViewById(R.id.tv_userName);
		userPhone = (TextView) findViewById(R.id.tv_userPhone);
		callPhone = (ImageButton) findViewById(R.id.btn_call_phone);
		sendSms = (ImageButton) findViewById(R.id.btn_send_sms);
		introduce = (TextView) findViewById(R.id.tv_introduce);
		
		callBtn = (LinearLayout) findViewById(R.id.ll_call);
		chatBtn = (LinearLayout) findViewById(R.id.ll_chat);
		collectBtn = (LinearLayout) findViewById(R.id.ll_collect);
	}

	@Override
	protected void initCodeLogic() {
		super.initCodeLogic();
		
		title.setText("机械详情");
		backBtn.setVisibility(View.VISIBLE);
		
		// The request is asynchronous, so the views are filled later in its callback, not before
		// getPersimmions runs.
		getDetailData();
		
		getPersimmions();
	}

	@Override
	protected void setListener() {
		super.setListener();
		
		backBtn.setOnClickListener(mBtnClick);
		callPhone.setOnClickListener(mBtnClick);
		sendSms.setOnClickListener(mBtnClick);
		callBtn.setOnClickListener(mBtnClick);
		chatBtn.setOnClickListener(mBtnClick);
		collectBtn.setOnClickListener(mBtnClick);
		
		bannerPager.addOnPageChangeListener(bannerChange);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void getPersimmions() {
		// Below API 23 permissions are granted at install time, so nothing is requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<String> pers = new ArrayList<String>();
			if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				pers.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				pers.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (activity.checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED) {
				pers.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
			}
			// Requests only the missing permissions, and only when at least one is missing.
			if (pers.size() > 0) {
				requestPermissions(pers.toArray(new String[pers.size()]), ACCESS_FILE);
			}
		}
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	private void callPhone(String phoneStr) {
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		intent = new Intent();
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneStr));
		activity.startActivity(intent);
	}

	private void sendSms(String phoneStr) {
		// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to that number.
		Uri smsToUri = Uri.parse("smsto:" + phoneStr);
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		startActivity(intent);
	}
	
	/**
	 * Builds one ImageView per image URL, sets the counter to "1/n", then installs the adapter;
	 * callers must fill bannarData first.
	 */
	private void getPointView() {
		views = new ArrayList<View>();
		if (bannarData != null) {
			for (int i = 0; i < bannarData.size(); i++) {
				// Final copy of the loop index so the click listener opens the image it was
				// created for.
				final int position = i;
				ImageView bannerIv = new ImageView(activity);
				bannerIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageLoader.getInstance().displayImage(bannarData.get(i), bannerIv, options);
				bannerIv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ensures the application's file directory exists before the full-size
						// image viewer opens.
						File photoFile = new File(MApplication.filePath);
						if (!photoFile.exists()) {
							photoFile.mkdirs();
						}
						
						Bundle bundle = new Bundle();
						bundle.putString("imagePath", bannarData.get(position));
						startActivity(ShowImageActivity.class, bundle);
					}
				});
				views.add(bannerIv);
			}
			
			bannerPoint.setText("1/" + bannarData.size());
		}
		
		// With several images the pager starts at size*100, e.g. 3 images gives item 300, and 300
		// % 3 = 0, so onPageSelected still maps it to the first image.
		if (views != null && views.size() > 1) {
			bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
			bannerPager.setCurrentItem(views.size() * 100);
		} else if (views != null && views.size() == 1) {
			isStop = true;
			isOneTrue = true;
			bannerPager.setCurrentItem(0);
			mHandler.removeCallbacksAndMessages(null);
			bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
		}
	}
	
	private OnPageChangeListener bannerChange = new OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		@Override
		public void onPageSelected(int position) {
			// Maps the pager position back to an image index, e.g. position 301 with 3 images
			// gives 1 and the counter reads "2/3".
			current_vp = position % bannarData.size();
			bannerPoint.setText((current_vp + 1) + "/" + bannarData.size());
		}
	};
	
	private OnClickListener mBtnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both the phone button and the call row dial the number read from the displayed phone
			// text; chat instead passes the registered phone from the response as the user id.
			switch (v.getId()) {
			case R.id.btn_back:
				activityFinish();
				break;
			case R.id.btn_call_phone:
				callPhone(userPhone.getText().toString().trim());
				break;
			case R.id.btn_send_sms:
				sendSms(userPhone.getText().toString().trim());
				break;
			case R.id.ll_call:
				callPhone(userPhone.getText().toString().trim());
				break;
			case R.id.ll_chat:
				Bundle bundle = new Bundle();
				bundle.putString("userId", phoneStr);
				bundle.putString("userName", userName.getText().toString());
				startActivity(ChatActivity.class, bundle);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
				break;
			case R.id.ll_collect:
				putCollectData();
				break;
			}
		}
	};
	
	private void getDetailData() {
		// When offline no request is made and only the network dialog is shown.
		if (checkNet.checkNet()) {
			HttpParams params = new HttpParams();
			params.put("engineID", idStr);
			
			OkGo.post(jxscPath).params(params).execute(new JsonCallback<Object>() {
				@Override
				public void onBefore(BaseRequest request) {
					super.onBefore(request);
				}
				@Override
				public void onSuccess(Object responseData, Call call, Response response) {
					try {
						// Gson turns the parsed reply back into JSON text so org.json can read
						// fields by name; the page is filled only when msg is "ok" and stat is
						// "1".
						JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
						if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
							JSONArray jsonArray = jsonObject.getJSONArray("list");
							
							bannarData = new ArrayList<String>();
							// getString throws on a missing key, which the catch below swallows,
							// so views set before that key keep their new text and the rest stay
							// unchanged.
							content.setText(jsonObject.getString("title"));
							money.setText(jsonObject.getString("bala"));
							userName.setText(jsonObject.getString("name"));
							userPhone.setText(jsonObject.getString("phone"));
							introduce.setText(jsonObject.getString("note"));
							phoneStr = jsonObject.getString("regphone");

							String timeStr = jsonObject.getString("createdate");
							// Keeps only the first 10 characters of createdate; shorter values are
							// shown whole.
							time.setText("发布：" + (timeStr.length() > 10 ? timeStr.substring(0, 10) : timeStr));
							// 使 TextView 的 url 可点击
							CharSequence text = introduce.getText();
							// The text is a Spannable only when the TextView has created link
							// spans for it; otherwise this step is skipped.
							if (text instanceof Spannable) {
								int end = text.length();
								Spannable sp = (Spannable) introduce.getText();
								URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
								SpannableStringBuilder style = new SpannableStringBuilder(text);
								style.clearSpans();// should clear old spans
								for (URLSpan url : urls) {
									ZZURLSpan myURLSpan = new ZZURLSpan(url.getURL());
									// Each URLSpan is replaced by a ZZURLSpan over the same start
									// and end, so the same text stays clickable but opens through
									// ZZURLSpan.
									style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
								}
								introduce.setText(style);
							}
							
							if (jsonArray != null && jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									bannarData.add(jsonArray.getJSONObject(i).getString("url"));
								}
								
								getPointView();
							} else {
								ToastUtil.showMessage(activity, "暂无宣传图片数据！");
								// With no images the banner area is hidden and any queued scroll
								// message is dropped.
								isStop = true;
								adLayout.setVisibility(View.GONE);
								mHandler.removeCallbacksAndMessages(null);
							}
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
	
	private void putCollectData() {
		if (checkNet.checkNet()) {
			HttpParams params = new HttpParams();
			// The user id comes from the "GCCEO" preferences and falls back to an empty string
			// when none is stored.
			params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
			params.put("title", content.getText().toString());
			params.put("name", userName.getText().toString());
			params.put("note", introduce.getText().toString());
			// Strips the prefix added when the date was displayed, so the raw date text is sent.
			params.put("createdate", time.getText().toString().replace("发布：", ""));
			params.put("empiricalID", idStr);
			params.put("type", "3");
			
			OkGo.post(collectPath).params(params).execute(new JsonCallback<Object>() {
				@Override
				public void onBefore(BaseRequest request) {
					super.onBefore(request);
					// The submit dialog opened here is closed in both onSuccess and onError.
					dialogUtil.showSubmitDialog();
				}
				@Override
				public void onSuccess(Object responseData, Call call, Response response) {
					dialogUtil.closeDialog();
					try {
						JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
						// get() returns the raw values, so this matches only when msg and stat are
						// the strings "ok" and "1".
						if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
							ToastUtil.showMessage(activity, "该信息收藏成功");
							// A successful save also closes the page.
							activityFinish();
						} else {
							ToastUtil.showMessage(activity, "该信息收藏失败！");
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is routed through activityFinish and consumed by returning true; other keys
		// go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activityFinish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	// 打开链接
	private class ZZURLSpan extends ClickableSpan {
		/**
		 * Link target taken from the original URLSpan; onClick may rewrite it.
		 */
		private String mUrl;

		ZZURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			if ("www".equals(mUrl.subSequence(0, 3))) {
				mUrl = "http://" + mUrl;
			}
			Uri uri = Uri.parse(mUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}
}
