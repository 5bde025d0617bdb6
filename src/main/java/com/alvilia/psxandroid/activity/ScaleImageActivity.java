/*
 * Shows a picked image that the user pans and zooms behind a fixed capture frame, then returns the
 * framed part as PNG bytes. onCreate reads the Uri, target size and type from the extras, shrinks
 * the frame to fit the screen, and decodes a downsampled, rotated bitmap into imageView. After the
 * first draw (API 24 and up) or on each focus change (23 and below), a delayed message to
 * ActivityHandler stores the frame's on-screen position and size in cropX, cropY, frameWidth and
 * frameHeight. It then hands those values to imageView as its viewport. The save button crops with
 * the same fields, so saving before that message runs uses the layout size and zero offsets.
 */
package com.alvilia.psxandroid.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.ScaleImageView;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ScaleImageActivity extends BaseActivity {

    private static final String TAG = ScaleImageActivity.class.getSimpleName();

    LinearLayout captureFrame;
    ScaleImageView imageView;
    /**
     * Requested output size in pixels, 440 each by default; cropBitmap scales the cut so its
     * result has this size.
     */
    private int imageWidth;
    private int imageHeight;
    private int frameWidth;
    private int frameHeight;
    private int cropX;
    private int cropY;
    /**
     * Put back unchanged under "type" in every result, whether cancel or save.
     */
    private int resultType;
    /**
     * Holds the activity only weakly, so a pending delayed message does not keep a destroyed
     * activity alive.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initActivity();
        this.setContentView(R.layout.layout_activity_scale_image);

        //get view
        this.captureFrame = (LinearLayout)findViewById(R.id.capture_frame);
        this.imageView = (ScaleImageView)findViewById(R.id.image);

        Intent intent = this.getIntent();
        Uri uri = null;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                uri = bundle.getParcelable("Uri");
                this.imageWidth = bundle.getInt("width", 440);
                this.imageHeight = bundle.getInt("height", 440);
                this.resultType = bundle.getInt("type", 0);
            }
        }
        // Without an image there is nothing to crop, so the screen closes with no result set.
        if (uri == null) {
            this.finish();
            return;
        }

        float factor = this.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = this.captureFrame.getLayoutParams();
        float sw = DeviceUtil.getScreenSize(this).x;

        // Shrinks the frame when it plus a 22 dp margin is wider than the screen, keeping its
        // aspect ratio. With density 3, a 1080 px screen and a 1200x600 frame, the limit is 1014
        // px and weight is 2, giving 1014x507.
        if(sw - 22*factor < params.width){
            float weight = ((float)params.width/params.height);
            params.height = (int)((sw-22*factor)/weight);
            params.width = (int)(sw-22*factor);
            this.captureFrame.setLayoutParams(params);
        }

        // Provisional values from the layout; the handler message replaces them with the laid-out
        // size.
        this.frameWidth = params.width;
        this.frameHeight = params.height;

        Logger.verbose(TAG, "density=" + factor+",fw="+this.frameWidth+",fh="+this.frameHeight+",iw="+this.imageWidth+",ih="+this.imageHeight);

        BitmapFactory.Options opt;
        ContentResolver resolver = this.getContentResolver();

        try {
            // opt comes back with outWidth and outHeight set and is reused below for the full
            // decode, which is why inJustDecodeBounds is reset first.
            opt = AppUtils.getImageOptions(uri, resolver);
        } catch (Exception e) {
            Logger.error(TAG, e.getClass()+":"+e.getMessage());
            finish();
            return;
        }

        double area = opt.outWidth*opt.outHeight;
        float cc = AppUtils.getImageOrientation(uri, resolver);
        Logger.verbose(TAG, "orientation = "+cc);

        // Pixel budget of 2,000,000. A 4000x3000 image has area 12,000,000, a ratio of 6 and a
        // square root near 2.45, which calcSampleSize turns into the decode sample size.
        double limit = 200*100*100;
        // inputStream
        InputStream in;
        try {
            in = resolver.openInputStream(uri);
        } catch (IOException e) {
            Logger.error(TAG, "IOException cause:" + e.getCause());
            finish();
            return;
        }

        opt.inJustDecodeBounds = false;
        opt.inSampleSize = AppUtils.calcSampleSize(Math.sqrt(area/limit));
        Logger.info(TAG, "Original Image Size: " + opt.outWidth + " x " + opt.outHeight+",inSampleSize:"+opt.inSampleSize);

        try {
            // Decodes at the reduced sample size, then rotates by cc before showing it.
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opt);
            bitmap = AppUtils.rotateBitmap(bitmap, cc);
            this.imageView.setImageBitmap(bitmap);
        } catch (IOException e) {
            Logger.error(TAG, "IOException cause:" + e.getCause());
            this.finish();
        } finally {
            // Closes the stream on every path; a close failure is only logged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error(TAG, "IOException cause:" + e.getCause());
                }
            }
        }

        // API 24以上は初回描画前にビューポートを設定
        if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 the viewport is set once, 200 ms after the frame's first pre-draw. The
            // listener removes itself so later draws do not repeat the update.
            this.captureFrame.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            captureFrame.getViewTreeObserver().removeOnPreDrawListener(this);
                            handler.sendMessageDelayed(Message.obtain(handler, 1), 200);
                            return true;
                        }
                    }
                    );
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a still-pending viewport message so it cannot run after destruction.
        this.handler.removeMessages(1);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On API 23 and below the viewport message is sent on every focus change, gained or lost,
        // instead of from a pre-draw listener.
        if (Build.VERSION.SDK_INT <= 23) {
            this.handler.sendMessageDelayed(Message.obtain(this.handler, 1), 200);
        }
    }

    /**
     * Created with the activity, so it runs on that thread's looper and applies the delayed
     * viewport update there.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<ScaleImageActivity> activityRef;

        private ActivityHandler(ScaleImageActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ScaleImageActivity activity = this.activityRef.get();
            // Ignores messages for an activity that has been collected or is closing, since its
            // views may already be gone.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    LinearLayout upperFrame = (LinearLayout) activity.findViewById(R.id.upper_frame);
                    // cropX comes from the capture frame but cropY from upper_frame; both serve as
                    // the viewport origin and later as the crop origin.
                    activity.cropX = (int) activity.captureFrame.getX();
                    activity.cropY = (int) upperFrame.getY();
                    activity.frameWidth = activity.captureFrame.getWidth();
                    activity.frameHeight = activity.captureFrame.getHeight();
                    activity.imageView.setViewport(activity.cropX, activity.cropY, activity.frameWidth, activity.frameHeight);
                    break;

                default:
                    break;
            }
        }
    }

    // OnClick Event
    // 破棄ボタン押下    ->画面が閉じる(cancel)
    public void onClickBtnDiscard(View view) {
        // cancel
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("type", this.resultType);
        intent.putExtras(bundle);
        setResult(RESULT_CANCELED, intent);
        this.finish();
    }

    // 保存ボタン押下    -> 画面を閉じる(ok)
    public void onClickBtnSave(View view) {
        // Uses the same rectangle that was given to imageView as its viewport.
        Bitmap output = cropBitmap(this.cropX, this.cropY, this.frameWidth, this.frameHeight);
        int quality = 100; // normal-best
        // PNG is lossless, so the quality value of 100 is ignored by compress.
        Bitmap.CompressFormat method = Bitmap.CompressFormat.PNG; // 圧縮フォーマット(JPEGもある)
        boolean result = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        result = output.compress(method, quality, out);
        // A failed compression reports a cancel carrying only the type.
        if (result == false) {
            // cancel
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("type", this.resultType);
            intent.putExtras(bundle);
            setResult(RESULT_CANCELED, intent);
        }
        else {
            byte[] bytes = null;
            try {
                // The bytes are taken out before the stream is closed; a failure here is only
                // logged and the OK result is still sent.
                out.flush();
                // out
                bytes = out.toByteArray();
                out.close();
            } catch (IOException e) {
                Logger.error(TAG, e.getClass()+":"+e.getMessage());
            }
            // ok
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("type", this.resultType);
            bundle.putByteArray("ByteImage", bytes);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    /**
     * Cuts the given rectangle out of imageView's drawing cache and scales it by
     * imageWidth/frameWidth and imageHeight/frameHeight. With an 880x880 frame and the default
     * 440x440 target the scale is 0.5, so the 880 px cut comes back as 440x440.
     */
    public Bitmap cropBitmap(int x, int y, int cutWidth, int cutHeight) {
        // getDrawingCache yields the view's cache only while caching is enabled; caching is turned
        // off again after createBitmap.
        this.imageView.setDrawingCacheEnabled(true);
        Bitmap bitmap = this.imageView.getDrawingCache();
        Matrix matrix = new Matrix();

        float scaleWidth = (float)this.imageWidth/this.frameWidth;
        float scaleHeight = (float)this.imageHeight/this.frameHeight;

        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap cropBitmap = Bitmap.createBitmap(bitmap, x, y, cutWidth, cutHeight, matrix, true);

        Logger.warn(TAG, "create w =" + cropBitmap.getWidth()+",h="+cropBitmap.getHeight());

        this.imageView.setDrawingCacheEnabled(false);

        return cropBitmap;
    }
}
