/*
 * Collects a new listing (text fields, a type, an optional category, a city, a price package, a
 * promotion range and up to six photos), posts it with the photos as a multipart request, and
 * opens OrderPayActivity with the returned order. typeItemClick drives most state: it sets the
 * labels, picks the upload endpoint, clears the old choices when the type changes and asks the
 * server for that type's four package prices. Every chooser builds a new popup into the shared
 * popupWindow field, and mBtnClick serves both the screen's rows and the popups' buttons. Camera
 * shots and gallery picks both pass through disposeCameraPhotos, which downsamples them and
 * appends to two index-aligned lists. The publish button validates the fields in a fixed order
 * before putAddData sends anything.
 */
package com.obronia.gcceo.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obronia.gcceo.R;
import com.obronia.gcceo.adapter.CameraAdapter;
import com.obronia.gcceo.adapter.UserAddAdapter;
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

public class UserAddActivity extends SuperActivity {

    private LinearLayout popuLayout, city, type, price, typeItem, backBtn, gotoBtn;

    private TextView title, typeTv, typeItemTv, cityTv, priceTv, moneyTv, gotoTv;

    private RadioGroup popu;

    private RadioButton popuBd, popuQg;

    private ClearEditText name, user, phone, money;

    private EditText content;

    private GridViewUtil photos;

    /**
     * typeId indexes typeList and picks the endpoint (0 to 3). categoryId, cityId and priceId use
     * -1 for nothing chosen, which the publish check rejects. priceId becomes 1 to 4 once a
     * package is picked. popuId is 0 for local and 1 for national promotion.
     */
    private int typeId = 0, categoryId = -1, cityId = -1, priceId = -1, popuId = 0;

    /**
     * The text-field strings are read only when publish is pressed. priceStr is set earlier, when
     * a package is picked, and holds the text before the slash, e.g. "98" from "98/月".
     */
    private String nameStr = null, priceStr = null, contentStr = null, userStr = null, phoneStr = null, moneyStr = null;

    /**
     * Each chooser method creates a new PopupWindow and stores it here, so the popup-button cases
     * in mBtnClick dismiss whichever popup was created last.
     */
    private PopupWindow popupWindow;

    private View popupWindowView;

    private static final int CAMERA_DATA = 3023; // 相机

    private static final int PHOTOS_DATA = 3024; // 相册

    /**
     * Absolute path the camera is told to write to. It is saved in the instance state so the
     * CAMERA_DATA result can still find the file if the activity was recreated while the camera
     * app was open.
     */
    private String mPictureFile;

    private CameraAdapter mAdapter;

    private String filePath;// 拍照后照片文件名

    private int mPosition = 0;// 选中图片的下标

    /**
     * The add cell is refused only once more than this many photos are held, so six photos can be
     * added in all.
     */
    private int photosMaxNum = 5;

    /**
     * Kept index-aligned with photosImages: both are appended together in disposeCameraPhotos and
     * removed together by index, so mPosition names the same photo in each.
     */
    private ArrayList<File> photosPathList = new ArrayList<>(); // 照片路径

    private ArrayList<Bitmap> photosImages = new ArrayList<>(); // 照片

    /**
     * Set to false once photosImages grows past photosMaxNum, and back to true whenever a photo is
     * deleted.
     */
    protected boolean photoIsTrue = true;// 判断照片上传是否超出

    /**
     * typeList holds the publish types from resources. tempList points at clscList or jxscList,
     * depending on the selected type, and feeds the category popup.
     */
    private String[] typeList, clscList, jxscList, tempList;

    /**
     * Four package slots filled by getPriceData in the order month, quarter, half year, year. A
     * slot stays null until a successful price response fills it.
     */
    private String[] priceList = new String[4];

    /**
     * Request code passed with the runtime permission request.
     */
    private final int ACCESS_CAMERA = 127;

    private String getPayPath = MApplication.serverURL + "money/getprice";

