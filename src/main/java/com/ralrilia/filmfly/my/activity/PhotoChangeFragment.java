/*
 * Shows a user's avatar loaded from the "url" argument and lets a logged-in user replace it with a
 * camera shot or a gallery image. A gallery pick goes through a square 150x150 crop activity. A
 * camera shot is cropped the same way when external storage is mounted; otherwise it is saved to
 * the app's files directory and uploaded at once. Each upload goes through handleImage, which
 * reads the saved JPEG, Base64-encodes it and posts it with the stored token pair. A success goes
 * through mHandler to reload the view and post an EventBus message. On three token error codes,
 * token() fetches a fresh token and reruns handleImage on srcpath, so srcpath must still name the
 * last saved file.
 */
package com.ralrilia.filmfly.my.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import cn.com.dordaren.base.activity.BaseFragment;
import cn.com.dordaren.base.event.EventMsg;
import cn.com.dordaren.base.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ralrilia.filmfly.R;
import com.ralrilia.filmfly.base.AppInterface;
import com.ralrilia.filmfly.base.MApp;
import com.ralrilia.filmfly.base.dialog.ActionSheetDialog;
import com.ralrilia.filmfly.base.entity.BaseResponse;
import com.ralrilia.filmfly.base.entity.RToken;
import com.ralrilia.filmfly.base.utils.AppConfig;
import com.ralrilia.filmfly.base.utils.CommonUtil;
import com.ralrilia.filmfly.base.utils.DeviceUtils;
import com.ralrilia.filmfly.base.utils.SethVolleyUtils;
import com.ralrilia.filmfly.base.widget.BitmapManager;
import com.ralrilia.filmfly.base.widget.imageView.MatrixImageView;
import com.ralrilia.filmfly.my.entity.MyToken;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 展示或者更改用户头像界面
 */
public class PhotoChangeFragment extends BaseFragment {

    /**
     * Loads both the remote URL and, after an upload, the local file into mViewPager.
     */
    private BitmapManager mManager;
    private MatrixImageView mViewPager;
    private TextView mPhotoTextView;
    /**
     * File Uri of the camera shot, handed to the crop activity as both input and output.
     */
    private Uri imageUri;
    /**
     * Path of the most recently saved JPEG. It is set in PhotoResult and in the unmounted branch
     * of camara, and read by mHandler on success and by token() for the retry.
     */
    private String srcpath = null;
    /**
     * The app's files directory as a string, set in initData; it is null until then.
     */
    private String TEMP_CACHE_FOLDEND;
    private AppConfig mConfig;
    private String mUrl = "";

    /**
     * Message code for a finished upload. token() is called with this value plus one, that is 2,
     * to mark that the avatar upload must be retried.
     */
    private final int PICTURE_UPLOAD_SUCCESS = 1;

    // 相册
    public final int PICKER_IMAGE_PHOTO = 2254;
    // 相机
    public final int PICKER_IMAGE_CAMERA = 2542;
    // 结果
    public final int PHOTORESULT = 2543;

