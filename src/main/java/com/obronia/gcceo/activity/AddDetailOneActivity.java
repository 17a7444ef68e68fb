/*
 * Shows the detail page of one published item of one of four kinds, chosen by the "typeId" intent
 * extra, with the item's id taken from the "id" extra. setSortData builds a type-specific endpoint
 * and id key, and getDetailData posts to it; on success it fills the text views, builds the image
 * banner through getPointView and rewrites links in the introduction. CustomHandler advances the
 * banner every bannerTime milliseconds while isStop is false. The edit button opens
 * AddOneChangeActivity with request code 1, and a RESULT_OK reply triggers a reload and sets
 * isChange, which makes back finish with a result.
 */
package com.obronia.gcceo.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.BannerVpAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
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

public class AddDetailOneActivity extends SuperActivity {

	private TextView title;
	private LinearLayout backBtn;
	/**
	 * Values outside 0–3 match no case in setSortData, so no detail request is sent and the page
	 * stays empty.
	 */
	private int typeId = 0;//发布类型的标志 0 为招聘求职(默认) 1 为出租出卖 2设备租售 3工程招标
	/**
	 * Sent under the type's id key in getDetailData and passed to the edit screen as "addId";
	 * stays null when the intent has no extras.
	 */
	private String idStr = null;
	private String cityId = null;//城市id
	/**
	 * Set only after the edit screen returns RESULT_OK; both back paths read it to choose
	 * activityFinishForResult over activityFinish.
	 */
	private boolean isChange = false;//判断是否有修改到内容
	/**
	 * Set when the banner holds exactly one image, so onResume does not restart auto-scrolling.
	 */
	private boolean isOneTrue = false;
	private DisplayImageOptions options;
	//跳转修改按钮
	private LinearLayout gotoBtn;
	private TextView gotoTv;
	//用户信息组件
	private TextView time,money,userName,userPhone,content;
	private ImageButton callPhone,sendSms;
	private TextView introduce;
	private final int ACCESS_FILE = 127;//申请权限的请求码
	//广告轮播图
	private ViewPager bannerPager;
	private List<View> views;
	private List<String> bannarData;
	private TextView bannerPoint;
	private FrameLayout adLayout;
	/**
	 * Index into bannarData of the shown page, which is the pager position modulo the image count.
	 */
	private int current_vp;
	/**
	 * Reset to serverURL at the start of every setSortData, so a reload after an edit does not
	 * append a second path suffix.
	 */
	private String myAddPath = MApplication.serverURL;
	
	private static final int START_AUTO = 0x01;
	private CustomHandler mHandler = new CustomHandler(this);
	private boolean isStop;
	/**
	 * Delay in milliseconds between automatic banner advances.
	 */
	private static long bannerTime = 5000;
	
	/**
	 * Holds the activity only weakly, so queued messages do not keep it reachable. Each START_AUTO
	 * advances one page and posts the next one, which forms a loop that runs until isStop is true.
	 */
	private static class CustomHandler extends Handler {
		private final WeakReference<AddDetailOneActivity> mAddAct;
		
