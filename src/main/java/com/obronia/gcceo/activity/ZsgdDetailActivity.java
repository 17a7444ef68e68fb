/*
 * Shows the detail page of the team whose id arrives in the intent extras: it posts that id to the
 * corpsinfo endpoint and fills the name, title, contact, phone, introduction text, round icon and
 * a banner of promotional images from the reply. The banner is a ViewPager that CustomHandler
 * advances every bannerTime milliseconds through a chain of delayed START_AUTO messages. That
 * chain runs only while isStop is false, and the lifecycle methods, the single-image case and the
 * no-image case turn it off. Buttons dial or text the shown phone number, open a chat keyed by the
 * registered phone, or post a follow request whose fields come from the loaded detail. idStr,
 * icoStr, phoneStr and bannarData are shared between the detail callback, the click handlers and
 * the follow request.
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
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

/**
 * 用 途：施工队详情
 */
public class ZsgdDetailActivity extends SuperActivity {
	// 宣传图片自动轮播
	private static long bannerTime = 5000;// 时间间隔
	/**
	 * Only message code CustomHandler reacts to; any other what value is ignored.
	 */
	private static final int START_AUTO = 1;// 自动
	// 头部
	private TextView title;// 标题
	private LinearLayout backBtn;// 返回按钮
	// banner
	private FrameLayout adLayout;// 广告
	private ViewPager bannerPager;// banner滚动页面
	private List<View> views;// 广告图片数据
	private TextView bannerPoint;// banner图片个数
	/**
	 * While true, a START_AUTO message that arrives is dropped without rescheduling, which ends
	 * the rotation chain.
	 */
	private boolean isStop;// 是否停止
	/**
	 * Index into bannarData, not the raw pager position, which is a large virtual number.
	 */
	private int current_vp;// 当前页
	/**
	 * Set when exactly one banner image exists, so onResume does not restart rotation for it.
	 */
	private boolean isOneTrue;
	// 内容
	private ImageView ico;// 图标
	private TextView name;// 公司
	private TextView intro;// 简介
	private TextView userName;// 联系人
	private TextView userPhone;// 电话
	private ImageButton callPhone;// 拨打电话
	private ImageButton sendSms;// 发送短信
	private TextView introduce;// 介绍
	private LinearLayout callBtn;// 拨打电话
	private LinearLayout chatBtn;// 聊天
	private LinearLayout attention;// 关注
	// 常量
	private String idStr = null;// 公司主键
	/**
	 * Taken from regphoto in the detail reply and sent as url by the follow request; null until
	 * the detail loads.
	 */
	private String icoStr = null;// 公司图标
	/**
	 * Taken from regphone, not from the displayed phone, and passed as userId to ChatActivity;
	 * null until the detail loads.
	 */
	private String phoneStr = null;// 公司管理员
	// 其它
	private DisplayImageOptions icoOptions;// 图标配置
	private DisplayImageOptions options;// 文件配置
	// 权限开关
	private final int ACCESS_FILE = 127;// 管理设备
	// 网络请求
	private String sgdDetailPath = MApplication.serverURL + "corps/corpsinfo";// 详情
	private String sgdFocusPath = MApplication.serverURL + "follow/addfollow";// 关注
	/**
	 * URLs from the list array of the reply; null until a successful detail response.
	 */
	private List<String> bannarData;// 宣传图片
	// 使用弱引用的静态Handler，在onDestroy中移除消息
	private CustomHandler mHandler = new CustomHandler(this);

