/*
 * Files a report against another user, together with up to four evidence images, then uploads each
 * image in turn. The target user and any preselected images come in through the launching intent,
 * and the picker screen can replace that image selection. On submit, a background thread posts the
 * report fields, and the reply (message 1) starts a loop over imagePaths driven by uploadIndex.
 * For each image, the file's hash and size are sent first (message 2); a non-empty reply skips the
 * upload, otherwise the file is uploaded (message 3). After the last image the success dialog is
 * shown. The request JSON in params and the current file in imageFile are reused by every step of
 * that loop.
 */
package com.bradeno.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;
import me.sydezo.http.CryptoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.activity.MyActivity;
import me.sydezo.android.xbase.activity.SelectImages;
import me.sydezo.android.xbase.adapter.ImagePreviewAdapter;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.util.NetErrorHandler;
import me.sydezo.android.xbase.util.SpanUtils;
import me.sydezo.android.xbase.util.StorageUtils;
import me.sydezo.android.xbase.widget.ConfirmMsgDialog;
import me.sydezo.android.xbase.widget.MsgDialog;
import me.sydezo.android.xbase.widget.ViewPager;
import me.sydezo.android.xbase.widget.XRadioGroup;

public class ReportUser extends MyActivity implements OnClickListener, ImagePreviewAdapter.ItemListener {
    /**
     * Index into imagePaths of the image being handled. submitReport resets it to 0 and
     * onImageProcessed advances it.
     */
    int                   uploadIndex = 0;
    private Context               context;
    private Button                submitButton;
    private ImageView             backIcon;
    private EditText              descriptionEdit;
    private XRadioGroup           typeGroup;
    private GridView              imageGrid;
    private ImagePreviewAdapter   imageAdapter;

    private ViewPager             viewPager;

    /**
     * File of the image currently in flight. It is set by processCurrentImage and read again by
     * uploadImage, so only one image is handled at a time.
     */
    private File                  imageFile;

    /**
     * Server reply to the report submission. Its "id" ties each uploaded image to the report.
     */
    private Map                   reportUserInfo;

    private ProgressDialog        progressDialog;
    private MsgDialog             successDialog  = null;
    private ConfirmMsgDialog      confirmDialog  = null;

    private List<String> imagePaths      = new ArrayList<>();
    private List<String> selectedImages  = new ArrayList<>();
    /**
     * One JSON object shared by the report request and every image request. The image steps add
     * their keys on top of the report fields and overwrite "type", so image requests also carry
     * the report's fields.
     */
    private JSONObject            params         = new JSONObject();
    private int                   maxImages      = 4;
    private String                targetUserId   = null;
    private String                nickname       = null;

    /**
     * Runs on the main thread for every worker reply. msg.what names the step: 1 is the report, 2
     * is the hash check, 3 is the upload. A response rejected by checkResponse, or any exception,
     * dismisses the progress dialog and stops the chain.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Map result = (Map) msg.obj;
                Map json = JSON.parseObject(result.get("result").toString());
                if (!MainService.instance.checkResponse(context, json)) {
                    if (progressDialog != null) progressDialog.dismiss();
                    return;
                }
                if (msg.what == 1) {
                    reportUserInfo = (Map) json.get("json");
                    // imagePaths starts with the selected images in the same order, so index 0
                    // here is the first selected image.
                    if (selectedImages.size() > 0) {
                        processCurrentImage();
                    } else {
                        showSuccessDialog();
                    }
                } else if (msg.what == 2) {
                    Map response = (Map) json.get("json");
                    // A non-empty reply means the server already holds this image, so the upload
                    // is skipped and the loop moves on.
                    if (response != null && response.size() > 0) {
                        onImageProcessed();
                    } else {
                        uploadImage();
                    }
                } else if (msg.what == 3) {
                    Map response = (Map) json.get("json");
                    onImageProcessed();
                }
            } catch (Exception e) {
                ErrorLogger.logException(context, e);
                if (progressDialog != null) progressDialog.dismiss();
                AppUtils.showErrorToast(context, NetErrorHandler.MSG_REQUEST_EXCEPTION);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.init(this);
        setContentView(R.layout.report_user);
        context = ReportUser.this;
        Intent intent = getIntent();
        // The nickname is read only when a target id is present; initDialogs uses it to build the
        // success text.
        if (!SpanUtils.isEmpty(intent.getStringExtra("tuserId"))) {
            targetUserId = intent.getStringExtra("tuserId");
            nickname = intent.getStringExtra("nickname");
        }
        String selectedImagesJson = intent.getStringExtra("json");
        // A JSON array of image paths, in the same form that SelectImages returns.
        if (selectedImagesJson != null) {
            selectedImages = JSON.parseArray(selectedImagesJson, String.class);
        }
        initViews();
        initDialogs();
        bindListeners();
        refreshImageGrid();
    }

    private void initViews() {
        backIcon = findViewById(R.id.backIcon);
        submitButton = findViewById(R.id.submit);
        descriptionEdit = findViewById(R.id.descr);
        typeGroup = findViewById(R.id.type);
        typeGroup.check(R.id.rbqz);
        imageGrid = findViewById(R.id.gridView);
        viewPager = findViewById(R.id.viewPager);
    }

    private void bindListeners() {
        backIcon.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backIcon) {
            confirmDialog.show();
        } else if (id == R.id.submit) {
            submitReport();
        }
    }

    /**
     * Rebuilds the grid from selectedImages and appends the add tile while there is room. For
     * example, 2 images give 3 grid entries and 4 images give 4, with no tile. A new adapter is
     * created on each call.
     */
    private void refreshImageGrid() {
        imagePaths.clear();
        if (selectedImages.size() > 0) {
            imagePaths.addAll(selectedImages);
        }
        if (imagePaths.size() < maxImages) {
            // resource id of the add-image tile, kept as a string entry
            String addIcon = String.valueOf(R.drawable.add_image);
            imagePaths.add(addIcon);
        }
        imageAdapter = new ImagePreviewAdapter(this, context, imagePaths, viewPager);
        imageGrid.setAdapter(imageAdapter);
        adjustGridHeight();
    }

