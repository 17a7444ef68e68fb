/*
 * Collects a cost-engineer listing (name, summary, phone, city, price package, details and
 * photos), posts it with the photo files to the server, and on success opens the payment screen
 * with the returned order number. The base class drives setup through initView, initCodeLogic and
 * setListener. initCodeLogic also starts the package price request and the runtime permission
 * check. One click listener serves the page buttons and every popup button, so popupWindow holds
 * whichever popup was built most recently. Captured or picked images pass through
 * disposeCameraPhotos, which stores a downscaled bitmap and a file at the same index in two
 * parallel lists used for display, deletion and upload.
 */
package com.obronia.gcceo.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.CameraAdapter;
import com.obronia.gcceo.adapter.UserTypeAdapter;
import com.obronia.gcceo.api.MApplication;
import com.obronia.gcceo.base.SuperActivity;
import com.obronia.gcceo.callback.JsonCallback;
import com.obronia.gcceo.util.ClearEditText;
import com.obronia.gcceo.util.FileUtil;
import com.obronia.gcceo.util.GridViewUtil;
import com.obronia.gcceo.util.PreferencesUtils;
import com.obronia.gcceo.util.ToastUtil;
import com.obronia.okgo.OkGo;
import com.obronia.okgo.model.HttpParams;
import com.obronia.okgo.request.BaseRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ZjsAddActivity extends SuperActivity {

	// 标题
	private TextView title;
	// 返回按钮
	private LinearLayout backBtn;
	// 发布按钮
	private LinearLayout gotoBtn;
	private TextView gotoTv;
	// 用户名称输入框
	private ClearEditText name;
	// 个人简介输入框
	private ClearEditText intro;
	// 联系电话输入框
	private ClearEditText phone;
	// 投放类型
	private RadioGroup popu;
	private RadioButton popuBd;
	private RadioButton popuQg;
	// 城市
	private LinearLayout city;
	private TextView cityTv;
	// 套餐价格
	private LinearLayout price;
	private TextView priceTv;

	// 详情输入框
	private EditText introduce;

	// 上传照片
	private GridViewUtil photos;

	private PopupWindow popupWindow;
	private View popupWindowView;

	// 套餐：1 月 2 季度 3 半年 4 全年
	private int priceId = -1;
	// 返回城市id
	private int cityId = -1;
	// 1 为全国推广
	private int popuId = 0;
	/**
	 * Trimmed copies of the inputs, taken when publish is pressed; putAddInfoData and its success
	 * handler read these copies rather than the views.
	 */
	private String nameStr = null;
	private String introStr = null;
	private String phoneStr = null;
	// 真实价格
	private String priceStr = null;
	private String introduceStr = null;

	/**
	 * Index of the photo last tapped in the grid. The delete and view actions in mBtnClick use
	 * this same index in both photo lists.
	 */
	private int mPosition = 0;
	// 图片最大数量
	private int photosMaxNum = 5;

	/**
	 * Kept index-aligned with photosImages: each accepted photo adds one entry to both lists, and
	 * deletion removes the same index from both, so entry i is the file uploaded for the bitmap
	 * shown at i.
	 */
	private ArrayList<File> photosPathList = new ArrayList<>();
	/**
	 * The grid shows these bitmaps. Their count decides whether a tapped grid position is an
	 * existing photo or the add slot.
	 */
	private ArrayList<Bitmap> photosImages = new ArrayList<>();
	private CameraAdapter mAdapter;

	/**
	 * Request codes that tell onActivityResult which screen returned; the city picker uses the
	 * literal 1 instead.
	 */
	private static final int CAMERA_DATA = 3023;
	private static final int PHOTOS_DATA = 3024;
	private String filePath;
	/**
	 * Full path the camera is told to write to. It is saved in onSaveInstanceState so the shot can
	 * still be found if the activity is recreated. disposeCameraPhotos compares against it to tell
	 * a camera shot from a gallery pick.
	 */
	private String mPictureFile;
	/**
	 * 申請權限識別碼
	 */
	private final int ACCESS_CAMERA = 127;
	/**
	 * True while another photo may be added. disposeCameraPhotos clears it once the list grows
	 * past photosMaxNum, and deleting a photo sets it again.
	 */
	protected boolean photoIsTrue = true;

	// 套餐价格列表
	private String[] priceList = new String[4];
	// 接口路径
	private String getPayPath = MApplication.serverURL + "money/getprice";
	/**
	 * Endpoint that receives the listing fields and photo files in one post; getPayPath above
	 * returns the four package prices.
	 */
	private String addInfoPath = MApplication.serverURL + "company/setcompany";

	@Override
	protected int getLayoutId() {
		return R.layout.activity_zjs_add;
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void initView() {
		super.initView();

		title = (TextView) findViewById(R.id.tv_title);
		backBtn = (LinearLayout) findViewById(R.id.btn_back);
		gotoBtn = (LinearLayout) findViewById(R.id.btn_goto);
		gotoTv = (TextView) findViewById(R.id.tv_goto);
		name = (ClearEditText) findViewById(R.id.et_name);
		intro = (ClearEditText) findViewById(R.id.et_intro);
		phone = (ClearEditText) findViewById(R.id.et_phone);
		popu = (RadioGroup) findViewById(R.id.rg_popu);
		popuBd = (RadioButton) findViewById(R.id.rb_popuBd);
		popuQg = (RadioButton) findViewById(R.id.rb_popuQg);
		city = (LinearLayout) findViewById(R.id.ll_city);
		cityTv = (TextView) findViewById(R.id.tv_city);
		price = (LinearLayout) findViewById(R.id.ll_price);
		priceTv = (TextView) findViewById(R.id.tv_price);
		introduce = (EditText) findViewById(R.id.et_introduce);
		photos = (GridViewUtil) findViewById(R.id.gv_photos);
	}

	@Override
	protected void initCodeLogic() {
		super.initCodeLogic();

		title.setText("造价师发布");
		gotoTv.setText("添加发布");
		backBtn.setVisibility(View.VISIBLE);
		gotoBtn.setVisibility(View.VISIBLE);
		// Prefills the name with the stored user name, or an empty string if none is stored.
		name.setText(PreferencesUtils.getStringPreference(activity, "GCCEO",
				"userName", ""));

		// The adapter is built over photosImages. disposeCameraPhotos builds a new adapter after
		// each added photo, while deletion only calls notifyDataSetChanged.
		mAdapter = new CameraAdapter(activity, photosImages);
		photos.setAdapter(mAdapter);

		//开始获取价格
		getPriceData("2");
		//开始判定权限
		getPersimmions();
	}

	@Override
	protected void setListener() {
		super.setListener();
		
		backBtn.setOnClickListener(mBtnClick);
		gotoBtn.setOnClickListener(mBtnClick);
		city.setOnClickListener(mBtnClick);
		price.setOnClickListener(mBtnClick);
		popu.setOnCheckedChangeListener(popuChange);
		photos.setOnItemClickListener(photosClick);
	}

	/**
	 * 进程被回收时保存当前状态
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mPictureFile", mPictureFile);
	}

	/**
	 * 恢复Activity状态（activity先创建，再从内存中恢复状态，再覆盖相应内存所存的值）
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only fills mPictureFile when it is empty, so a path already set in this instance is not
		// replaced by the saved one.
		if (TextUtils.isEmpty(mPictureFile)) {
			mPictureFile = savedInstanceState.getString("mPictureFile");
		}

		((MApplication) getApplication()).startLocate();
	}

	private OnClickListener mBtnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ids from the page and from all three popups arrive here. Each popup case dismisses
			// popupWindow, which is the popup owning the clicked view because every popup builder
			// reassigns the field before showing it.
			switch (v.getId()) {
			case R.id.btn_back:
				activityFinish();
				break;
			case R.id.btn_goto:

				// Values are read again on every press, so edits made after a failed attempt are
				// checked.
				nameStr = name.getText().toString().trim();
				introStr = intro.getText().toString().trim();
				phoneStr = phone.getText().toString().trim();
				introduceStr = introduce.getText().toString().trim();

				// 如果是全国推广，则从本地存储里取cityId
				if (1 == popuId) {
					// In nationwide mode, the stored city id replaces any city picked from the
					// list. If none is stored, the -1 default makes the city check below fail.
					cityId = PreferencesUtils.getIntPreference(
							getApplicationContext(), "GCCEO", "cityId", -1);
				}

				// Checks run in form order and only the first failure is reported. Photos are not
				// checked, so an empty photo list still submits.
				if ("".equals(nameStr) || null == nameStr) {
					ToastUtil.showMessage(activity, "用户名称不能为空！");
					name.requestFocus();
				} else if ("".equals(introStr) || null == introStr) {
					ToastUtil.showMessage(activity, "个人简介不能为空！");
					intro.requestFocus();
				} else if ("".equals(phoneStr) || null == phoneStr) {
					ToastUtil.showMessage(activity, "联系电话不能为空！");
					phone.requestFocus();
				} else if (-1 == cityId) {
					ToastUtil.showMessage(activity, "请选择对应的城市！");
				} else if (-1 == priceId) {
					ToastUtil.showMessage(activity, "请选择对应的价格分类！");
				} else if ("".equals(introduceStr) || null == introduceStr) {
					ToastUtil.showMessage(activity, "详细信息不能为空！");
					introduce.requestFocus();
				} else {
					// 添加信息
					putAddInfoData();
				}
				break;
			case R.id.ll_popCancel:
				popupWindow.dismiss();
				break;
			case R.id.ll_city:
				// Request code 1 matches the city branch in onActivityResult, which reads cityName
				// and cityId from the returned extras.
				startActivityForResult(CityChoiceActivity.class, null, 1);
				activity.overridePendingTransition(R.anim.left_in,R.anim.left_out);
				break;
			case R.id.ll_price:
				priceChoice();
				break;
			case R.id.item_pop_ico_photo:
				popupWindow.dismiss();
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					try {
						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Names the shot after the current local time, so separate captures get
						// separate files in the folder from getPhotoPath.
						filePath = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
						mPictureFile = getPhotoPath() + filePath;
						Uri imageUri = Uri.fromFile(new File(mPictureFile));
						// EXTRA_OUTPUT asks the camera to write the image to this file. That is
						// why the CAMERA_DATA branch reads mPictureFile and never looks at the
						// returned intent.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						startActivityForResult(intent, CAMERA_DATA);
					} catch (ActivityNotFoundException e) {
						ToastUtil.showMessage(activity, "拍照设备没找到！");
					}
				} else {
					ToastUtil.showMessage(activity, "没有SD卡！");
				}
				break;
			case R.id.item_pop_ico_local: {
				popupWindow.dismiss();
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, PHOTOS_DATA);
				break;
			}
			case R.id.item_pop_ico_cancel:
				popupWindow.dismiss();
				break;
			case R.id.item_pop_photo_delete:
				// 删除指定图片
				popupWindow.dismiss();
				// Removes the same index from both lists to keep them aligned. Setting photoIsTrue
				// allows adding again after the limit was reached.
				photosImages.remove(mPosition);
				photosPathList.remove(mPosition);
				mAdapter.notifyDataSetChanged();
				photoIsTrue = true;
				break;
			case R.id.item_pop_photo_find:
				popupWindow.dismiss();
				intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				// Opens the stored file, which is the downscaled copy written by
				// disposeCameraPhotos, in an app that handles image views.
				intent.setDataAndType(Uri.fromFile(photosPathList.get(mPosition)), "image/*");
				startActivity(intent);
				break;
			case R.id.item_pop_photo_cancel:
				popupWindow.dismiss();
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled camera or picker, returns here
		// without changing anything.
		if (resultCode != RESULT_OK){
			return;
		}

		if (1 == requestCode) {
			cityTv.setText(data.getExtras().getString("cityName"));
			cityId = data.getExtras().getInt("cityId");
		} else if (CAMERA_DATA == requestCode) {
			disposeCameraPhotos(new File(mPictureFile));
		} else if (PHOTOS_DATA == requestCode) {
			if (data != null) {
				Uri uri = data.getData();
				// Resolves the picker's content Uri to a file path through FileUtil, then treats
				// that file like a camera shot.
				String selectedImagePath = FileUtil.getPathByUri4kitkat(activity,uri);
				File photoFile = new File(selectedImagePath);
				disposeCameraPhotos(photoFile);
			}
		}
	}

	// 推广范围选择
	private OnCheckedChangeListener popuChange = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Only popuId changes here. The doubled price is applied when the listing is
			// submitted, not to the package text shown on screen.
			if (checkedId == popuBd.getId()) {
				popuId = 0;
			} else if (checkedId == popuQg.getId()) {
				ToastUtil.showMessage(activity, "全国推广价格是该价格的2倍");
				popuId = 1;
			}
		}
	};

	private AdapterView.OnItemClickListener pricesClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Entries are null until the price request succeeds, and read "暂不支持" when the server
			// sent "/". Both cases keep the popup open.
			if (null == priceList[(int) id] || "暂不支持".equals(priceList[(int) id])){
				ToastUtil.showMessage(activity, "暂不支持，请选择其他套餐！");
			}else{
				popupWindow.dismiss();
				// Example: tapping the third row (id 2) showing "500/半年" sets priceId 3 and
				// priceStr "500", the part before the slash.
				priceId = (int) id+1;
				priceTv.setText(priceList[(int) id]);
				priceStr = priceList[(int) id].split("\\/")[0];
			}
		}
	};

	private OnItemClickListener photosClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A position equal to the image count is the slot after the last photo and adds a
			// photo. Lower positions open the delete/view popup for that photo.
			if (position == photosImages.size()) {
				if (photoIsTrue) {
					// 添加照片
					cameraChoice();
				} else {
					// Reports photosMaxNum + 1, which is 6, because photoIsTrue only turns false
					// once the list holds more than photosMaxNum photos.
					ToastUtil.showMessage(activity, "最多只能上传" + (photosMaxNum + 1)+ "张！");
				}
			} else if (position < photosImages.size()) {
				mPosition = position;
				photosChoice();
			}
		}
	};

	// 照片选择窗口
	private void cameraChoice() {
		// Each call inflates a new full-screen popup and stores it in popupWindow, replacing the
		// earlier reference. Its take-photo, gallery and cancel buttons are handled in mBtnClick.
		popupWindowView = ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_pop_photo_upload, null);

		popupWindow = new PopupWindow(popupWindowView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setAnimationStyle(R.style.popupAnimation);

		LinearLayout photoBtn = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_ico_photo);
		LinearLayout localBtn = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_ico_local);
		LinearLayout cancelBtn = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_ico_cancel);

		photoBtn.setOnClickListener(mBtnClick);
		localBtn.setOnClickListener(mBtnClick);
		cancelBtn.setOnClickListener(mBtnClick);

		popupWindow.showAtLocation(cancelBtn, Gravity.CENTER, 0, 0);
	}

	// 照片操作窗口
	private void photosChoice() {
		// Built the same way as cameraChoice, but its delete, view and cancel buttons act on
		// mPosition.
		popupWindowView = ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_pop_photo_choice, null);

		popupWindow = new PopupWindow(popupWindowView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setAnimationStyle(R.style.popupAnimation);

		LinearLayout deleteBtn = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_photo_delete);
		LinearLayout findBtn = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_photo_find);
		LinearLayout cancelBtn = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_photo_cancel);

		deleteBtn.setOnClickListener(mBtnClick);
		findBtn.setOnClickListener(mBtnClick);
		cancelBtn.setOnClickListener(mBtnClick);

		popupWindow.showAtLocation(cancelBtn, Gravity.CENTER, 0, 0);
	}

	/**
	 * 安卓6.0判断权限
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void getPersimmions() {
		// Runtime permission checks only run on API 23 and above; below that, nothing is
		// requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<String> permissions = new ArrayList<>();
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.CAMERA);
			}
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
			}
			// All missing permissions go in one request under ACCESS_CAMERA. The result is passed
			// straight to the base class, so this screen takes no action on a refusal.
			if (permissions.size() > 0) {
				requestPermissions(permissions.toArray(new String[permissions.size()]), ACCESS_CAMERA);
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void priceChoice() {
		// Lists the four entries of priceList. Row taps go to pricesClick, and cancel goes to the
		// ll_popCancel case in mBtnClick.
		popupWindowView = ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_pop_user_type_choice, null);

		popupWindow = new PopupWindow(popupWindowView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setAnimationStyle(R.style.popupAnimation);

		ListView itemList = (ListView) popupWindowView.findViewById(R.id.lv_popList);
		LinearLayout cancelBtn = (LinearLayout) popupWindowView.findViewById(R.id.ll_popCancel);

		UserTypeAdapter tAdapter = new UserTypeAdapter(activity, priceList);
		itemList.setAdapter(tAdapter);

		cancelBtn.setOnClickListener(mBtnClick);
		itemList.setOnItemClickListener(pricesClick);

		popupWindow.showAtLocation(cancelBtn, Gravity.CENTER, 0, 0);
	}

	private void disposeCameraPhotos(File photoFile) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设为true
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoFile.getPath(), newOpts);// 此时返回bm为空

		newOpts.inJustDecodeBounds = false;
		// outWidth and outHeight now hold the full image size from the bounds-only pass.
		int width = newOpts.outWidth;
		int height = newOpts.outHeight;
		// 现在主流手机比较多是800*480分辨率，所以高和宽我们设置为
		float hh = 800f;// 这里设置高度为800f
		float ww = 480f;// 这里设置宽度为480f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		// Example: a 4000x3000 landscape image gives be = (int)(4000/480) = 8. A 3000x4000
		// portrait image gives (int)(4000/800) = 5, which BitmapFactory rounds down to the power
		// of two 4.
		if (width > height && width > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (width <= height && height > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0) {
			be = 1;
		}
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getPath(), newOpts);

		// 保存bitmap
		try {
			// A picked gallery image is left as it is; its reduced copy goes to the app's cache.
			if (!photoFile.getPath().equals(mPictureFile)) photoFile = new File(activity.getCacheDir(), System.currentTimeMillis() + ".jpg");
			// A camera shot overwrites its own file with the reduced JPEG at quality 100. A
			// gallery pick was redirected to a new cache file above.
			FileOutputStream fos = new FileOutputStream(photoFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();

			// The bitmap and file are appended together, which keeps the two lists aligned for
			// deletion and upload.
			photosImages.add(bitmap);
			photosPathList.add(photoFile);

			// A new adapter is built over the list so the grid redraws with the added photo.
			mAdapter = new CameraAdapter(activity, photosImages);
			photos.setAdapter(mAdapter);

			// Example: after the sixth photo the size is 6, which is greater than 5, so
			// photoIsTrue turns false and the add slot then shows the limit message.
			if (photosImages.size() > photosMaxNum) {
				photoIsTrue = false;
			}

		} catch (Exception e) {
			// A decode or write failure is only logged. Because the appends come after the write,
			// nothing is added to either list.
			e.printStackTrace();
		}
	}

	private String getPhotoPath() {

		// Camera shots are written under the DCIM folder at the root of external storage.
		return Environment.getExternalStorageDirectory() + "/DCIM/";
	}

	//获取套餐
	private void getPriceData(String typeStr) {

		// Without a network, the base dialog is shown and every entry of priceList stays null.
		if (checkNet.checkNet()) {

			HttpParams params = new HttpParams();
			// The "2" passed from initCodeLogic is sent as moneyID to select which price set the
			// server returns.
			params.put("moneyID", typeStr);
			OkGo.<Object>post(getPayPath).params(params).execute(new JsonCallback<Object>() {
				@Override
				public void onBefore(BaseRequest request) {
					super.onBefore(request);
				}

				@Override
				public void onSuccess(Object t, Call call, Response response) {
					try {
						// The callback object is turned back into JSON text so org.json can read
						// fields by name. getString throws on a missing field, which lands in the
						// catch and can leave priceList partly filled.
						JSONObject jsonObject = new JSONObject(new Gson().toJson(t));

						// The request counts as a success only when msg is "ok" and stat is "1";
						// any other reply shows the failure toast.
						if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {

							// The fields fill the slots in order month, quarter, half-year, year,
							// matching priceId 1 to 4. For example, month "300" becomes "300/月",
							// while "/" marks a package the server does not offer.
							if("/".equals(jsonObject.getString("month"))){
								priceList[0] = "暂不支持";
							}else{
								priceList[0] = jsonObject.getString("month") + "/月";
							}
							if("/".equals(jsonObject.getString("quarter"))){
								priceList[1] = "暂不支持";
							}else{
								priceList[1] = jsonObject.getString("quarter") + "/季度";
							}
							if("/".equals(jsonObject.getString("halfyear"))){
								priceList[2] = "暂不支持";
							}else{
								priceList[2] = jsonObject.getString("halfyear") + "/半年";
							}
							if("/".equals(jsonObject.getString("year"))){
								priceList[3] = "暂不支持";
							}else{
								priceList[3] = jsonObject.getString("year") + "/全年";
							}

						} else {
							// 加载数据失败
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

	// 信息提交
	private void putAddInfoData() {

		if (checkNet.checkNet()) {

			HttpParams params = new HttpParams();
			// User id comes from preferences, and is an empty string when none is stored.
			params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
			params.put("type", "2");
			params.put("regionID", cityId);// city 城市
			params.put("title", introStr);
			params.put("name", nameStr);
			params.put("phone", phoneStr);
			params.put("note", introduceStr);
			params.put("x", MApplication.lon);
			params.put("y", MApplication.lat);
			// popuId is sent as the scope flag and priceId as the package number.
			params.put("strtus", popuId);
			params.put("meal", priceId);

			// Nationwide doubles the amount: priceStr "300" sends 600 as both paymon and bala.
			// Local scope sends the string unchanged.
			if (1 == popuId) {
				params.put("paymon", Integer.valueOf(priceStr) * 2);
				params.put("bala", Integer.valueOf(priceStr) * 2);
			} else {
				params.put("paymon", priceStr);
				params.put("bala", priceStr);
			}

			// 添加照片
			OkGo.<Object>post(addInfoPath).params(params).addFileParams("uploadify", photosPathList).execute(new JsonCallback<Object>() {
				@Override
				public void onBefore(BaseRequest request) {
					super.onBefore(request);
					// The submit dialog opened here is closed in both onSuccess and onError.
					dialogUtil.showSubmitDialog();
				}

				@Override
				public void onSuccess(Object t, Call call, Response response) {
					dialogUtil.closeDialog();

					try {

						JSONObject jsonObject = new JSONObject(new Gson()
								.toJson(t));

						if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
							// 信息新增成功
							ToastUtil.showMessage(activity, "您的信息新增成功，"
									+ " 请进行支付");

							Bundle bundle = new Bundle();
							bundle.putString("name", nameStr);
							// 订单号
							bundle.putString("order",
									jsonObject.getString("buyinfoID"));
							bundle.putString("userId",
									jsonObject.getString("id"));

							// Applies the same doubling as the request, so the amount shown for
							// payment matches paymon.
							if (1 == popuId) {
								bundle.putString("price", String
										.valueOf(Integer.valueOf(priceStr) * 2));
							} else {
								bundle.putString("price", priceStr);
							}
							bundle.putInt("type", 5);

							// 跳转出页面
							startActivity(OrderPayActivity.class, bundle);
							overridePendingTransition(R.anim.left_in, R.anim.left_out);
							finishActivity();

						} else {
							// 信息新增失败！
							ToastUtil.showMessage(activity, "您的信息新增失败！");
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
		// The back key goes through activityFinish, like the back button, and returns true so the
		// default handling does not run. Other keys go to super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			activityFinish();
			break;
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
