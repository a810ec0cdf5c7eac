/*
 * Loads images from http URLs or local paths into ImageViews or listeners, using a memory LRU
 * cache, a JPEG disk cache and a bounded worker pool. A lookup tries the memory cache, then the
 * disk cache file, then a download or a file decode. A decoded image is downsampled to the
 * requested size, rotated by EXIF, written to disk and put in memory under the key from
 * cacheFileName. Requests to display on a view go through taskQueue: addTask posts a message to a
 * looper thread, whose handler passes one task to the pool and then takes a poolPermits permit,
 * which each display task gives back when it ends. loadAsyncResized starts its own thread instead,
 * and loadBitmap runs on the caller's thread.
 */
package me.sydezo.android.xbase.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import me.sydezo.http.HttpUtil;
import me.sydezo.http.StringUtil;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BitmapLoader {
    /**
     * Placeholder returned when a load fails; it is cached under failed keys and evictBitmap never
     * recycles it. If it is null, failures cache nothing.
     */
    public static Bitmap defaultBitmap;
    public static final int TYPE_SMALL = 1;
    public static final int TYPE_BIG = 2;
    /**
     * Keyed by cacheFileName, so each size type of the same URL has its own entry.
     */
    public static android.support.v4.util.LruCache<String, Bitmap> memoryCache;
    private static ExecutorService threadPool;
    private static int threadCount = 1;
    private static LinkedList<Runnable> taskQueue;
    private static Thread pollThread;
    private static Handler threadHandler;
    private static Handler uiHandler;
    /**
     * Counts free worker slots; the poll thread takes one after each submit, and display tasks
     * give one back.
     */
    private static volatile Semaphore poolPermits;
    private static BitmapLoader.TaskOrder taskOrder = TaskOrder.LIFO;
    /**
     * Released once by the poll thread after threadHandler is assigned, so addTask can wait on it
     * the first time it runs.
     */
    private static volatile Semaphore handlerReady = new Semaphore(0);

    static {
        init(3, TaskOrder.LIFO);
    }

    public static void init(int threadNum, BitmapLoader.TaskOrder order) {
        pollThread = new Thread() {
            @SuppressLint({"HandlerLeak"})
            public void run() {
                // Looper.prepare must run before the Handler is created so the handler binds to
                // this thread's queue.
                Looper.prepare();
                BitmapLoader.threadHandler = (new Handler() {
                    public void handleMessage(Message msg) {
                        // The task is taken when the message is handled, not when it was posted,
                        // so while this thread waits below the queue keeps growing and LIFO then
                        // picks the most recent request.
                        BitmapLoader.threadPool.execute(BitmapLoader.takeTask());

                        // Blocks until a running task releases its permit
                        try {
                            // Permits start at threadNum: with 3, three tasks take all of them,
                            // and a fourth is still submitted to the pool before this call blocks
                            // the looper.
                            BitmapLoader.poolPermits.acquire();
                        } catch (InterruptedException ignored) {
                        }

                    }
                });
                BitmapLoader.handlerReady.release();
                Looper.loop();
            }
        };
        pollThread.start();
        // The int cast applies to maxMemory before the division. Example: a maxMemory of 256 MB
        // gives a budget of 32 MB, counted in bytes by sizeOf below.
        int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
        memoryCache = new android.support.v4.util.LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // A 1080x1920 ARGB_8888 bitmap has 4320 row bytes and so costs 8,294,400 bytes;
                // about four fit in a 32 MB budget.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        threadPool = Executors.newFixedThreadPool(threadNum);
        poolPermits = new Semaphore(threadNum);
        taskQueue = new LinkedList();
        taskOrder = order == null ? TaskOrder.LIFO : order;
    }

    /**
     * Both this and takeTask are synchronized on the class, so they never change taskQueue at the
     * same time. One message is posted per task, so each task leads to one handleMessage call.
     */
    private synchronized static void addTask(Runnable runnable) {
        // Waits until the poll thread has created its handler
        try {
            if (BitmapLoader.threadHandler == null) {
                // Only the first waiter gets the single permit; synchronized keeps a second caller
                // from waiting at the same time, and later callers find threadHandler already set.
                BitmapLoader.handlerReady.acquire();
            }
        } catch (InterruptedException ignored) {
        }

        BitmapLoader.taskQueue.add(runnable);
        BitmapLoader.threadHandler.sendEmptyMessage(272);
    }

    private synchronized static Runnable takeTask() {
        // With the default LIFO, the newest request runs first.
        if (taskOrder == TaskOrder.FIFO) {
            return BitmapLoader.taskQueue.removeFirst();
        } else {
            return taskOrder == TaskOrder.LIFO ? BitmapLoader.taskQueue.removeLast() : null;
        }
    }

    public static Bitmap getBitmap(String url, int sizeType) {
        String cacheKey = cacheFileName(url, sizeType);
        Bitmap bitmap = memoryCache.get(cacheKey);
        if (bitmap == null) {
            // With no entry under the key, nothing is recycled and remove changes nothing.
            evictBitmap(cacheKey);
        }

        return bitmap;
    }

    public static void cacheBitmap(String cacheKey, Bitmap bitmap) {
        if (cacheKey != null && bitmap != null) {
            memoryCache.put(cacheKey, bitmap);
        }

    }

    public static void evictBitmap(String cacheKey) {
        Bitmap bitmap = memoryCache.get(cacheKey);
        // defaultBitmap is shared by every failed key, so recycling it would break all of them.
        if (bitmap != null && bitmap != defaultBitmap) {
            bitmap.recycle();
        }

        memoryCache.remove(cacheKey);
    }

    public static void display(final ImageView imageView, final String imageUrl) {
        displayOnView(imageView, imageUrl, TYPE_BIG);
    }

    public static void displayOnView(ImageView imageView, String imageUrl, int sizeType) {
        // Before layout the view's size may be 0; the loaders then use the screen size instead.
        displayResized(imageView, imageUrl, imageView.getWidth(), imageView.getHeight(), sizeType);
    }

    public static void displayResized(final ImageView imageView, final String imageUrl, final int width, final int height, final int sizeType) {
        // The tag is set before any async work so that the handler below drops a late result for
        // an older URL.
        imageView.setTag(imageUrl);
        Bitmap bitmap = getBitmap(imageUrl, sizeType);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (StringUtil.isNumeric(imageUrl)) {
            // When StringUtil.isNumeric accepts the string, it is parsed as a drawable resource
            // id.
            imageView.setImageResource(Integer.parseInt(imageUrl));
        } else {
            // This Handler binds to the calling thread's Looper, so the bitmap is set on that
            // thread.
            final Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    Map<String, Object> map = (Map) msg.obj;
                    ImageView bindImageView = (ImageView) map.get("imageView");
                    // Only set the bitmap if the view still shows the same url
                    if (bindImageView.getTag().toString().equals(imageUrl)) {
                        Bitmap bitmap = (Bitmap) map.get("bmp");
                        if (bitmap != null) {
                            bindImageView.setImageBitmap(bitmap);
                        }
                    }

                }
            };
            BitmapLoader.addTask(new Runnable() {
                public void run() {
                    Bitmap bitmap = BitmapLoader.resolveBitmap(imageUrl, width, height, sizeType);
                    Map<String, Object> map = new HashMap();
                    map.put("imageView", imageView);
                    map.put("bmp", bitmap);
                    Message message = handler.obtainMessage(0, map);
                    handler.sendMessage(message);
                    // Given back after the result is posted, which lets the poll thread hand out
                    // the next queued task.
                    BitmapLoader.poolPermits.release();
                }
            });
        }
    }

    public static void loadAsync(String imageUrl, BitmapLoader.OnBitmapLoadedListener listener, int sizeType) {
        loadAsyncResized(imageUrl, listener, -1, -1, sizeType);
    }

    public static void loadAsyncResized(final String imageUrl, final BitmapLoader.OnBitmapLoadedListener listener, final int width, final int height, final int sizeType) {
        Bitmap bitmap = getBitmap(imageUrl, sizeType);
        if (bitmap != null) {
            // A cache hit calls the listener at once, before this method returns.
            if (listener != null) {
                listener.onBitmapLoaded(bitmap);
            }

        } else {
            final Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (listener != null) {
                        listener.onBitmapLoaded(bitmap);
                    }

                }
            };
            (new Thread() {
                public void run() {
                    // Runs on a thread started for this call alone, outside taskQueue and
                    // poolPermits; the handler above passes the result back to the calling thread.
                    Bitmap bitmap = BitmapLoader.resolveBitmap(imageUrl, width, height, sizeType);
                    Message message = handler.obtainMessage(0, bitmap);
                    handler.sendMessage(message);
                }
            }).start();
        }
    }

    public static Bitmap loadBitmap(String imageUrl, int sizeType) {
        // Blocks the caller for disk or network work; a size of -1 means screen size.
        return resolveBitmap(imageUrl, -1, -1, sizeType);
    }

    /**
     * Skips the memory cache and tries the disk cache first. Any path starting with http,
     * including https, is downloaded; all other paths are decoded as files.
     */
    public static Bitmap resolveBitmap(String imageUrl, int reqWidth, int reqHeight, int sizeType) {
        Bitmap bitmap = readDiskCache(imageUrl, sizeType);
        if (bitmap != null) {
            return bitmap;
        } else {
            if (imageUrl.startsWith("http")) {
                if (bitmap == null) {
                    bitmap = downloadBitmap(imageUrl, reqWidth, reqHeight, sizeType);
                }
            } else {
                bitmap = decodeLocalFile(imageUrl, reqWidth, reqHeight, sizeType);
            }

            return bitmap;
        }
    }

    public static Bitmap readDiskCache(String imageUrl, int sizeType) {
        Bitmap bitmap = null;
        String cacheFileName = cacheFileName(imageUrl, sizeType);
        String cacheDir = StorageUtils.getAppDirectory();
        File imageDir = new File(cacheDir);
        if (imageDir.exists()) {
            String[] fileNames = imageDir.list();
            if (null == fileNames) {
                return null;
            }
            // Names are matched exactly, so a cached small version never serves a big request
            // because the prefixes differ.
            for (int i = 0; i < fileNames.length; ++i) {
                String fileName = fileNames[i];
                if (cacheFileName.equals(fileName)) {
                    // loadLocalFile also caches the result in memory under this file name, which
                    // is the same key getBitmap looks up.
                    bitmap = loadLocalFile(cacheDir + "/" + fileName);
                    return bitmap;
                }
            }
        }
        return bitmap;
    }

    public static Bitmap downloadBitmap(String imageUrl, int reqWidth, int reqHeight, int sizeType) {
        Bitmap bitmap = null;
        boolean scaled = false;
        InputStream inputStream = null;

        try {
            // A new client is built for each download.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();

                    // Customize or decorate the original request.
                    Request.Builder requestBuilder = original.newBuilder();
                    requestBuilder.addHeader("Connection", "close");
                    requestBuilder.addHeader("p", "2");
                    // The token header goes only to requests for HttpUtil.tokenHost.
                    if (HttpUtil.token != null && original.url().host().equals(HttpUtil.tokenHost)) {
                        requestBuilder.addHeader("t", HttpUtil.token);
                    }

                    // Continue with the new request.
                    return chain.proceed(requestBuilder.build());
                }
            });
            builder.readTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(120, TimeUnit.SECONDS);
            builder.connectTimeout(60, TimeUnit.SECONDS);

            OkHttpClient client = builder.build();
            Request request = new Request.Builder()
                    .url(imageUrl)
                    .get()
                    .build();

            Response response = client.newCall(request).execute();
            String newToken = response.header("t");
            if (newToken != null && response.request().url().host().equals(HttpUtil.tokenHost)) {
                // Stores the token from the session's own host, and the interceptor above sends it
                // on later requests to that host.
                HttpUtil.token = newToken;
            }

            inputStream = response.body().byteStream();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The whole body is read into memory so it can be decoded twice, once for bounds and
            // once for pixels.
            byte[] imageData = readStream(inputStream);

            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
            // allocated.
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

            int sampleSize;
            if(reqWidth < 1) {
                reqWidth = AppUtils.screenWidth;
            }

            if(reqHeight < 1) {
                reqHeight = AppUtils.screenHeight;
            }

            if(options.outHeight > reqHeight || options.outWidth > reqWidth) {
                scaled = true;
                // Example: a 4000x3000 image for a 1080x1920 request gives round(3000/1920)=2 and
                // round(4000/1080)=4, so inSampleSize is 4 and the decode is about 1000x750. The
                // larger ratio is used so both sides fit. A ratio under 1.5 rounds to 1, so the
                // image decodes at full size yet scaled is still true and it is saved at quality
                // 70.
                sampleSize = Math.round((float)options.outHeight / (float)reqHeight);
                int widthRatio = Math.round((float)options.outWidth / (float)reqWidth);
                options.inSampleSize = sampleSize > widthRatio?sampleSize:widthRatio;
            }

            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            // Images from getValidateCode are returned without being cached on disk or in memory,
            // so each request fetches a new one.
            if(bitmap != null && imageUrl.indexOf("/imageService/getValidateCode") == -1) {
                bitmap = processAndSave(bitmap, imageUrl, scaled, sizeType, true);
            }
        }catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeException) {
                    ErrorLogger.logException(closeException);
                }
            }

        }

        if(bitmap == null) {
            // On failure the default is cached under the key, so later getBitmap calls return it
            // without retrying until the entry is evicted or removed.
            bitmap = defaultBitmap;
            cacheBitmap(cacheFileName(imageUrl, sizeType), bitmap);
        }

        return bitmap;
    }

    public static Bitmap decodeLocalFile(String imagePath, int reqWidth, int reqHeight, int sizeType) {
        Bitmap bitmap = null;
        boolean scaled = false;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            int sampleSize;
            if(reqWidth < 1) {
                reqWidth = AppUtils.screenWidth;
            }

            if(reqHeight < 1) {
                reqHeight = AppUtils.screenHeight;
            }

            // Same sampling rule as in downloadBitmap.
            if(options.outHeight > reqHeight || options.outWidth > reqWidth) {
                scaled = true;
                sampleSize = Math.round((float)options.outHeight / (float)reqHeight);
                int widthRatio = Math.round((float)options.outWidth / (float)reqWidth);
                options.inSampleSize = sampleSize > widthRatio?sampleSize:widthRatio;
            }

            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            bitmap = BitmapFactory.decodeFile(imagePath, options);
            if(bitmap != null) {
                // Local files are also re-encoded into the cache directory under their path's key.
                bitmap = processAndSave(bitmap, imagePath, scaled, sizeType, true);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        if(bitmap == null) {
            bitmap = defaultBitmap;
            cacheBitmap(cacheFileName(imagePath, sizeType), bitmap);
        }

        return bitmap;
    }

    public static Bitmap loadLocalFile(String imagePath) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            bitmap = BitmapFactory.decodeFile(imagePath, options);
            // The last path segment is used as the memory key; for files in the cache directory,
            // that is the key from cacheFileName.
            String cacheFileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
            if(bitmap == null) {
                bitmap = defaultBitmap;
            }

            // A failed decode caches defaultBitmap here as well.
            cacheBitmap(cacheFileName, bitmap);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        return bitmap;
    }

    public static Bitmap processAndSave(Bitmap bitmap, String imageUrl, boolean scaled, int sizeType, boolean useExif) throws Exception {
        String cacheDir = StorageUtils.getAppDirectory();
        File imageDir = new File(cacheDir);
        if(!imageDir.exists()) {
            imageDir.mkdirs();
        }

        // Keeps the cached images out of the media scanner
        File nomediaFile = new File(cacheDir + "/.nomedia");
        if(!nomediaFile.exists()) {
            nomediaFile.createNewFile();
        }

        int orientation = 0;
        if(useExif) {
            orientation = readExifRotation(imageUrl);
            if(orientation > 0) {
                bitmap = rotateBitmap(orientation, bitmap);
            }
        }

        String cacheFileName = cacheFileName(imageUrl, sizeType);
        if(scaled) {
            // Downsampled images are stored at JPEG quality 70, full-size ones at 100.
            saveBitmap(bitmap, cacheDir, cacheFileName, 70);
        } else {
            saveBitmap(bitmap, cacheDir, cacheFileName, 100);
        }

        cacheBitmap(cacheFileName, bitmap);
        return bitmap;
    }

    public static String cacheFileName(String imageUrl, int sizeType) {
        imageUrl = imageUrl.replace("%", "%25").replace("\\", "%5C");
        imageUrl = imageUrl.replace("/", "%2F");
        imageUrl = imageUrl.replace(":", "%3A");
        // Any other sizeType gets no prefix.
        if(sizeType == TYPE_SMALL) {
            imageUrl = "s_" + imageUrl;
        } else if(sizeType == TYPE_BIG) {
            imageUrl = "b_" + imageUrl;
        }

        return imageUrl;
    }

    public static void saveBitmap(Bitmap bitmap, String cacheDir, String cacheFileName, int quality) throws Exception {
        (new File(cacheDir)).mkdirs();
        File imageFile = new File(cacheDir, cacheFileName);
        if(imageFile.exists()) {
            imageFile.delete();
        }

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(imageFile);
            // JPEG has no alpha channel, so transparent areas are not kept in the disk copy.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
        } finally {
            if(out != null) {
                out.close();
            }

        }

    }

    private static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[2048];
        int len;
        // Reads 2048-byte chunks until read returns -1 at the end of the stream.
        while((len = inStream.read(buffer, 0, 2048)) != -1) {
            outStream.write(buffer, 0, len);
            outStream.flush();
        }

        return outStream.toByteArray();
    }

    public static int getBitmapSize(Bitmap bitmap) {
        // getByteCount exists from API 12; on older devices the same product of row bytes and
        // height is used.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1?bitmap.getByteCount():bitmap.getRowBytes() * bitmap.getHeight();
    }

    public static int getIntField(Object object, String name) {
        int value = 0;

        try {
            // The field is looked up on ImageView, so object is expected to be an ImageView. Any
            // failure, a value of 0 or less, or Integer.MAX_VALUE gives 0.
            Field field = ImageView.class.getDeclaredField(name);
            field.setAccessible(true);
            int fieldValue = ((Integer)field.get(object)).intValue();
            if(fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
            }
        } catch (Exception ignored) {
        }

        return value;
    }

    public static int readExifRotation(String filePath) {
        int degree = 0;
        if(!filePath.startsWith("http://") && !filePath.startsWith("https://")) {
            try {
                ExifInterface exif = new ExifInterface(filePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Other orientation values, such as flips or normal, leave degree at 0.
                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                }
            } catch (IOException e) {
                ErrorLogger.logException(e);
            }

        }
        return degree;
    }

    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // For 90 or 270 degrees the width and height swap in the new bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    public enum TaskOrder {
        FIFO,
        LIFO
    }

    public interface OnBitmapLoadedListener {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