    /**
     * Sizes the grid to whole rows of four square cells, each screenWidth/4 high: up to 4 entries
     * take one row, 5 to 8 take two, and more take three. For example, 3 images plus the tile make
     * 4 entries, so the height is one cell.
     */
    private void adjustGridHeight() {
        ViewGroup.LayoutParams layoutParams = imageGrid.getLayoutParams();
        int itemCount = imagePaths.size();
        int itemHeight = AppUtils.screenWidth / 4;
        if (itemCount < 5) {
            layoutParams.height = itemHeight;
        } else if (itemCount < 9) {
            layoutParams.height = itemHeight * 2;
        } else {
            layoutParams.height = itemHeight * 3;
        }
    }

    private void initDialogs() {
        String message = "已成功举报用户:(" + (nickname) + "),系统将会对该用户进行核查,感谢你的反馈.";
        successDialog = new MsgDialog(context);
        // The prefix before the nickname is 9 characters, so characters 9 up to 9 + nickname
        // length cover exactly the nickname and are coloured red.
        successDialog.setMessageText(SpanUtils.colorText(message, 9, nickname.length() + 9, Color.RED));
        successDialog.setConfirmListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmDialog = new ConfirmMsgDialog(context);
        confirmDialog.setMessage("举报信息未提交,是否确认退出编辑?");
        confirmDialog.setConfirmListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.hide();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (confirmDialog != null) confirmDialog.dismiss();
        if (progressDialog != null) progressDialog.dismiss();
        if (successDialog != null) successDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking that the repeat count is 0 makes a held-down key act only once. An open image
        // preview closes first; otherwise the exit confirmation is shown instead of leaving the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (viewPager.getVisibility() == View.VISIBLE) {
                viewPager.setVisibility(View.GONE);
                return true;
            } else {
                confirmDialog.show();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(ImagePreviewAdapter.ViewHolder holder) {
        // Sends the current selection and sets the picker's static limits before starting it, so
        // the picker opens with these images already chosen.
        Intent intent = new Intent(context, SelectImages.class);
        intent.putExtra("json", JSON.toJSONString(selectedImages));
        SelectImages.targetClass = null;
        SelectImages.maxSelect = maxImages;
        startActivityForResult(intent, 1);
    }

    @Override
    public void onDeleteClick(ImagePreviewAdapter.ViewHolder holder) {
        // Only the removal from selectedImages lasts, because refreshImageGrid clears imagePaths
        // and rebuilds it from selectedImages.
        selectedImages.remove(holder.path);
        for (int i = 0; i < imagePaths.size(); i++) {
            String imagePath = imagePaths.get(i);
            if (imagePath.equals(holder.path)) {
                imagePaths.remove(i);
                break;
            }
        }
        refreshImageGrid();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        // An empty or missing "json" extra leaves the current selection as it is. requestCode is
        // not checked here.
        if (!SpanUtils.isEmpty(data.getStringExtra("json"))) {
            selectedImages = JSON.parseArray(data.getStringExtra("json"), String.class);
            refreshImageGrid();
        }
    }

    /**
     * Validates the form, then sends the report on a worker thread; the reply arrives as message
     * 1.
     */
    private void submitReport() {
        RadioButton radioButton = findViewById(typeGroup.getCheckedRadioButtonId());
        String description = descriptionEdit.getText().toString().trim();

        if (SpanUtils.isEmpty(description)) {
            AppUtils.showInfoToast(context, "描述内容不能为空");
            return;
        }
        // The limit counts UTF-16 chars of the trimmed text.
        if (description.length() > 500) {
            AppUtils.showInfoToast(context, "描述内容不能大于500个字符");
            return;
        }

        // A single entry can only be the add tile, which means no image has been chosen.
        if (imagePaths.size() == 1) {
            AppUtils.showInfoToast(context, "请添加聊天截图或其他证据截图");
            return;
        }

        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = ProgressDialog.show(this, null, "提交中...");
        // Clearing params drops any image keys left over from an earlier attempt, and resetting
        // uploadIndex restarts the image loop at the first entry.
        params.clear();
        uploadIndex = 0;
        params.put("fuserId", AppConfig.userId);
        params.put("tuserId", targetUserId);
        params.put("type", radioButton.getTag().toString());
        params.put("state", 1);
        params.put("descr", description);
        int size = imagePaths.size();
        // The add tile is present only below maxImages, so it is subtracted. 2 images plus the
        // tile give 2; 3 images plus the tile give 3; 4 images with no tile give 4.
        if (imagePaths.get(size - 1).equals(String.valueOf(R.drawable.add_image))) size--;
        params.put("imgNum", size);

        new Thread() {
            @Override
            public void run() {
                String url = AppConfig.baseUrl + "/reportUserService/add";
                String response = ApiClient.request(context, url, params.toString());
                Map map = new HashMap();
                map.put("result", response);
                Message message = handler.obtainMessage(1, map);
                handler.sendMessage(message);
            }
        }.start();
    }


    /**
     * Resolves the cache file for the image at uploadIndex. If the file is already on disk it is
     * checked at once; otherwise the image is loaded first and the same cache name is used in the
     * callback. The loaded bitmap itself is not used.
     */
    private void processCurrentImage() {
        String imagePath = imagePaths.get(uploadIndex);
        final String fileName = BitmapLoader.cacheFileName(imagePath, 2);
        imageFile = new File(StorageUtils.getAppDirectory(), fileName);
        if (imageFile.exists()) {
            checkAndSaveImage(imageFile);
        } else {
            BitmapLoader.loadAsync(imagePath, new BitmapLoader.OnBitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    imageFile = new File(StorageUtils.getAppDirectory(), fileName);
                    checkAndSaveImage(imageFile);
                }
            }, 2);
        }
    }

    /**
     * Reads only the image bounds, since inJustDecodeBounds fills outWidth and outHeight without
     * decoding pixels. It then adds the image metadata to params and asks the server whether this
     * hash already exists. Failures are turned into an error result and still sent as message 2,
     * so the handler ends the chain in one place.
     */
    private void checkAndSaveImage(final File imageFile) {
        new Thread() {
            @Override
            public void run() {
                try {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bitmapOptions);
                    params.put("width", bitmapOptions.outWidth);
                    params.put("height", bitmapOptions.outHeight);
                    String localFileName = imageFile.getName().replaceAll("&", "");
                    params.put("oldName", localFileName);
                    // The format is the text after the last dot, e.g. "a.jpg" gives "jpg". A name
                    // with no dot yields the whole name.
                    params.put("format", localFileName.substring(localFileName.lastIndexOf(".") + 1));
                    params.put("type", 6);
                    params.put("sha", CryptoUtils.fileDigest(imageFile, 2));
                    params.put("reportUserId", reportUserInfo.get("id").toString());
                    String result = ApiClient.request(context, AppConfig.baseUrl + "/imageService/checkShaAndSave", params.toString());
                    Map map = new HashMap();
                    map.put("result", result);
                    Message message = handler.obtainMessage(2, map);
                    handler.sendMessage(message);
                } catch (Exception e) {
                    ErrorLogger.logException(context, e);
                    Map map = new HashMap();
                    map.put("result", NetErrorHandler.buildErrorJson(context, e));
                    handler.sendMessage(handler.obtainMessage(2, map));
                }
            }
        }.start();
    }

    /**
     * Uploads imageFile with the params as they were left by checkAndSaveImage; the result comes
     * back as message 3.
     */
    private void uploadImage() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String result = ApiClient.upload(AppConfig.baseUrl + "/imageService/uploadImage", imageFile, params.toString());
                    Map map = new HashMap();
                    map.put("result", result);
                    Message message = handler.obtainMessage(3, map);
                    handler.sendMessage(message);
                } catch (Exception e) {
                    ErrorLogger.logException(context, e);
                    Map map = new HashMap();
                    map.put("result", NetErrorHandler.buildErrorJson(context, e));
                    handler.sendMessage(handler.obtainMessage(3, map));
                }
            }
        }.start();
    }

    /**
     * Advances to the next real image, leaving out the add tile. For example, with 2 images plus
     * the tile the count is 2: after the first image uploadIndex becomes 1 and the loop continues,
     * and after the second it becomes 2 and the success dialog is shown.
     */
    private void onImageProcessed() {
        int size = imagePaths.size();
        boolean hasAddIcon = imagePaths.get(size - 1).equals(String.valueOf(R.drawable.add_image));
        if (hasAddIcon) size--;
        uploadIndex++;
        if (uploadIndex < size) {
            processCurrentImage();
        } else {
            showSuccessDialog();
        }
    }

    private void showSuccessDialog() {
        successDialog.show();
    }

}