    /**
     * The URL is stored under "url", which initData reads back to show the current avatar.
     */
    public static BaseFragment newInstance(String url) {
        PhotoChangeFragment fragment = new PhotoChangeFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getContentViewResource() {
        return R.layout.photo_change_fragment;
    }

    @Override
    public void initComponent() {
        mViewPager = (MatrixImageView) getView().findViewById(R.id.image);
        mPhotoTextView = (TextView) getView().findViewById(R.id.change);
    }

    @Override
    public String getNavTitle() {
        return "";
    }

    @Override
    public void initData() {
        mConfig = AppConfig.getAppConfig(getContext());
        mManager = new BitmapManager();
        // Concatenating with "" turns the File into its path string.
        TEMP_CACHE_FOLDEND = MApp.getInstance().getFilesDir() + "";
        mUrl = getArguments().getString("url");
        mManager.loadBitmap(mUrl, mViewPager);
    }

    @Override
    public void setListener() {
        // A single tap on the image closes the fragment.
        mViewPager.setOnSingleTapListener(new MatrixImageView.OnSingleTapListener() {
            @Override
            public void onSingleTap() {
                finishFragment();
            }
        });
        mPhotoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored passport, the login screen is opened with request code 2002
                // instead of the picker sheet.
                if (!Utils.isNotNull(mConfig.getPassort())) {
                    startFragmentForResult(LoginFragment.newInstance(), 2002);
                } else {
                    // The sheet can only be closed through its items. The first item opens the
                    // camera and the second opens a chooser for a gallery pick.
                    new ActionSheetDialog(getContext()).builder().setCancelable(false)
                            .setCanceledOnTouchOutside(false)
                            .addSheetItem("\u901a\u8fc7\u6444\u50cf\u5934\u62cd\u6444", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    captureCameraImg();
                                }
                            }).addSheetItem("\u4ece\u624b\u673a\u76f8\u518c\u9009\u62e9", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            // 在手机的内置SD卡中
                            Intent intent = new Intent();
                            // The gallery pick goes through the external media store URI. The
                            // result comes back as PICKER_IMAGE_PHOTO.
                            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setAction(Intent.ACTION_PICK);
                            startActivityForResult(Intent.createChooser(intent, "\u9009\u62e9\u8981\u4f7f\u7528\u7684\u5e94\u7528"), PICKER_IMAGE_PHOTO);
                        }
                    }).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result stops here, so no file is written and nothing is uploaded.
        if (resultCode != Activity.RESULT_OK) {
            return;
        } else if (requestCode == PICKER_IMAGE_CAMERA) {
            // Makes sure the files directory exists before camara may write into it in its
            // unmounted branch.
            isExitsFolder();
            camara(data);
        } else if (requestCode == PICKER_IMAGE_PHOTO) {
            // A gallery result without an intent is ignored; otherwise the chosen image's Uri is
            // sent to the crop step.
            if (data!=null){
                Uri uri = data.getData();
                startPhotoZoom(uri);
            }
        } else if (requestCode == PHOTORESULT) {
            // Crop results from both startPhotoZoom and cropImageUri arrive under this code.
            PhotoResult(data);
        }
    }

    /**
     * Reads the cropped bitmap from the "data" extra, which is present because the crop requests
     * set return-data. It compresses the bitmap to JPEG at quality 75 into a file in the files
     * directory named by the current milliseconds, then uploads that file. When the intent has no
     * extras, nothing happens.
     */
    public void PhotoResult(Intent data){
        srcpath = TEMP_CACHE_FOLDEND + "/" + System.currentTimeMillis() + ".jpg";
        File file = new File(srcpath);

        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap bitmap = (Bitmap) extras.getParcelable("data");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                bos.writeTo(fos);
                bos.flush();
                // The upload starts only after the bytes are written; an exception while writing
                // skips it.
                handleImage(srcpath);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed whether or not the write succeeded.
                try {
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Requests a 1:1 crop scaled to 150x150 and returned inline as a bitmap; the result comes back
     * under PHOTORESULT.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, PHOTORESULT);
    }

    /**
     * 开启系统照相机
     */
    private void captureCameraImg() {
        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION,false);
        startActivityForResult(intent, PICKER_IMAGE_CAMERA);
    }

    /**
     * Creates the files directory if it is missing. The returned File is not used by
     * onActivityResult.
     */
    public File isExitsFolder() {
        File mamadiAppCache = new File(TEMP_CACHE_FOLDEND);
        if (!mamadiAppCache.exists()) {
            mamadiAppCache.mkdirs();
        }
        return mamadiAppCache;
    }

    /**
     * Works like startPhotoZoom but takes the size as arguments, turns on scaling and sets the
     * output to the input Uri, so the crop may overwrite the source file. It still asks for the
     * bitmap inline, and PhotoResult reads that bitmap.
     */
    private void cropImageUri(Uri uri, int width, int height) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, PHOTORESULT);
    }

    /**
     * Takes the camera's bitmap from the "data" extra of the result. A null intent does nothing.
     */
    public void camara(Intent data) {
        if (null != data) {
            Bundle bundle = data.getExtras();
            Bitmap bitmap = (Bitmap) bundle.get("data");
            String status = Environment.getExternalStorageState();
            // With storage mounted, the shot is written to test.jpg at the storage root and then
            // cropped to 150x150. Each new shot overwrites the same file.
            if (status.contentEquals(Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
                File file = new File(Environment.getExternalStorageDirectory()
                        .getPath() + "/test.jpg");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        bos.writeTo(fos);
                    } finally {
                        fos.close();
                    }
                    bos.flush();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imageUri = Uri.fromFile(file);
                cropImageUri(imageUri, 150, 150);
            }else {  // 没有SD卡不能进入裁剪
                // Without mounted storage there is no crop step: the shot is saved under a
                // millisecond-named file in the files directory and uploaded directly.
                srcpath = TEMP_CACHE_FOLDEND + "/" + System.currentTimeMillis() + ".jpg";
                File file = new File(srcpath);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        bos.writeTo(fos);
                    } finally {
                        fos.close();
                    }
                    bos.flush();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                handleImage(srcpath);
            }
        }
    }

    /**
     * Reads the whole file into a buffer sized by available() and Base64-encodes it with DEFAULT
     * flags, which insert line breaks. It then hands the text to uploadImg. Any exception is
     * printed and the upload is skipped.
     */
    public void handleImage(String path) {
        File file = new File(path);
        FileInputStream fis = null;
        try {
            try {
                fis = new FileInputStream(file);
                byte[] data = new byte[fis.available()];
                fis.read(data);
                String img = Base64.encodeToString(data, Base64.DEFAULT);
                uploadImg(img);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the loading indicator, then posts the common parameters plus token, token_id and the
     * Base64 avatar to the avatar endpoint. Network errors go to the inherited errorListener.
     */
    public void uploadImg(String img) {
        startLoading();
        String token = mConfig.getToken();
        String token_id = mConfig.getToken_id();
        Map<String, String> params = AppInterface.getParams();
        params.put("token", token);
        params.put("token_id", token_id);
        params.put("avatar", img);
        mQueryRequest = SethVolleyUtils.post(AppInterface.memberSetAvatar(), params,
                new TypeToken<BaseResponse<MyToken>>() {
                }.getType(), new Response.Listener<BaseResponse<MyToken>>() {
                    @Override
                    public void onResponse(BaseResponse<MyToken> response) {
                        // The server's avatar value is put in message.obj, but mHandler ignores
                        // obj and reloads the local srcpath instead.
                        if (response.isSuccessed()) {
                            Message message = new Message();
                            message.obj = response.getData().getAvatar();
                            message.what = PICTURE_UPLOAD_SUCCESS;
                            mHandler.sendMessage(message);
                        } else {
                            // These three codes start a token refresh instead of showing the
                            // message. The loading indicator stays on because the retry passes
                            // through uploadImg again.
                            if (response.getRet_code().equals("40013") || response.getRet_code().equals("40010") || response.getRet_code().equals("40011")) {
                                token(PICTURE_UPLOAD_SUCCESS + 1);
                            } else {
                                endLoading();
                                Utils.showToast(response.getRet_message());
                            }
                        }
                    }
                }, errorListener);
    }

    /**
     * On an upload success, reloads the image from srcpath, ends loading and posts EventMsg code 3
     * with my_fragment=1 to EventBus subscribers. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == PICTURE_UPLOAD_SUCCESS) {
                mManager.loadBitmap(srcpath, mViewPager);
                endLoading();
                Bundle bundle = new Bundle();
                bundle.putInt("my_fragment", 1);
                EventMsg msg2 = new EventMsg(3, bundle);
                EventBus.getDefault().post(msg2);
            }
            return false;
        }
    });

    /**
     * Sends the init request with stamp, sign, client version, device id, OS and the stored
     * passport, or AppInterface.MEMBER_PASSPORT when none is stored. On success it saves the new
     * token and token_id in mConfig. Only type 2 then re-reads srcpath and uploads again.
     */
    public void token(final int type) {
        String stamp = CommonUtil.getStamp();
        String sign = CommonUtil.getSign();
        String net_ver = DeviceUtils.getVersionName(getContext());
        String device_imei = DeviceUtils.getDeviceID(getContext());
        String member_passort = mConfig.getPassort();

        Map<String, String> map = new HashMap<>();
        map.put("app_key", AppInterface.APP_KEY);
        map.put("stamp", stamp);
        map.put("sign", sign);
        map.put("client_ver", net_ver);
        map.put("device_imei", device_imei);
        map.put("device_os", AppInterface.DEVICE_OS);
        if (Utils.isNotNull(member_passort)) {
            map.put("member_passport", member_passort);
        } else {
            map.put("member_passport", AppInterface.MEMBER_PASSPORT);
        }
        SethVolleyUtils.post(AppInterface.pubInit(), map,
                new TypeToken<BaseResponse<RToken>>() {
                }.getType(), new Response.Listener<BaseResponse<RToken>>() {
                    @Override
                    public void onResponse(BaseResponse<RToken> reponse) {
                        if (reponse.isSuccessed()) {
                            mConfig.setToken(reponse.getData().getToken().getToken());
                            mConfig.setToken_id(reponse.getData().getToken().getToken_id());
                            if (type == PICTURE_UPLOAD_SUCCESS + 1) {
                                handleImage(srcpath);
                            }

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }


}
