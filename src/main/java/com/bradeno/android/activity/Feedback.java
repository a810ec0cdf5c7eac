/*
 * Runs a feedback form: the user picks a type, writes a description and attaches up to maxImages
 * pictures, then submits. Submission is a chain of background-thread requests whose replies come
 * back to the main-thread handler as messages 1, 2 and 3. Message 1 is the created feedback,
 * message 2 is the digest check for one image, and message 3 is the end of a file upload. After
 * each image, advanceUpload moves uploadIndex forward until every real image has been handled,
 * then the success dialog opens. params, imageFile, uploadIndex and feedbackData carry state
 * between these steps.
 */
package com.bradeno.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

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

import me.sydezo.android.xbase.adapter.ImagePreviewAdapter;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.util.NetErrorHandler;
import me.sydezo.android.xbase.util.SpanUtils;
import me.sydezo.android.xbase.util.StorageUtils;
import me.sydezo.android.xbase.activity.MyActivity;
import me.sydezo.android.xbase.activity.SelectImages;
import me.sydezo.android.xbase.widget.ConfirmMsgDialog;
import me.sydezo.android.xbase.widget.MsgDialog;
import me.sydezo.android.xbase.widget.ViewPager;

public class Feedback extends MyActivity implements View.OnClickListener, ImagePreviewAdapter.ItemListener {