    /**
     * Holds the base server URL until typeItemClick appends the endpoint for the chosen type.
     */
    private String userAddPath = MApplication.serverURL;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_add;
    }

    @Override
    protected void initData() {
        super.initData();
        // Without an extras bundle typeId stays 0, the first entry of typeList.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            typeId = bundle.getInt("type");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        title = (TextView) findViewById(R.id.tv_title);
        backBtn = (LinearLayout) findViewById(R.id.btn_back);
        gotoBtn = (LinearLayout) findViewById(R.id.btn_goto);
        gotoTv = (TextView) findViewById(R.id.tv_goto);
        name = (ClearEditText) findViewById(R.id.et_name);
        content = (EditText) findViewById(R.id.et_content);
        photos = (GridViewUtil) findViewById(R.id.gv_photos);
        type = (LinearLayout) findViewById(R.id.ll_type);
        typeTv = (TextView) findViewById(R.id.tv_type);
        typeItem = (LinearLayout) findViewById(R.id.ll_typeItem);
        typeItemTv = (TextView) findViewById(R.id.tv_typeItem);
        city = (LinearLayout) findViewById(R.id.ll_city);
        cityTv = (TextView) findViewById(R.id.tv_city);
        price = (LinearLayout) findViewById(R.id.ll_price);
        priceTv = (TextView) findViewById(R.id.tv_price);
        popuLayout = (LinearLayout) findViewById(R.id.ll_popu);
        popu = (RadioGroup) findViewById(R.id.rg_popu);
        popuBd = (RadioButton) findViewById(R.id.rb_popuBd);
        popuQg = (RadioButton) findViewById(R.id.rb_popuQg);
        user = (ClearEditText) findViewById(R.id.et_user);
        phone = (ClearEditText) findViewById(R.id.et_phone);
        moneyTv = (TextView) findViewById(R.id.tv_money);
        money = (ClearEditText) findViewById(R.id.et_money);
    }

    @Override
    protected void initCodeLogic() {
        super.initCodeLogic();
        gotoTv.setText("发布");
        title.setText("添加发布");
        backBtn.setVisibility(View.VISIBLE);
        gotoBtn.setVisibility(View.VISIBLE);
        // The arrays must be loaded before typeItemClick, which indexes typeList. Because typeId
        // already equals its argument here, the call skips the reset of price and category and
        // only sets labels, the endpoint and the price request.
        typeList = getResources().getStringArray(R.array.array_user_add_types);
        clscList = getResources().getStringArray(R.array.array_clsc_type);
        jxscList = getResources().getStringArray(R.array.array_jxzp_type);
        // The adapter is given photosImages itself, so list changes show after
        // notifyDataSetChanged or a new adapter.
        mAdapter = new CameraAdapter(activity, photosImages);
        photos.setAdapter(mAdapter);
        typeItemClick(typeId);
        // Permissions are asked for once, while the screen is set up, before any camera or gallery
        // action.
        getPersimmions();
    }

    @Override
    protected void setListener() {
        super.setListener();
        // One listener serves these rows and also the buttons inside every popup, choosing the
        // action by view id.
        backBtn.setOnClickListener(mBtnClick);
        gotoBtn.setOnClickListener(mBtnClick);
        photos.setOnItemClickListener(photosClick);
        type.setOnClickListener(mBtnClick);
        typeItem.setOnClickListener(mBtnClick);
        city.setOnClickListener(mBtnClick);
        price.setOnClickListener(mBtnClick);
        popu.setOnCheckedChangeListener(popuChange);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mPictureFile", mPictureFile);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A path already set in this instance wins over the saved one.
        if (TextUtils.isEmpty(mPictureFile)) {
            mPictureFile = savedInstanceState.getString("mPictureFile");
        }
        ((MApplication) getApplication()).startLocate();
    }

    private LinearLayout.OnClickListener mBtnClick = new LinearLayout.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_type:
                    userAddChoice();
                    break;
                case R.id.ll_city:
                    // Request code 1 marks the city picker; onActivityResult reads cityName and
                    // cityId from its result.
                    startActivityForResult(CityChoiceActivity.class, null, 1);
                    activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    break;
                case R.id.ll_price:
                    priceChoice();
                    break;
                case R.id.ll_typeItem:
                    addCategoryChoice();
                    break;
                case R.id.btn_back:
                    activityFinish();
                    break;
                case R.id.btn_goto:
                    nameStr = name.getText().toString().trim();
                    contentStr = content.getText().toString().trim();
                    userStr = user.getText().toString().trim();
                    phoneStr = phone.getText().toString().trim();
                    moneyStr = money.getText().toString().trim();
                    // For national promotion the city picked on screen is replaced by the city id
                    // stored in preferences. This happens before validation, so a missing stored
                    // value (-1) fails the city check.
                    if (1 == popuId) {
                        cityId = PreferencesUtils.getIntPreference(getApplicationContext(), "GCCEO", "cityId", -1);
                    }
                    // The checks run in this order and only the first failure is reported, with
                    // focus moved to its field where there is one. A category is required only for
                    // type index 2 and above. The request is sent only when all checks pass.
                    if ("".equals(nameStr) || nameStr == null) {
                        ToastUtil.showMessage(activity, "内容简介不能为空！");
                        name.requestFocus();
                    } else if ("".equals(contentStr) || contentStr == null) {
                        ToastUtil.showMessage(activity, "内容描述不能为空！");
                        content.requestFocus();
                    } else if ("".equals(userStr) || userStr == null) {
                        ToastUtil.showMessage(activity, "联系人名称不能为空！");
                        user.requestFocus();
                    } else if ("".equals(phoneStr) || phoneStr == null) {
                        ToastUtil.showMessage(activity, "联系人电话不能为空！");
                        phone.requestFocus();
                    } else if ("".equals(moneyStr) || moneyStr == null) {
                        ToastUtil.showMessage(activity, "发布的价格不能为空！");
                        money.requestFocus();
                    } else if (typeId >= 2 && -1 == categoryId) {
                        ToastUtil.showMessage(activity, "请选择对应的类别分类！");
                    } else if (-1 == cityId) {
                        ToastUtil.showMessage(activity, "请选择对应的城市！");
                    } else if (-1 == priceId) {
                        ToastUtil.showMessage(activity, "请选择对应的价格！");
                    } else {
                        putAddData();
                    }
                    break;
                // 删除照片
                case R.id.item_pop_photo_delete:
                    popupWindow.dismiss();
                    // Removing the same index from both lists keeps them aligned. Re-enabling
                    // photoIsTrue lets the add cell work again after the limit was reached.
                    photosImages.remove(mPosition);
                    photosPathList.remove(mPosition);
                    mAdapter.notifyDataSetChanged();
                    photoIsTrue = true;
                    break;
                // 查看照片
                case R.id.item_pop_photo_find:
                    popupWindow.dismiss();
                    // Opens the stored file of the selected photo in an external viewer chosen by
                    // the system for image types.
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(photosPathList.get(mPosition)), "image/*");
                    startActivity(intent);
                    break;
                // 取消照片
                case R.id.item_pop_photo_cancel:
                    popupWindow.dismiss();
                    break;
                // 拍照
                case R.id.item_pop_ico_photo:
                    popupWindow.dismiss();
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        try {
                            Intent intent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The file name comes from the current time, so each shot gets its own
                            // file under getPhotoPath().
                            filePath = DateFormat.format("yyyyMMdd_hhmmss",
                                    Calendar.getInstance(Locale.CHINA))
                                    + ".jpg";
                            // 拍照后存放位置
                            mPictureFile = getPhotoPath() + filePath;
                            Uri imageUri = Uri.fromFile(new File(mPictureFile));
                            // EXTRA_OUTPUT makes the camera app write the full image to
                            // mPictureFile instead of returning it in the result. onActivityResult
                            // then reads that file.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            startActivityForResult(intent, CAMERA_DATA);
                        } catch (ActivityNotFoundException e) {
                            ToastUtil.showMessage(activity, "拍照设备没找到！");
                        }
                    } else {
                        ToastUtil.showMessage(activity, "没有SD卡！");
                    }
                    break;
                // The picker result is handled under PHOTOS_DATA, where its Uri is turned into a
                // file path.
                case R.id.item_pop_ico_local:
                    popupWindow.dismiss();
                    Intent in = new Intent();
                    in.setType("image/*");
                    in.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(in, PHOTOS_DATA);
                    break;
                case R.id.item_pop_ico_cancel:
                    popupWindow.dismiss();
                    break;
                case R.id.ll_popCancel:
                    popupWindow.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener photosClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long id) {
            // The grid shows one cell beyond the photos. A click at index photosImages.size() is
            // that add cell, and a lower index opens the delete/view popup for that photo.
            if (position == photosImages.size()) {
                // 添加照片
                if (photoIsTrue) {
                    cameraChoice();
                } else {
                    // The message shows photosMaxNum + 1 because the flag turns false only after
                    // the sixth photo when photosMaxNum is 5.
                    ToastUtil.showMessage(activity, "最多只能上传" + (photosMaxNum + 1) + "张！");
                }
            } else if (position < photosImages.size()) {
                mPosition = position;
                photosChoice();
            }
        }
    };

    private AdapterView.OnItemClickListener addTypeClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long id) {
            popupWindow.dismiss();
            // The adapter's item id, not the list position, is the index into typeList.
            typeItemClick((int) id);
        }
    };

    private AdapterView.OnItemClickListener addCategoryClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long id) {
            popupWindow.dismiss();
            // The item id becomes categoryId and indexes tempList.
            categoryItemClick((int) id);
        }
    };

    private AdapterView.OnItemClickListener pricesClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long id) {
            // Periods the server marks with "/" are shown as this text, and a slot is null until
            // the prices arrive. Picking either keeps the popup open and leaves priceId unchanged.
            if (null == priceList[(int) id] || "暂不支持".equals(priceList[(int) id])) {
                ToastUtil.showMessage(activity, "暂不支持，请选择其他套餐！");
            } else {
                popupWindow.dismiss();
                // priceId is one-based, so the month slot at index 0 is sent as meal 1 and the
                // year slot at index 3 as meal 4.
                priceId = (int) id + 1;
                priceTv.setText(priceList[(int) id]);
                priceStr = priceList[(int) id].split("\\/")[0];
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener popuChange = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
                RadioGroup radioGroup, int checkedId) {
            if (checkedId == popuBd.getId()) {
                popuId = 0;
            } else if (checkedId == popuQg.getId()) {
                // Only popuId changes here; putAddData and the success handler double the amount
                // when popuId is 1.
                ToastUtil.showMessage(activity, "全国推广价格是该价格的2倍");
                popuId = 1;
            }
        }
    };

    private void typeItemClick(int type) {
        typeTv.setText(typeList[type]);
        // The two job types ask for a salary; every other type asks for a price.
        if ("岗位招聘".equals(typeList[type]) || "技能求职".equals(typeList[type])) {
            moneyTv.setText("薪酬：");
            money.setHint("请输入具体的薪酬");
        } else {
            moneyTv.setText("价格：");
            money.setHint("请输入具体的价格");
        }
        // Only these two types show the category row. For other types tempList keeps its last
        // value while the row is hidden.
        if ("材料商城".equals(typeList[type]) || "机械租聘".equals(typeList[type])) {
            typeItem.setVisibility(View.VISIBLE);
            if ("材料商城".equals(typeList[type])) {
                tempList = clscList;
            } else if ("机械租聘".equals(typeList[type])) {
                tempList = jxscList;
            }
        } else {
            typeItem.setVisibility(View.GONE);
        }
        // 分类选择不是上一次分类时清空已选的价格和类别
        if (typeId != type) {
            priceId = -1;
            categoryId = -1;
            priceTv.setText("");
            typeItemTv.setText("");
        }
        // The promotion range choice is shown only for 材料商城. Hiding the row sets it back to
        // local, so a hidden national choice is never charged.
        if ("材料商城".equals(typeList[type])) {
            popuLayout.setVisibility(View.VISIBLE);
        } else {
            popuLayout.setVisibility(View.GONE);
            popu.check(popuBd.getId());
        }
        typeId = type;
        // Starting again from the base URL keeps endpoint suffixes from piling up over repeated
        // type changes. An index outside 0 to 3 leaves the bare base URL.
        userAddPath = MApplication.serverURL;
        switch (typeId) {
            case 0:
                userAddPath = userAddPath + "post/setpost";
                break;
            case 1:
                userAddPath = userAddPath + "candi/setcandi";
                break;
            case 2:
                userAddPath = userAddPath + "stuff/setstuff";
                break;
            case 3:
                userAddPath = userAddPath + "engine/setengine";
                break;
            default:
                break;
        }
        // The price type id is the type index plus 4, e.g. type 2 sends moneyID "6". A successful
        // response refills priceList for the new type.
        getPriceData("" + (typeId + 4));
    }

    private void categoryItemClick(int category) {
        // The category popup lists tempList, so the stored index matches the label set here.
        categoryId = category;
        typeItemTv.setText(tempList[category]);
    }

    private void cameraChoice() {
        // The popup fills the screen and is focusable. Its three buttons go to mBtnClick, whose
        // cases dismiss it before acting.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        popupWindowView = inflater.inflate(R.layout.view_pop_photo_upload, null);
        popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(R.style.popupAnimation);
        LinearLayout photoBtn = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_ico_photo);
        LinearLayout localBtn = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_ico_local);
        LinearLayout cancelBtn = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_ico_cancel);
        photoBtn.setOnClickListener(mBtnClick);
        localBtn.setOnClickListener(mBtnClick);
        cancelBtn.setOnClickListener(mBtnClick);
        // 相对于父控件的位置（例如正中央Gravity.CENTER，下方Gravity.BOTTOM等），可以设置偏移或无偏移
        popupWindow.showAtLocation(cancelBtn, Gravity.CENTER, 0, 0);
    }

    private void photosChoice() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Shown for a photo already in the grid. photosClick sets mPosition before calling this,
        // and the delete and view cases read it.
        popupWindowView = inflater.inflate(R.layout.view_pop_photo_choice, null);
        popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(R.style.popupAnimation);
        LinearLayout deleteBtn = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_photo_delete);
        LinearLayout findBtn = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_photo_find);
        LinearLayout cancelBtn = (LinearLayout) popupWindowView.findViewById(R.id.item_pop_photo_cancel);
        deleteBtn.setOnClickListener(mBtnClick);
        findBtn.setOnClickListener(mBtnClick);
        cancelBtn.setOnClickListener(mBtnClick);
        // 相对于父控件的位置（例如正中央Gravity.CENTER，下方Gravity.BOTTOM等），可以设置偏移或无偏移
        popupWindow.showAtLocation(cancelBtn, Gravity.CENTER, 0, 0);
    }

    private void userAddChoice() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        popupWindowView = inflater.inflate(R.layout.view_pop_user_add_choice, null);
        popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(R.style.popupAnimation);
        ListView itemList = (ListView) popupWindowView.findViewById(R.id.lv_popList);
        LinearLayout cancelBtn = (LinearLayout) popupWindowView.findViewById(R.id.ll_popCancel);
        // The rows come from typeList. A row click goes to addTypeClick, which dismisses the popup
        // and applies the type.
        UserAddAdapter tAdapter = new UserAddAdapter(activity, typeList);
        itemList.setAdapter(tAdapter);
        cancelBtn.setOnClickListener(mBtnClick);
        itemList.setOnItemClickListener(addTypeClick);
        // 相对于父控件的位置（例如正中央Gravity.CENTER，下方Gravity.BOTTOM等），可以设置偏移或无偏移
        popupWindow.showAtLocation(cancelBtn, Gravity.CENTER, 0, 0);
    }

    private void addCategoryChoice() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        popupWindowView = inflater.inflate(R.layout.view_pop_user_category_choice, null);
        popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(R.style.popupAnimation);
        ListView itemList = (ListView) popupWindowView.findViewById(R.id.lv_popList);
        LinearLayout cancelBtn = (LinearLayout) popupWindowView.findViewById(R.id.ll_popCancel);
        // tempList must already be set by typeItemClick. The row that opens this popup is visible
        // only for the two types that set it.
        UserAddAdapter tAdapter = new UserAddAdapter(activity, tempList);
        itemList.setAdapter(tAdapter);
        cancelBtn.setOnClickListener(mBtnClick);
        itemList.setOnItemClickListener(addCategoryClick);
        // 相对于父控件的位置（例如正中央Gravity.CENTER，下方Gravity.BOTTOM等），可以设置偏移或无偏移
        popupWindow.showAtLocation(cancelBtn, Gravity.CENTER, 0, 0);
    }

    private void priceChoice() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
        popupWindowView = inflater.inflate(R.layout.view_pop_user_type_choice, null);
        popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(R.style.popupAnimation);
        ListView itemList = (ListView) popupWindowView.findViewById(R.id.lv_popList);
        LinearLayout cancelBtn = (LinearLayout) popupWindowView.findViewById(R.id.ll_popCancel);
        // priceList is handed over as it stands, so the slots getPriceData has filled show here.
        // pricesClick keeps the popup open for slots that are not offered.
        UserTypeAdapter tAdapter = new UserTypeAdapter(activity, priceList);
        itemList.setAdapter(tAdapter);
        cancelBtn.setOnClickListener(mBtnClick);
        itemList.setOnItemClickListener(pricesClick);
        // 相对于父控件的位置（例如正中央Gravity.CENTER，下方Gravity.BOTTOM等），可以设置偏移或无偏移
        popupWindow.showAtLocation(cancelBtn, Gravity.CENTER, 0, 0);
    }

    /**
     * 获取摄像头及存储权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void getPersimmions() {
        // Runtime checks apply only from API level M on; below it the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<String>();
            // 摄像头权限
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            // 读取权限
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            // 写入权限
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // 挂载文件系统权限
            if (checkSelfPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
            }
            // Only permissions not yet granted are requested, and nothing is requested when all
            // are granted.
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), ACCESS_CAMERA);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result goes only to the base class; this screen does not react to a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /***
     * @param photoFile
     *            处理照片防止爆掉
     */
    private void disposeCameraPhotos(File photoFile) {
        // Used for both camera shots and gallery picks: read the image size, decode at a reduced
        // scale, write a JPEG and append the bitmap and its file to the photo lists.
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getPath(), newOpts);//此时返回bm为空
        newOpts.inJustDecodeBounds = false;
        // The bounds-only decode fills outWidth and outHeight without allocating pixels. If the
        // file cannot be decoded they are -1, neither branch below matches and be stays 1.
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        // 目标尺寸为800*480
        float hh = 800f;//这里设置高度为800f
        float ww = 480f;//这里设置宽度为480f
        // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        // The sample size comes from the longer side only. A 4000x3000 photo gives 4000 / 480 = 8
        // (truncated from 8.33), and a 3000x4000 photo gives 4000 / 800 = 5. A square image, where
        // w equals h, is scaled like a portrait one.
        if (w > h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = (int) (newOpts.outWidth / ww);
        } else if (w <= h && h > hh) {//如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0)
            be = 1;
        // The decoder rounds inSampleSize down to a power of two, so a computed 5 decodes at a
        // quarter of each side while 8 gives an eighth.
        newOpts.inSampleSize = be;//设置缩放比例
        // 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        bitmap = BitmapFactory.decodeFile(photoFile.getPath(), newOpts);
        // 压缩好比例大小后再进行质量压缩
        try {
            // A picked gallery image is left as it is; its reduced copy goes to the app's cache.
            if (!photoFile.getPath().equals(mPictureFile)) photoFile = new File(activity.getCacheDir(), System.currentTimeMillis() + ".jpg");
            // For a camera shot this writes over mPictureFile; for a gallery pick it writes to a
            // new cache file named by the current time in milliseconds.
            FileOutputStream fos = new FileOutputStream(photoFile);
            // The downsampled bitmap is written at JPEG quality 100, over the camera shot or into
            // the cache copy. The file later uploaded is the reduced copy, not the original.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // The bitmap and file are appended only after compress succeeds, so the two lists grow
            // together.
            photosImages.add(bitmap);
            photosPathList.add(photoFile);
            // A new adapter is created and set instead of notifying the one made in initCodeLogic.
            mAdapter = new CameraAdapter(activity, photosImages);
            photos.setAdapter(mAdapter);
            // Checked after the add, so the sixth photo is accepted and the next tap on the add
            // cell is refused.
            if (photosImages.size() > photosMaxNum) {
                photoIsTrue = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存图片的地址
     */
    private String getPhotoPath() {
        //SD卡路径
        return Environment.getExternalStorageDirectory() + "/DCIM/";
    }

    /**
     * 获取发布价格
     *
     * @param typeStr 价格类型ID（发布类型下标 + 4）
     */
    private void getPriceData(String typeStr) {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // The price server keys packages by moneyID, the type index plus 4 as built by
            // typeItemClick.
            params.put("moneyID", typeStr);
            OkGo.post(getPayPath).params(params)
                    .execute(new JsonCallback<Object>() {
                        @Override
                        public void onBefore(BaseRequest request) {
                            super.onBefore(request);
                        }

                        @Override
                        public void onSuccess(Object responseData, Call call, Response response) {
                            try {
                                // Gson turns the callback's object back into JSON text so
                                // JSONObject can read its fields.
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                // Slots are filled only when msg is "ok" and stat is "1". A
                                // missing field makes getString throw; the catch swallows it,
                                // leaving that slot and later ones as they were.
                                if ("ok".equals(jsonObject.getString("msg")) && "1".equals(jsonObject.getString("stat"))) {
                                    // Each field fills one slot in the order month, quarter, half
                                    // year, year, the same order priceId 1 to 4 follows, with a
                                    // period label appended after the slash.
                                    if ("/".equals(jsonObject.getString("month"))) {
                                        priceList[0] = "暂不支持";
                                    } else {
                                        priceList[0] = jsonObject.getString("month") + "/月";
                                    }
                                    if ("/".equals(jsonObject.getString("quarter"))) {
                                        priceList[1] = "暂不支持";
                                    } else {
                                        priceList[1] = jsonObject.getString("quarter") + "/季度";
                                    }
                                    if ("/".equals(jsonObject.getString("halfyear"))) {
                                        priceList[2] = "暂不支持";
                                    } else {
                                        priceList[2] = jsonObject.getString("halfyear") + "/半年";
                                    }
                                    if ("/".equals(jsonObject.getString("year"))) {
                                        priceList[3] = "暂不支持";
                                    } else {
                                        priceList[3] = jsonObject.getString("year") + "/全年";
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
            // Without a network nothing is requested and priceList keeps its current entries.
            dialogUtil.showNetworkDialog();
        }
    }

    /**
     * 添加信息
     */
    private void putAddData() {
        if (checkNet.checkNet()) {
            HttpParams params = new HttpParams();
            // 账号ID
            params.put("staffID", PreferencesUtils.getStringPreference(activity, "GCCEO", "userId", ""));
            // 城市ID
            params.put("regionID", cityId);
            // 标题
            params.put("title", nameStr);
            // 姓名
            params.put("name", userStr);
            // 内容描述
            params.put("note", contentStr);
            // 联系电话
            params.put("phone", phoneStr);
            // 价格/薪酬
            params.put("bala", moneyStr);
            // X坐标
            params.put("x", MApplication.lon);
            // Y坐标
            params.put("y", MApplication.lat);
            // 推广范围
            params.put("strtus", popuId);
            // VIP套餐
            params.put("meal", priceId);
            // 材料/机械类别
            if (typeId >= 2) {
                params.put("type", categoryId);
            }
            // 支付金额
            if (1 == popuId) {
                params.put("paymon", Integer.valueOf(priceStr) * 2);
            } else {
                params.put("paymon", priceStr);
            }
            // The photo files go out as file parts under the key uploadify, in the order they were
            // added.
            OkGo.post(userAddPath)
                    .params(params)
                    .addFileParams("uploadify", photosPathList)
                    .execute(new JsonCallback<Object>() {
                                 @Override
                                 public void onBefore(BaseRequest request) {
                                     super.onBefore(request);
                                     // The submit dialog opens before the request and is closed on
                                     // both success and error.
                                     dialogUtil.showSubmitDialog();
                                 }

                                 @Override
                                 public void onSuccess(Object responseData, Call call, Response response) {
                                     dialogUtil.closeDialog();
                                     try {
                                         JSONObject jsonObject = new JSONObject(new Gson().toJson(responseData));
                                         // On success buyinfoID becomes the order number and id
                                         // becomes userId for the pay screen. The price is doubled
                                         // the same way as paymon, so the pay screen shows the
                                         // amount that was sent.
                                         if ("ok".equals(jsonObject.get("msg")) && "1".equals(jsonObject.get("stat"))) {
                                             ToastUtil.showMessage(activity, "该信息添加新增成功，请进行支付");
                                             Bundle bundle = new Bundle();
                                             bundle.putString("name", nameStr);
                                             bundle.putString("order", jsonObject.getString("buyinfoID"));
                                             bundle.putString("userId", jsonObject.getString("id"));
                                             if (1 == popuId) {
                                                 bundle.putString("price", String.valueOf(Integer.valueOf(priceStr) * 2));
                                             } else {
                                                 bundle.putString("price", priceStr);
                                             }
                                             bundle.putInt("type", typeId);
                                             // 跳转订单支付界面
                                             startActivity(OrderPayActivity.class, bundle);
                                             overridePendingTransition(R.anim.left_in, R.anim.left_out);
                                             // The form closes after the pay screen opens, so
                                             // leaving payment does not come back to it.
                                             finishActivity();
                                         } else {
                                             ToastUtil.showMessage(activity, "该信息添加发布失败！");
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
                             }

                    );
        } else {
            dialogUtil.showNetworkDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled camera or picker, is ignored.
        if (resultCode == RESULT_OK) {
            if (1 == requestCode) {
                cityTv.setText(data.getExtras().getString("cityName"));
                // 城市id
                cityId = data.getExtras().getInt("cityId");
            } else if (CAMERA_DATA == requestCode) {
                // The camera returns no image here; the shot is read from the path set before
                // launching it.
                File photoFile = new File(mPictureFile);
                disposeCameraPhotos(photoFile);
            } else if (PHOTOS_DATA == requestCode) {
                if (data == null)
                    return;
                Uri uri = data.getData();
                // The picker's Uri is resolved to a file path so the image can be decoded and, if
                // needed, copied into the cache.
                String selectedImagePath = FileUtil.getPathByUri4kitkat(activity, uri);
                File photoFile = new File(selectedImagePath);
                disposeCameraPhotos(photoFile);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish();
        }
        // Back is consumed: activityFinish runs and true is returned without calling the base
        // handler, while other keys go to super.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

}