	@Override
	public void onResume() {
		super.onResume();
		// removeMessages comes before the new post so repeated resumes keep a single chain instead
		// of stacking several timers.
		if (!isOneTrue) {// 自动轮播
			isStop = false;
			mHandler.removeMessages(START_AUTO);
			mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only raises the flag; the next queued START_AUTO sees it and does not reschedule.
		isStop = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isStop = true;
		// Passing null removes every pending message, so no rotation step runs after destruction.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_zsgd_detail;
	}

	@Override
	protected void initData() {
		super.initData();
		// 头像配置
		icoOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.ic_user_nodata)
				.showImageForEmptyUri(R.mipmap.ic_user_nodata).showImageOnFail(R.mipmap.ic_user_nodata)
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型//
				.displayer(new RoundedBitmapDisplayer(180))// 是否设置为圆角
				.build();// 构建完成
		// 文件配置
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.banner_no_data)
				.showImageForEmptyUri(R.mipmap.banner_no_data).showImageOnFail(R.mipmap.banner_no_data)
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型//
				.build();// 构建完成
		// Without extras idStr stays null and the request still sends corpsID.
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
		ico = (ImageView) findViewById(R.id.iv_ico);
		name = (TextView) findViewById(R.id.tv_name);
		intro = (TextView) findViewById(R.id.tv_intro);
		userName = (TextView) findViewById(R.id.tv_userName);
		userPhone = (TextView) findViewById(R.id.tv_userPhone);
		callPhone = (ImageButton) findViewById(R.id.btn_call_phone);
		sendSms = (ImageButton) findViewById(R.id.btn_send_sms);
		introduce = (TextView) findViewById(R.id.tv_introduce);
		callBtn = (LinearLayout) findViewById(R.id.ll_call);
		chatBtn = (LinearLayout) findViewById(R.id.ll_chat);
		attention = (LinearLayout) findViewById(R.id.ll_attention);

	}

	@Override
	protected void initCodeLogic() {
		super.initCodeLogic();
		title.setText("施工队详情");
		backBtn.setVisibility(View.VISIBLE);
		getDetailData();// 获取数据
		getPersimmions();// 获取权限
	}

	@Override
	protected void setListener() {
		super.setListener();
		backBtn.setOnClickListener(mBtnClick);
		callPhone.setOnClickListener(mBtnClick);
		sendSms.setOnClickListener(mBtnClick);
		callBtn.setOnClickListener(mBtnClick);
		chatBtn.setOnClickListener(mBtnClick);
		attention.setOnClickListener(mBtnClick);
		bannerPager.addOnPageChangeListener(bannerChange);
	}

	/**
	 * 获取权限
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void getPersimmions() {
		// Runtime checks apply only from API 23; below it the method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<String> permissions = new ArrayList<>();
			// 读取设备存储权限
			if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			// 写入设备存储
			if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			// 挂载文件系统
			if (activity.checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
			}
			// Prompts only for the permissions not yet granted, and skips the request when the
			// list is empty.
			if (permissions.size() > 0) {
				requestPermissions(permissions.toArray(new String[permissions.size()]), ACCESS_FILE);
			}
		}
	}

	/**
	 * 权限回调函数
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * 图片选择滚动
	 */
	private ViewPager.OnPageChangeListener bannerChange = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// With 3 images the pager starts at 300, so 300 % 3 = 0 shows "1/3", and moving to 301
			// shows "2/3".
			current_vp = position % bannarData.size();
			bannerPoint.setText((current_vp + 1) + "/" + bannarData.size());
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * 按钮点击事件
	 */
	private View.OnClickListener mBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_back:
					activityFinish();
					break;
				case R.id.btn_call_phone:
					// Both call buttons use the trimmed text in userPhone, which is empty until
					// the detail loads.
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
					bundle.putString("userName", name.getText().toString());
					startActivity(ChatActivity.class, bundle);
					overridePendingTransition(R.anim.left_in, R.anim.left_out);
					break;
				case R.id.ll_attention:
					putFocusData();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 拨打电话
	 */
	private void callPhone(String phoneStr) {
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call. It
		// reuses the inherited intent field.
		intent = new Intent();
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneStr));
		activity.startActivity(intent);
	}

	/**
	 * 发送短信
	 */
	private void sendSms(String phoneStr) {
		// The smsto scheme opens a messaging app addressed to the number, with no text prefilled.
		Uri uri = Uri.parse("smsto:" + phoneStr);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		startActivity(intent);

	}

	/**
	 * 根据数据设置banner图片
	 */
	private void getPointView() {
		// 加载图片-界面
		views = new ArrayList<>();
		// Builds one cropped ImageView per banner URL and resets the counter text to the first
		// image.
		ImageView bannerIv;
		if (bannarData != null) {
			for (int i = 0; i < bannarData.size(); i++) {
				// Final copy of i so each click listener opens its own image URL.
				final int position = i;
				bannerIv = new ImageView(activity);
				bannerIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageLoader.getInstance().displayImage(bannarData.get(i), bannerIv, options);
				bannerIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Creates the MApplication.filePath directory if absent before
						// ShowImageActivity opens the tapped image.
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
		// 配置适配器
		if (views != null && views.size() > 1) {
			// With two or more images the pager starts at size*100, for example 4*100 = 400, and
			// 400 % 4 = 0 lands on the first image with room to swipe in both directions.
			bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
			// 从中间位置开始，以便左右循环滑动
			bannerPager.setCurrentItem(views.size() * 100);
		} else if (views != null && views.size() == 1) {
			// A single image stops rotation for good: both flags are set and queued messages are
			// cleared, so onResume will not restart it.
			isStop = true;
			isOneTrue = true;
			bannerPager.setCurrentItem(0);
			mHandler.removeCallbacksAndMessages(null);
			bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
		}
	}

	/**
	 * 获取详细数据
	 */
	private void getDetailData() {
		// When offline only the network dialog appears and no request is sent.
		if (checkNet.checkNet()) {
			// 构造数据
			HttpParams params = new HttpParams();
			params.put("corpsID", idStr);
			// 发起请求
			OkGo.post(sgdDetailPath).params(params).execute(new JsonCallback<Object>() {
				@Override
				public void onBefore(BaseRequest request) {
					super.onBefore(request);
				}

				@Override
				public void onSuccess(Object data, Call call, Response response) {
					try {
						// Gson turns the parsed object back into JSON text so org.json can read
						// fields by key.
						JSONObject jsonObject = new JSONObject(new Gson().toJson(data));
						// 返回成功执行，失败反馈
						if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
							// getJSONArray and getString throw when a key is missing; the catch
							// below then only logs, leaving the remaining fields unfilled.
							JSONArray jsonArray = jsonObject.getJSONArray("list");
							bannarData = new ArrayList<String>();
							name.setText(jsonObject.getString("name"));
							intro.setText(jsonObject.getString("title"));
							// The contact line shows the same name value as the title field.
							userName.setText(jsonObject.getString("name"));
							userPhone.setText(jsonObject.getString("phone"));
							introduce.setText(jsonObject.getString("note"));
							ImageLoader.getInstance().displayImage(jsonObject.getString("regphoto"), ico, icoOptions);
							phoneStr = jsonObject.getString("regphone");
							icoStr = jsonObject.getString("regphoto");
							// A non-empty list builds the banner; an empty one hides the ad area
							// and stops rotation.
							if (jsonArray != null && jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									bannarData.add(jsonArray.getJSONObject(i).getString("url"));
								}
								getPointView();
							} else {
								ToastUtil.showMessage(activity, "暂无宣传图片数据！");
								// 设置广告不显示
								isStop = true;
								adLayout.setVisibility(View.GONE);
								mHandler.removeCallbacksAndMessages(null);
							}
							// 介绍
							CharSequence text = introduce.getText();
							// Only when the TextView holds Spannable text are its URLSpans copied
							// out, all spans cleared and each link re-added as a ZZURLSpan over
							// the same range, so taps go through ZZURLSpan.onClick.
							if (text instanceof Spannable) {
								int end = text.length();
								Spannable sp = (Spannable) introduce.getText();
								URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
								SpannableStringBuilder style = new SpannableStringBuilder(text);
								style.clearSpans();// should clear old spans
								for (URLSpan url : urls) {
									ZZURLSpan myURLSpan = new ZZURLSpan(url.getURL());
									style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url),
											Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
								}
								introduce.setText(style);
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

	/**
	 * 提交关注
	 */
	private void putFocusData() {
		if (checkNet.checkNet()) {
			// 构造数据
			HttpParams params = new HttpParams();
			// The staff id comes from the GCCEO preferences file and falls back to an empty
			// string.
			params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
			params.put("title", intro.getText().toString());
			params.put("name", name.getText().toString());
			params.put("url", icoStr);
			params.put("id", idStr);
			params.put("type", "2");
			// 发起请求
			OkGo.post(sgdFocusPath).params(params).execute(new JsonCallback<Object>() {
				@Override
				public void onBefore(BaseRequest request) {
					super.onBefore(request);
					// The submit dialog opens before sending and is closed in both onSuccess and
					// onError.
					dialogUtil.showSubmitDialog();
				}

				@Override
				public void onSuccess(Object data, Call call, Response response) {
					dialogUtil.closeDialog();
					try {
						JSONObject jsonObject = new JSONObject(new Gson().toJson(data));
						// 返回成功执行，失败反馈
						if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
							ToastUtil.showMessage(activity, "该用户信息关注成功");
							// A successful follow also closes this screen.
							activityFinish();
						} else {
							ToastUtil.showMessage(activity, "该用户信息关注失败！");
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

	/**
	 * 返回键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always goes through activityFinish and is reported as handled; other keys
		// go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			activityFinish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens a link with ACTION_VIEW; its URL is captured when the introduction text is rebuilt.
	 */
	private class ZZURLSpan extends ClickableSpan {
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

	/**
	 * 为了解决在内存泄漏问题，创建静态Handler内部类
	 */
	private static class CustomHandler extends Handler {
		// 使用弱引用
		private final WeakReference<ZsgdDetailActivity> mSgdAct;

		/**
		 * Stores only a weak reference, so queued messages do not keep the activity alive by
		 * themselves.
		 */
		private CustomHandler(ZsgdDetailActivity sgdAct) {
			mSgdAct = new WeakReference<>(sgdAct);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case START_AUTO:// 自动进入
					// Each message moves the pager one page forward and posts the next after
					// bannerTime, so a chain keeps going until isStop is true.
					if (!mSgdAct.get().isStop) {
						mSgdAct.get().bannerPager.setCurrentItem(mSgdAct.get().bannerPager.getCurrentItem() + 1);
						// 自动轮播
						mSgdAct.get().mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
					}
					break;
				default:
					break;
			}
		}
	}
}