		private CustomHandler(AddDetailOneActivity addAct) {
			this.mAddAct = new WeakReference<AddDetailOneActivity>(addAct);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_AUTO:
				// Once isStop is set, the pending message is consumed without being reposted, so
				// the loop ends and only onResume can start it again.
				if(!mAddAct.get().isStop){
					mAddAct.get().bannerPager.setCurrentItem(mAddAct.get().bannerPager.getCurrentItem() + 1);
					mAddAct.get().mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
				}
				break;

			default:
				break;
			}
		}
	}
	
	//页面恢复时
	@Override
	public void onResume() {
		super.onResume();
		// Skipped for a single-image banner, where there is nothing to rotate.
		if(!isOneTrue){
			isStop = false;
			// Removing first leaves at most one pending START_AUTO, so repeated resumes do not
			// speed up the rotation.
			mHandler.removeMessages(START_AUTO);
			mHandler.sendEmptyMessageDelayed(START_AUTO, bannerTime);
		}
	}
	//页面停止时
	@Override
	public void onStop() {
		super.onStop();
		// Only raises the flag; the next delivered message then ends the loop.
		isStop = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isStop = true;
		// A null token removes every pending message and callback, so nothing fires after
		// destruction.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected int getLayoutId() {
		//获取窗口的内容
		return R.layout.activity_add_detail_one;
	}

	@Override
	protected void initData() {
		super.initData();
		// Shared by every banner ImageView, with one placeholder for loading, an empty URI and
		// failure; RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.mipmap.banner_no_data) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.mipmap.banner_no_data)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.mipmap.banner_no_data) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
		.considerExifParams(true) 
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		//获取传递的数据
		Bundle intentBundle = getIntent().getExtras();
		// Without extras, idStr stays null and typeId stays 0, so the request still goes out with
		// a null id.
		if(intentBundle != null){
			idStr = intentBundle.getString("id");
			typeId = intentBundle.getInt("typeId");
		}
	}

	@Override
	protected void initView() {
		super.initView();
		title = (TextView) findViewById(R.id.tv_title);
		//返回按钮
		backBtn = (LinearLayout) findViewById(R.id.btn_back);
		//跳转修改按钮
		gotoBtn = (LinearLayout) findViewById(R.id.btn_goto);
		gotoTv = (TextView) findViewById(R.id.tv_goto);
		//广告轮播
		adLayout = (FrameLayout) findViewById(R.id.ll_ad);
		bannerPager = (ViewPager) findViewById(R.id.vp_banner);
		bannerPoint = (TextView) findViewById(R.id.tv_banner_point);
		//用户信息组件
		content = (TextView) findViewById(R.id.tv_content);
		time = (TextView) findViewById(R.id.tv_time);
		money = (TextView) findViewById(R.id.tv_money);
		userName = (TextView) findViewById(R.id.tv_userName);
		userPhone = (TextView) findViewById(R.id.tv_userPhone);
		callPhone = (ImageButton) findViewById(R.id.btn_call_phone);
		sendSms = (ImageButton) findViewById(R.id.btn_send_sms);
		introduce = (TextView) findViewById(R.id.tv_introduce);
	}

	@Override
	protected void initCodeLogic() {
		super.initCodeLogic();
		gotoTv.setText("修改");
		title.setText("发布详情");
		backBtn.setVisibility(View.VISIBLE);
		gotoBtn.setVisibility(View.VISIBLE);
		//加载轮播图片地址数据
		setSortData(typeId);
		getPersimmions();
	}
	

	@Override
	protected void setListener() {
		super.setListener();
		backBtn.setOnClickListener(mBtnClick);
		gotoBtn.setOnClickListener(mBtnClick);
		callPhone.setOnClickListener(mBtnClick);
		sendSms.setOnClickListener(mBtnClick);
		bannerPager.addOnPageChangeListener(bannerChange);
	}
	
	private View.OnClickListener mBtnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_back:
				// A true isChange means an edit succeeded, so the caller receives a result.
				if(isChange){
					activityFinishForResult(null);
				}else{
					activityFinish();
				}
				break;
			case R.id.btn_goto://跳转编辑页面
				// cityId is set only by a successful detail load, from "regionID"; until then
				// there is nothing to edit.
				if (null == cityId) break;
				Bundle bundle = new Bundle();
				bundle.putInt("typeId", typeId);
				bundle.putString("addId", idStr);
				// regionID must be a decimal integer string here; anything else makes
				// Integer.valueOf throw NumberFormatException.
				bundle.putInt("cityId", Integer.valueOf(cityId));
				
				// Values are read from the views, so the edit screen is prefilled with what is
				// currently shown, including data from a reload.
				bundle.putString("title", content.getText().toString().trim());
				bundle.putString("note", introduce.getText().toString().trim());
				bundle.putString("userName", userName.getText().toString().trim());
				bundle.putString("userPhone", userPhone.getText().toString().trim());
				bundle.putString("bala", money.getText().toString().trim());
				// Request code 1 matches the only case handled in onActivityResult.
				startActivityForResult(AddOneChangeActivity.class, bundle, 1);
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
				break;
			case R.id.btn_call_phone://拨打电话
				callPhone(userPhone.getText().toString().trim());
				break;
			case R.id.btn_send_sms://发送短信
				sendSms(userPhone.getText().toString().trim());
				break;
			}
		}
	};
	
	//设置区域的数据地址byType
	private void setSortData(int typeId) {
		// For example, typeId 1 gives serverURL + "candi/candiinfo" and posts the id under
		// "candiID".
		myAddPath = MApplication.serverURL;
		switch (typeId) {
		case 0:
			//招聘求职
			myAddPath += "post/postinfo";
			getDetailData("postID");
			break;
		case 1:
			//出租出卖
			myAddPath += "candi/candiinfo";
			getDetailData("candiID");
			break;
		case 2:
			//设备租售
			myAddPath += "stuff/stuffinfo";
			getDetailData("stuffID");
			break;
		case 3:
			//工程招标
			myAddPath += "engine/engineinfo";
			getDetailData("engineID");
			break;
		default:
			break;
		}
	}
	
	/***
	  *** 获取权限
	  */
	@TargetApi(Build.VERSION_CODES.M)
	private void getPersimmions() {
	    // Runtime permission checks exist only from API 23; below that, permissions are granted at
	    // install.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        ArrayList<String> permissions = new ArrayList<String>();
	        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
	        }
	        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        }
	        if (activity.checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED) {
	            permissions.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
	        }
	        // Only missing permissions are requested, so no dialog appears when all are granted.
	        // The result callback only calls super, so a denial changes nothing on this page.
	        if (permissions.size() > 0) {
	            requestPermissions(permissions.toArray(new String[permissions.size()]), ACCESS_FILE);
	        }
	    }
	}

	/**
	  * 请求权限后回调的方法
	  * @param requestCode 是我们自己定义的权限请求码
	  * @param permissions 是我们请求的权限名称数组
	  * @param grantResults 是我们在弹出页面后是否允许权限的标识数组，数组的长度对应着permissions数组的长度，
	  *                     数组的数据0表示允许权限，-1表示我们点击了禁止权限
	  */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * 拨打电话
	 *
	 * @param num 电话号码
	 */
	private void callPhone(String num) {
		intent = new Intent();
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + num));
		activity.startActivity(intent);
	}
	/**
	 * 发送短信
	 *
	 * @param tel 电话号码
	 */
	private void sendSms(String tel) {
		// The smsto: scheme opens a messaging app addressed to the number.
		Uri smsToUri = Uri.parse("smsto:" + tel);
		Intent it = new Intent(Intent.ACTION_SENDTO, smsToUri);
		startActivity(it);
	}
	
	//获取顶部轮播控件的点控件
	private void getPointView() {
		// Rebuilt on every load. When bannarData is null the list stays empty, neither branch
		// below runs, and no adapter is set.
		views = new ArrayList<>();
		if (bannarData != null) {
			//将内容填充进集合
			for (int i = 0; i < bannarData.size(); i++) {
				// Copied into a final local so each image's click listener opens its own URL.
				final int position = i;
				ImageView bannerIv = new ImageView(activity);
				bannerIv.setScaleType(ImageView.ScaleType.FIT_XY);
				//顶部轮播图片加载
				ImageLoader.getInstance().displayImage(bannarData.get(i), bannerIv, options);
				bannerIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View vi) {
						// Creates the MApplication.filePath directory before the full-size viewer
						// opens.
						File photoFile = new File(MApplication.filePath);
						if (!photoFile.exists()) {
							photoFile.mkdirs();
						}
						//查看图片大图
						Bundle bundle = new Bundle();
						bundle.putString("imagePath", bannarData.get(position));
						startActivity(ShowImageActivity.class, bundle);
					}
				});
				views.add(bannerIv);
			}
			// The counter label starts at the first image, for example "1/3".
			bannerPoint.setText("1/" + bannarData.size());
		}
		//处理轮播图片
		if(views != null && views.size() > 1){
			//添加adapter
			bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
			//首页体验一下点击banner后，再返回该页面时，banner将停在第一个界面
			bannerPager.setCurrentItem(views.size() * 100);
		}else if(views != null && views.size() == 1){
			//集合中只存放一张图片时
			isStop = true;
			// Stops the loop and keeps onResume from restarting it.
			isOneTrue = true;
			bannerPager.setCurrentItem(0);
			mHandler.removeCallbacksAndMessages(null);
			//添加adapter
			bannerPager.setAdapter(new BannerVpAdapter(views, bannerPager));
		}
	}
	
	
	private ViewPager.OnPageChangeListener bannerChange = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Maps a pager position to an image index; position 301 with 3 images gives 1 and
			// shows "2/3".
			current_vp = position % bannarData.size();
			bannerPoint.setText((current_vp + 1) + "/" + bannarData.size());
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	
	//请求获取发布数据
	private void getDetailData(String idKeyStr) {
		//当网络无连接时才会return
		if(!checkNet.checkNet()){
			// When offline, only the dialog is shown and nothing is requested.
			dialogUtil.showNetworkDialog();
			return;
		}
		HttpParams params = new HttpParams();
		// The key differs by type, but the value is always idStr.
		params.put(idKeyStr, idStr);
		OkGo.post(myAddPath).params(params).execute(new JsonCallback<Object>() {

			@Override
			public void onBefore(BaseRequest request) {
				super.onBefore(request);
			}

			@Override
			public void onSuccess(Object model, Call call, Response response) {
				try {
					//获取全部内容
					JSONObject jsonObj = new JSONObject(new Gson().toJson(model));
					String jsonStr = jsonObj.getString("msg");//判断返回的是否是信息
					String stat = jsonObj.getString("stat");
					// Success requires both msg "ok" and stat "1"; anything else shows the failure
					// toast.
					if("ok".equals(jsonStr) && "1".equals(stat)){
						//获取轮播图标数组
						JSONArray jsonArray = jsonObj.getJSONArray("list");
						// A new list on each success, so a reload after an edit replaces the
						// images instead of adding to them.
						bannarData = new ArrayList<>();
						//文本信息
						content.setText(jsonObj.getString("title"));
						money.setText(jsonObj.getString("bala"));
						userName.setText(jsonObj.getString("name"));
						userPhone.setText(jsonObj.getString("phone"));
						introduce.setText(jsonObj.getString("note"));
						cityId = jsonObj.getString("regionID");
						String timeStr = jsonObj.getString("createdate");//获取年月日
						// Keeps only the first 10 characters; a shorter string is shown whole.
						time.setText("发布：" + (timeStr.length()>10?timeStr.substring(0, 10):timeStr));
						if (jsonArray != null && jsonArray.length() > 0) {
							//将顶部轮播图片地址数据添加到集合中
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject object = jsonArray
										.getJSONObject(i);
								bannarData.add(object.getString("url"));
							}
							//处理数据然后将数据填充到banner
							getPointView();
						} else {
							ToastUtil.showMessage(activity, "暂无宣传图片数据！");
							// With no images, the banner area is hidden and any pending rotation
							// is cancelled.
							isStop = true;
							adLayout.setVisibility(View.GONE);
							mHandler.removeCallbacksAndMessages(null);
						}
						//让链接部分添加超链接功能
						CharSequence text = introduce.getText();
						// Runs only when the view holds Spannable text. Each URLSpan is swapped
						// for a ZZURLSpan over the same range, and clearSpans drops the originals
						// so only the new handler reacts to a tap.
						if (text instanceof Spannable) {   
							int end = text.length();             
							Spannable sp = (Spannable) introduce.getText();   
							URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);       
							SpannableStringBuilder style = new SpannableStringBuilder(text);      
							style.clearSpans();//should clear old spans  
							for (URLSpan url : urls) {   
								ZZURLSpan myURLSpan = new ZZURLSpan(url.getURL());   
								style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);    
							}     
							introduce.setText(style);    
						}
					}else{
						ToastUtil.showMessage(activity, "数据加载失败！");
					}
				} catch (Exception e) {
					// Parse or view errors are only printed; the user sees no message.
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Call call, Response response, Exception e) {
				super.onError(call, response, e);
				// Transport or server errors show a generic network toast after the base callback
				// handles them.
				ToastUtil.showMessage(activity, "网络异常！");
			}
		});
	}
	
	//设置超链接匹配规则
	private class ZZURLSpan extends ClickableSpan {   
	    private String mUrl;     
	    ZZURLSpan(String url) {mUrl = url;}      
	    @SuppressWarnings("static-access")
		@Override   
	    public void onClick(View widget) {
	    	if ("www".equals(mUrl.subSequence(0, 3))) {
	    		mUrl = "http://" + mUrl;
			}
	    	Uri uri = Uri.parse(mUrl);
	    	AddDetailOneActivity.this.startActivity(new Intent(intent.ACTION_VIEW, uri));   
	    }   
	} 
	
	// 在Activity中获得返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply is handled; a cancelled edit leaves the page and isChange as they
		// are.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				//对修改过的数据重新加载
				setSortData(typeId);
				isChange = true;
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here (true is returned) and uses the same exit choice as the
		// back button; other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isChange){
				activityFinishForResult(null);
			}else{
				activityFinish();
			}
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