    private Context context;
    private ImageView backIcon;
    private Button submitButton;
    private EditText descrInput;
    private RadioGroup typeGroup;
    private GridView imageGrid;
    private ViewPager imagePager;
    private ImagePreviewAdapter imageAdapter;
    private MsgDialog successDialog = null;
    private ConfirmMsgDialog exitDialog = null;
    private ProgressDialog progressDialog;
    /**
     * Cache file of the image now in the chain; prepareNextImage sets it and uploadImageFile reads
     * it later on another thread.
     */
    private File imageFile;
    /**
     * A single request body is reused for every call. submitFeedback clears and fills it. Each
     * image check then adds size, name, format, sha and feedbackId and sets type to 7, and the
     * upload sends whatever the body holds at that point.
     */
    private JSONObject params = new JSONObject();
    // 所有图片路径
    private List<String> imagePaths = new ArrayList<String>();
    //选中的图片
    private List<String> selectedImages = null;
    // 最大选中数
    private int maxImages = 4;
    // 当前上传的图片下标
    int uploadIndex = 0;
    /**
     * The json object from the feedback creation reply; its id is sent with every image so the
     * server can link the image to this feedback.
     */
    private Map feedbackData;
    /**
     * Created on the main thread, so the worker threads' sendMessage calls deliver their replies
     * here. msg.what tells which step replied, and msg.obj is a map holding the raw reply under
     * "result".
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                Map res = (Map) msg.obj;
                Map data = JSON.parseObject(res.get("result").toString());
                // A rejected reply ends the whole chain here: the progress dialog goes away and no
                // further request is made.
                if (!MainService.instance.checkResponse(context, data)) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    return;
                }
                if (msg.what == 1) {
                    feedbackData = (Map) data.get("json");
                    // If no pictures are attached, the chain finishes right after the feedback
                    // record is created.
                    if (selectedImages.size() > 0) {
                        //上传图片
                        prepareNextImage();
                    } else {
                        showSuccessDialog();
                    }
                } else if (msg.what == 2) {
                    //校验图片sha的结果
                    Map tokenData = (Map) data.get("json");
                    // A non-empty json means the server already holds an image with this digest,
                    // so the file upload is skipped.
                    if (tokenData != null && tokenData.size() > 0) {
                        //图片已存在
                        advanceUpload();
                    } else {
                        //服务器没有该图片,上传文件
                        uploadImageFile();
                    }
                } else if (msg.what == 3) {
                    //图片上传成功
                    Map uploadData = (Map) data.get("json");
                    advanceUpload();
                }
            } catch (Exception e) {
                // Any parsing or flow error also ends the chain, after the progress dialog is
                // dismissed and a toast is shown.
                ErrorLogger.logException(context, e);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                AppUtils.showErrorToast(context, NetErrorHandler.MSG_REQUEST_EXCEPTION);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.init(this);
        setContentView(R.layout.feedback);
        context = this;

        initViews();
        setListeners();
        initDialogs();

        // The launching intent must carry the initial selection as a JSON array of path strings,
        // because setupImageGrid calls size() on selectedImages.
        String jsonStr = getIntent().getStringExtra("json");
        selectedImages = JSON.parseArray(jsonStr, String.class);
        setupImageGrid();
    }

    private void initViews() {
        backIcon = (ImageView) findViewById(R.id.backIcon);
        submitButton = (Button) findViewById(R.id.submit);
        descrInput = (EditText) findViewById(R.id.descr);
        typeGroup = (RadioGroup) findViewById(R.id.type);
        // A default is checked so that submitFeedback always finds a checked RadioButton to read
        // its tag from.
        typeGroup.check(R.id.rbBug);
        imageGrid = (GridView) findViewById(R.id.gridView);
        imagePager = (ViewPager) findViewById(R.id.viewPager);
    }

    private void setListeners() {
        backIcon.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                exitDialog.show();
                break;
            case R.id.submit:
                submitFeedback();
                break;
        }
    }

    // ==================== 弹窗 ====================
    @Override
    protected void onDestroy() {
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (successDialog != null) {
            successDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats of a held back key are ignored. The first press closes the full-size preview if
        // it is open, and only otherwise asks to leave.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (imagePager.getVisibility() == View.VISIBLE) {
                imagePager.setVisibility(View.GONE);
                return true;
            } else {
                exitDialog.show();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(ImagePreviewAdapter.ViewHolder holder) {
        // Opens the picker with the current selection and the limit of 4; the result comes back in
        // onActivityResult.
        Intent intent = new Intent(context, SelectImages.class);
        intent.putExtra("json", JSON.toJSONString(selectedImages));
        SelectImages.targetClass = null;
        SelectImages.maxSelect = maxImages;
        startActivityForResult(intent, 1);
    }

    @Override
    public void onDeleteClick(ImagePreviewAdapter.ViewHolder holder) {
        // The path is removed from both lists. setupImageGrid then rebuilds imagePaths from
        // selectedImages, so the selection is what counts.
        selectedImages.remove(holder.path);
        for (int i = 0; i < imagePaths.size(); i++) {
            if (imagePaths.get(i).equals(holder.path)) {
                imagePaths.remove(i);
                break;
            }
        }
        setupImageGrid();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty result keeps the old selection. The request code is not
        // checked, because only the picker is started from here.
        if (data == null || SpanUtils.isEmpty(data.getStringExtra("json"))) {
            return;
        }
        String json = data.getStringExtra("json");
        selectedImages = JSON.parseArray(json, String.class);
        setupImageGrid();
    }

    private void setupImageGrid() {
        // imagePaths is the grid's list: the selected paths in order, followed by the add marker
        // when there is room. Two selected give 3 entries; four give 4 entries with no marker.
        imagePaths.clear();
        if (selectedImages.size() > 0) {
            imagePaths.addAll(selectedImages);
        }
        // 加号在最后一个
        if (imagePaths.size() < maxImages) {
            imagePaths.add(String.valueOf(R.drawable.add_image));
        }
        imageAdapter = new ImagePreviewAdapter(this, context, imagePaths, imagePager);
        imageGrid.setAdapter(imageAdapter);
        adjustGridHeight();
    }

    private void adjustGridHeight() {
        ViewGroup.LayoutParams params = imageGrid.getLayoutParams();
        int size = imagePaths.size();
        // Each row is a quarter of the screen width high. Up to 4 entries fit in one row, 5 to 8
        // take two rows, and anything more takes three.
        int height = AppUtils.screenWidth / 4;
        if (size < 5) {
            params.height = height;
        } else if (size < 9) {
            params.height = 2 * height;
        } else {
            params.height = 3 * height;
        }
    }

    private void initDialogs() {
        successDialog = new MsgDialog(context);
        successDialog.setMessageText("意见已提交,客服正在加急处理,感谢你的反馈!");
        successDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        exitDialog = new ConfirmMsgDialog(context);
        exitDialog.setMessage("是否确认退出编辑?");
        exitDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is hidden before finish so it is not left attached to the closing
                // window.
                exitDialog.hide();
                finish();
            }
        });
    }

    // ==================== 提交反馈 ====================
    private void submitFeedback() {
        RadioButton selectedType = (RadioButton) findViewById(typeGroup.getCheckedRadioButtonId());
        String descr = descrInput.getText().toString().trim();
        // The text is trimmed first, so input made only of spaces counts as empty.
        if (SpanUtils.isEmpty(descr)) {
            AppUtils.showInfoToast(context, "描述内容不能为空");
            return;
        }
        if (descr.length() > 500) {
            AppUtils.showInfoToast(context, "描述内容不能大于500个字符");
            return;
        }
        // Any earlier progress dialog is closed before a new one is shown, so repeated taps don't
        // stack dialogs.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(this, null, "提交中...");
        // Clearing params and resetting uploadIndex makes a repeat submission start from the first
        // image with no fields left over.
        params.clear();
        uploadIndex = 0;
        params.put("type", selectedType.getTag().toString());
        params.put("state", 1);
        params.put("descr", descr);
        // imgNum leaves out the marker entry. Three grid entries including the marker give 2; four
        // entries without it give 4, and four with it give 3.
        int imgNum = imagePaths.size();
        if (imagePaths.get(imgNum - 1).equals(String.valueOf(R.drawable.add_image))) {
            imgNum = imgNum - 1;
        }
        params.put("imgNum", imgNum);
        new Thread() {
            @Override
            public void run() {
                // The network call runs off the main thread; its raw reply goes to the handler as
                // message 1.
                String result = ApiClient.request(context, AppConfig.baseUrl + "/feedbackService/add",
                        params.toString());
                Map res = new HashMap();
                res.put("result", result);
                Message msg = handler.obtainMessage(1, res);
                handler.sendMessage(msg);
            }
        }.start();
    }

    // ==================== 上传图片 ====================
    private void prepareNextImage() {
        // Index 0 onward walks the selected paths only, because the add marker is always the last
        // entry and advanceUpload stops before it.
        final String imagePath = imagePaths.get(uploadIndex);
        final String fileName = BitmapLoader.cacheFileName(imagePath, 2);
        imageFile = new File(StorageUtils.getAppDirectory(), fileName);
        // If a cached copy already exists under the loader's cache name, the check starts at once.
        // Otherwise the callback rebuilds the same path and checks that file, without using the
        // bitmap.
        if (imageFile.exists()) {
            checkImageAndSave(imageFile);
        } else {
            BitmapLoader.loadAsync(imagePath, new BitmapLoader.OnBitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(Bitmap b) {
                    imageFile = new File(StorageUtils.getAppDirectory(), fileName);
                    checkImageAndSave(imageFile);
                }
            }, 2);
        }
    }

    private void checkImageAndSave(final File file) {
        new Thread() {
            @Override
            public void run() {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // 只解码图片尺寸
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    params.put("width", options.outWidth);
                    params.put("height", options.outHeight);
                    // '&' is removed from the name. The format is the text after the last dot, so
                    // "a.jpg" gives "jpg", and a name with no dot is used as a whole.
                    String originName = file.getName().replaceAll("&", "");
                    params.put("oldName", originName);
                    String format = originName.substring(originName.lastIndexOf(".") + 1);
                    params.put("format", format);
                    params.put("type", 7);
                    String sha = CryptoUtils.fileDigest(file, 2);
                    params.put("sha", sha);
                    // Relies on message 1 having set feedbackData, so this step comes only after
                    // the feedback record exists.
                    params.put("feedbackId", feedbackData.get("id").toString());

                    String result = ApiClient.request(context, AppConfig.baseUrl + "/imageService/checkShaAndSave",
                            params.toString());
                    Map res = new HashMap();
                    res.put("result", result);
                    Message msg = handler.obtainMessage(2, res);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    ErrorLogger.logException(context, e);
                    Map res = new HashMap();
                    // Failures are turned into an error reply and sent as message 2, so the
                    // handler's checkResponse decides how to stop the chain.
                    res.put("result", NetErrorHandler.buildErrorJson(context, e));
                    handler.sendMessage(handler.obtainMessage(2, res));
                }
            }
        }.start();
    }

    private void uploadImageFile() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Sends imageFile with the params left by the check just done for this same
                    // image; running it out of that order would send another image's fields.
                    String result = ApiClient.upload(AppConfig.baseUrl + "/imageService/uploadImage", imageFile,
                            params.toString());
                    Map res = new HashMap();
                    res.put("result", result);
                    Message msg = handler.obtainMessage(3, res);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    ErrorLogger.logException(context, e);
                    Map res = new HashMap();
                    res.put("result", NetErrorHandler.buildErrorJson(context, e));
                    handler.sendMessage(handler.obtainMessage(3, res));
                }
            }
        }.start();
    }

    private void advanceUpload() {
        // The real image count is computed again, leaving out the marker. For three images the
        // grid holds 4 entries, so num is 3: the index goes 1, 2, 3, and at 3 the success dialog
        // opens.
        int num = imagePaths.size();
        // 最后一个是加号时不计入
        if (imagePaths.get(num - 1).equals(String.valueOf(R.drawable.add_image))) {
            num = num - 1;
        }
        uploadIndex++;
        if (uploadIndex < num) {
            prepareNextImage();
        } else {
            showSuccessDialog();
        }
    }

    private void showSuccessDialog() {
        successDialog.show();
    }
}
