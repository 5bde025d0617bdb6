/*
 * Displays one image full screen. The image is either downloaded by an ImageLoader, run through
 * the LoaderManager, from an http(s) URL with request headers, or handed over in memory through
 * CustomApplication when a "format" extra is given. readIntentExtras fills in the URL, headers,
 * fallback image and save-button flag; onCreate then shows the loading layout and restarts the
 * loader, or goes straight to showImage. Loader and save results come back as ActivityHandler
 * messages, which switch the layout, apply the zoom size and show or dismiss a timed result
 * dialog. cachedBitmap holds the full image used for saving and for saved state, while
 * displayBitmap is the screen-bounded copy or fallback shown in the ZoomController-managed view.
 */
package com.alvilia.psxandroid.activity;

import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ralverio.companionutil.CompanionUtilAdjustProgressHorizontalView;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.ImageSaver;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.ZoomController;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.analytics.Analytics.ScreenId;
import com.alvilia.psxandroid.loader.ImageLoader;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.util.PermissionUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("deprecation")
public class PhotoViewActivity extends BaseActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Message codes handled by ActivityHandler; releaseResources and dismissErrorDialog remove
     * pending ones by these codes.
     */
    private static final int MSG_DISPLAY_IMAGE = 101;
    private static final int MSG_APPLY_ZOOM_SIZE = 102;
    private static final int MSG_ERROR_DIALOG = 103;
    private static final int MSG_ERROR_DIALOG_DISMISS = 104;
    private static final int LOADER_ID_IMAGE = 1;
    private static final String TAG = PhotoViewActivity.class.getSimpleName();
    private static final int REQUEST_CODE_FOR_PERMISSION = 100;
    /**
     * Saved in onSaveInstanceState; a restored STATE_LOADING restarts the download, while
     * STATE_VIEWING redraws from the restored bitmap.
     */
    private static final int STATE_LOADING = 0;
    private static final int STATE_VIEWING = 1;
    /**
     * Full-size image from the loader or the in-memory handover; null while only the fallback
     * image is shown. It decides whether saving is enabled and whether the view can be zoomed.
     */
    private Bitmap cachedBitmap;
    /**
     * What the ImageView shows: either a scaled copy of cachedBitmap or the bitmap of the fallback
     * drawable set in readIntentExtras.
     */
    private Bitmap displayBitmap;
    private String url;
    private String format;
    private Map<String, String> headers;
    /**
     * Non-null only while SaveTask.run executes; callers use it to avoid starting a second save.
     */
    private SaveTask saveTask;
    private int state = STATE_LOADING;
    private ZoomController zoomController;
    private int errorImageRes;
    private boolean saveButtonVisible = false;
    private ActivityHandler messageHandler;
    private ErrorDialog errorDialog;
    private PermissionDialog permissionDialog;
    private CompanionUtilAdjustProgressHorizontalView loadingView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();
        messageHandler = new ActivityHandler(this);

        getLoaderManager().getLoader(LOADER_ID_IMAGE);

        readIntentExtras(getIntent());

        if (savedInstanceState != null) {
            Logger.debug(TAG, "savedInstanceState");
            state = savedInstanceState.getInt("state", STATE_LOADING);
            if (state == STATE_VIEWING) {
                if (savedInstanceState.getBoolean("hasBitmap")) {
                    // The bitmap is not stored in the Bundle; onSaveInstanceState parks it through
                    // CustomApplication.setGcmToken and saves only the hasBitmap flag.
                    cachedBitmap = (Bitmap) CustomApplication.getGcmToken();
                }
                format = savedInstanceState.getString("format", null);

                if (cachedBitmap != null) {
                    displayBitmap = scaleBitmap(cachedBitmap);
                }
            }
        }

        // headers is null only when the intent had no extras. url is null when missing, when it is
        // not http or https, or when an in-memory bitmap replaced it; in each case the current
        // displayBitmap is shown without loading.
        if ((url == null) || (headers == null)) {
            showImage();
        } else {
            // The profile-image screen is tracked only on first creation and only when the
            // fallback is the people image ("errorImage" of "1").
            if ((savedInstanceState == null)
                    && (errorImageRes == R.drawable.drawable_default_people)) {
                Analytics.INSTANCE.trackScreen(ScreenId.PROFILE_IMAGE);
            }

            if (state == STATE_LOADING) {
                showLoading();
            } else {
                showImage();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Reapplies the bitmap size to the zoom controller each time the window regains focus.
            updateZoomSize();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (loadingView != null) {
            loadingView.startAnimations();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees bitmaps, the loader and pending messages as soon as the activity is finishing.
        // onDestroy calls releaseResources again, and each of its steps is null-guarded or
        // harmless when repeated.
        if (isFinishing()) {
            releaseResources();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loadingView != null) {
            loadingView.stopAnimations();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingView != null) {
            loadingView.hide();
        }
        releaseResources();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Logger.debug(TAG, "onSaveInstanceState");

        outState.putInt("state", state);

        // Only the viewing state keeps the bitmap; a loading state downloads again after
        // recreation.
        if (state == STATE_VIEWING) {
            if (cachedBitmap != null) {
                outState.putBoolean("hasBitmap", true);
                CustomApplication.setGcmToken(cachedBitmap);
            } else {
                outState.putBoolean("hasBitmap", false);
            }

            if (format != null) {
                outState.putString("format", format);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Logger.info(TAG, "onRequestPermissionsResult[" + requestCode + "]");

        boolean grant = PermissionUtil.isGranted(grantResults);
        // dialog is true when no rationale should be shown for the requested permissions; only
        // then does a denial open the permission dialog.
        boolean dialog = !PermissionUtil.shouldShowRationale(this, permissions);

        switch (requestCode) {
            case REQUEST_CODE_FOR_PERMISSION:
                if (grant) {
                    if (saveTask == null) {
                        saveTask = new SaveTask();
                        saveTask.run();
                    }
                } else {
                    if (dialog) {
                        showPermissionDialog(permissions);
                    }
                }
                break;
        }
    }

    public void onButtonBackClick(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    public void onButtonSaveClick(View view) {
        // Does nothing while only the fallback image is shown, since there is nothing loaded to
        // save. Without write permission it asks for it, and onRequestPermissionsResult starts the
        // save once it is granted.
        if (cachedBitmap != null) {
            if (!PermissionUtil.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                Logger.warn(TAG, "no permission warningandroid.permission.WRITE_EXTERNAL_STORAGE");
                PermissionUtil.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", REQUEST_CODE_FOR_PERMISSION);
            } else {
                if (saveTask == null) {
                    saveTask = new SaveTask();
                    saveTask.run();
                }
            }
        }
    }

    private void showLoading() {
        setContentView(R.layout.layout_activity_photoview_loading);

        state = STATE_LOADING;

        loadingView = (CompanionUtilAdjustProgressHorizontalView) findViewById(R.id.photoview_loading_image_view);

        // restartLoader drops any earlier loader with this id and calls onCreateLoader again with
        // the current url and headers.
        getLoaderManager().restartLoader(LOADER_ID_IMAGE, null, new ImageLoaderCallbacks());
    }

    private void showImage() {
        if (loadingView != null) {
            loadingView.hide();
            loadingView = null;
        }

        state = STATE_VIEWING;

        setContentView(R.layout.layout_activity_photoview);

        Button saveButton = (Button) findViewById(R.id.photoview_save_button);
        if (saveButton != null) {
            // An enabled button uses opaque white; a disabled one uses alpha 102 of 255, about 40%
            // white.
            if (saveButtonVisible) {
                saveButton.setVisibility(View.VISIBLE);

                if (cachedBitmap != null) {
                    saveButton.setEnabled(true);
                    saveButton.setTextColor(Color.argb(255, 255, 255, 255));
                } else {
                    saveButton.setEnabled(false);
                    saveButton.setTextColor(Color.argb(102, 255, 255, 255));
                }
            } else {
                // INVISIBLE keeps the button's space in the layout while hiding it.
                saveButton.setVisibility(View.INVISIBLE);
            }
        }

        ImageView imageView = (ImageView) findViewById(R.id.photoview);

        imageView.setImageBitmap(displayBitmap);

        // The spoken description is set only when the broken-file fallback is shown in place of a
        // loaded image.
        if ((cachedBitmap == null)
                && (errorImageRes == R.drawable.drawable_default_broken_file)) {
            imageView
                    .setContentDescription(getResources().getString(
                            R.string.msg_tts_icon_corrupted));
        }

        zoomController = new ZoomController(imageView);

        zoomController.setRectChangeListener(new RectListener());
        zoomController.setViewChangeListener(new ViewListener());
        zoomController.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Mid and max scale are both set to the controller's default maximum scale.
        float maxSize = zoomController.getMaxScale();
        zoomController.setMidScale(maxSize);
        zoomController.setMaxScale(maxSize);

        // Only a loaded image can be zoomed, not the fallback image
        if (cachedBitmap != null) {
            zoomController.setZoomable(true);
        }

        zoomController.setZoomTransitionDuration(200);

        // Applies the image size again after 1000 ms, alongside onWindowFocusChanged;
        // releaseResources removes this message if it is still pending.
        messageHandler.sendEmptyMessageDelayed(MSG_APPLY_ZOOM_SIZE, 1000);
    }

    private void updateZoomSize() {
        if ((zoomController != null) && (displayBitmap != null)) {
            zoomController.setImageSize(displayBitmap.getWidth(),
                    displayBitmap.getHeight());
        }
    }

    private void readIntentExtras(Intent intent) {
        // Stays 0 when "errorImage" does not parse, which selects the broken-file image.
        int sel = 0;
        Bundle extras = intent.getExtras();
        saveButtonVisible = false;

        if (extras != null) {
            url = extras.getString("url", null);
            if (url != null) {
                if ((!url.startsWith("http://")) &&
                        (!url.startsWith("https://"))) {
                    url = null;
                }
            }

            String tmp = extras.getString("saveButton", null);
            if (tmp != null) {
                // Only the exact strings "TRUE" and "true" show the button; "True" or "1" hide it.
                if ((tmp.equals("TRUE")) || (tmp.equals("true"))) {
                    saveButtonVisible = true;
                } else {
                    saveButtonVisible = false;
                }
            } else {
                saveButtonVisible = false;
            }

            tmp = extras.getString("errorImage", "0");
            try {
                sel = Integer.parseInt(tmp);
            } catch (Exception localException1) {
            }

            switch (sel) {
                case 0:
                    errorImageRes = R.drawable.drawable_default_broken_file;
                    break;
                case 1:
                    errorImageRes = R.drawable.drawable_default_people;
                    break;
                default:
                    errorImageRes = R.drawable.drawable_default_broken_file;
            }

            // The fallback is shown until a loaded image replaces it. The cast assumes the
            // drawable resource is a BitmapDrawable.
            displayBitmap = ((BitmapDrawable) getDrawable(
                    errorImageRes)).getBitmap();
            // The request headers are passed as a query string
            try {
                // The "headers" extra is parsed as a URL query. For example, "a=1&b=x%20y" gives
                // {a=1, b=x y}. Names are de-duplicated, a repeated name keeps its first value,
                // and empty names are skipped.
                Uri scme = Uri.parse("scheme://authority?" +
                        extras.getString("headers", ""));
                Set keyList = scme.getQueryParameterNames();
                ConcurrentHashMap tmpHeaders = new ConcurrentHashMap();
                for (Object obj : keyList) {
                    String type = (String) obj;
                    if ((type != null) && (!type.isEmpty())) {
                        String info = scme.getQueryParameter(type);
                        if (info != null) {
                            tmpHeaders.put(type, info);
                        }
                    }
                }
                headers = tmpHeaders;
            } catch (Exception localException2) {
                // Any parse failure leaves an empty map, so headers is non-null whenever extras
                // exist.
                headers = new ConcurrentHashMap();
            }

            format = extras.getString("format");

            // A "format" extra means the bitmap was handed over in memory. If CustomApplication
            // holds one, it is shown and url is cleared so nothing is downloaded; otherwise format
            // is reset and the URL path runs as usual.
            if (format != null) {
                cachedBitmap = (Bitmap) CustomApplication.getGcmToken();
                if (cachedBitmap != null) {
                    displayBitmap = scaleBitmap(cachedBitmap);
                    url = null;
                } else {
                    format = null;
                }
            }
        }
    }

    private void releaseResources() {
        if (displayBitmap != null) {
            displayBitmap = null;
        }
        if (cachedBitmap != null) {
            cachedBitmap = null;
        }
        if (zoomController != null) {
            zoomController.cleanup();
            zoomController = null;
        }

        // Destroying the loader stops any further load callbacks for this id.
        getLoaderManager().destroyLoader(LOADER_ID_IMAGE);

        messageHandler.removeMessages(MSG_APPLY_ZOOM_SIZE);
        messageHandler.removeMessages(MSG_DISPLAY_IMAGE);
        messageHandler.removeMessages(MSG_ERROR_DIALOG_DISMISS);
        messageHandler.removeMessages(MSG_ERROR_DIALOG);
        dismissErrorDialog();
        dismissPermissionDialog();
    }

    /**
     * For each permission still missing, shows the group label if it resolves, else the permission
     * label, else the raw name. If the permission lookup itself fails, the raw name is used. The
     * dialog opens only when at least one entry was collected.
     */
    private void showPermissionDialog(String[] permissions) {
        PackageManager pm = getPackageManager();
        List permissionList = new ArrayList();
        String permission;
        for (String per : permissions) {
            try {
                if (!PermissionUtil.hasPermission(this, per)) {
                    permission = per;
                    PermissionInfo permissionInfo;
                    String permissionName = permission;
                    String permissionGroupName;
                    try {
                        permissionInfo = pm.getPermissionInfo(per, PackageManager.GET_META_DATA);
                        permissionName = permissionInfo.loadLabel(pm).toString();

                        PermissionGroupInfo permissionGroupInfo = pm.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
                        permissionGroupName = permissionGroupInfo.loadLabel(pm).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.error(TAG, e.getClass() + ":" + e.getMessage());
                        permissionGroupName = null;
                    }
                    Logger.debug(TAG, "permissionGroupName:" + permissionGroupName + " permissionName:"
                            + permissionName);

                    permission = permissionGroupName != null ? permissionGroupName : permissionName;
                    permissionList.add(permission);
                }
            } catch (Exception ex) {
                permissionList.add(per);
            }
        }
        if (permissionList.size() > 0) {
            // Only one dialog is shown at a time; any error or earlier permission dialog is closed
            // first.
            dismissErrorDialog();
            dismissPermissionDialog();
            permissionDialog = new PermissionDialog(this);
            permissionDialog.setPermissions((String[]) permissionList.toArray(new String[permissionList.size()]));
            permissionDialog.show();
        }
    }

    private void dismissPermissionDialog()
    {
        if ( permissionDialog != null ) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * succeded only picks the icon; both branches use the same message. The dialog cannot be
     * cancelled the usual way, but its key listener cancels it on the key-down event it checks
     * for, and cancelling finishes the activity.
     */
    private void showErrorDialog(boolean succeded) {
        if ( !this.isFinishing() ) {
            dismissErrorDialog();
            dismissPermissionDialog();
            errorDialog = new ErrorDialog(this);
            errorDialog.requestWindowFeature(1);
            if (succeded) {
                errorDialog.setMessageResource(R.string.msg_error_occurred);
                errorDialog.setIconResource(R.drawable.drawable_widgets_toast_icon_succeeded);
            } else {
                errorDialog.setMessageResource(R.string.msg_error_occurred);
                errorDialog.setIconResource(R.drawable.drawable_widgets_toast_icon_failed);
            }
            errorDialog.setCancelable(false);
            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PhotoViewActivity.this.finish();
                }
            });
            errorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean result = false;
                    if ((event.getAction() == 0) && (event.getKeyCode() == 4)) {
                        dialog.cancel();
                        result = true;
                    }
                    return result;
                }
            });

            if ( !this.isFinishing() ) {
                errorDialog.show();
                // Without a key press, the dialog closes by itself after 2000 ms through
                // MSG_ERROR_DIALOG_DISMISS.
                this.messageHandler.sendMessageDelayed(this.messageHandler.obtainMessage(MSG_ERROR_DIALOG_DISMISS), 2000);
            }
        }
    }

    private void dismissErrorDialog()
    {
        if (this.errorDialog != null) {
            this.errorDialog.dismiss();
            this.errorDialog = null;
        }
        // Removing pending dismiss messages means a new dialog gets a full 2000 ms instead of
        // being closed by an older timer.
        this.messageHandler.removeMessages(MSG_ERROR_DIALOG_DISMISS);
        this.messageHandler.removeMessages(MSG_ERROR_DIALOG);
    }

    /**
     * Shrinks the image to fit the screen while keeping its aspect ratio; images that already fit
     * are returned as the same object. For example, 4000x3000 on a 1080x1920 screen gives ratio
     * max(3.70, 1.56) = 3.70 and a 1080x810 result.
     */
    private Bitmap scaleBitmap(Bitmap image) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int orgX = image.getWidth();
        int orgY = image.getHeight();
        int bound_x = dm.widthPixels;
        int bound_y = dm.heightPixels;

        float ratio = Math.max((float) orgX / bound_x, (float) orgY / bound_y);

        if (ratio > 1) {
            Logger.debug(TAG, "before image.getWidth() = " + String.valueOf(image.getWidth()));
            Logger.debug(TAG, "before image.getHeight() = " + String.valueOf(image.getHeight()));
            int new_x = (int) (orgX / ratio);
            int new_y = (int) (orgY / ratio);
            Logger.debug(TAG, "new_x = " + String.valueOf(new_x));
            Logger.debug(TAG, "new_y = " + String.valueOf(new_y));
            image = Bitmap.createScaledBitmap(image, new_x, new_y, false);
            Logger.debug(TAG, "after image.getWidth() = " + String.valueOf(image.getWidth()));
            Logger.debug(TAG, "after image.getHeight() = " + String.valueOf(image.getHeight()));
        }
        return image;
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive; messages that arrive
     * after it is gone or finishing are ignored.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<PhotoViewActivity> activityRef;

        public ActivityHandler(PhotoViewActivity paramPhotoViewActivity) {
            activityRef = new WeakReference(paramPhotoViewActivity);
        }

        @Override
        public void handleMessage(Message paramMessage) {
            Logger.info(TAG, "what[" + paramMessage.what + "]");

            PhotoViewActivity activity = (PhotoViewActivity) activityRef.get();
            if ((activity == null) || (activity.isFinishing())) {
                return;
            }

            switch (paramMessage.what) {
                case MSG_DISPLAY_IMAGE:
                    activity.showImage();
                    break;
                case MSG_APPLY_ZOOM_SIZE:
                    activity.updateZoomSize();
                    break;
                case MSG_ERROR_DIALOG:
                    // obj is the Boolean result that SaveTask puts in the message.
                    activity.showErrorDialog(((Boolean) paramMessage.obj).booleanValue());
                    break;
                case MSG_ERROR_DIALOG_DISMISS:
                    activity.dismissErrorDialog();
                    break;
                default:
            }
        }
    }

    /**
     * The loader field is set in onCreateLoader and cleared after the first result, so each
     * created loader has only one result handled and later deliveries are ignored.
     */
    private class ImageLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        private final String logTag = ImageLoaderCallbacks.class.getSimpleName();
        private ImageLoader loader;

        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            loader = new ImageLoader(getApplicationContext(), url, headers);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            onLoadResult(loader, (Integer) data);
        }

        public void onLoadResult(Loader<Integer> loader, Integer data) {
            Logger.debug(logTag, "onLoadFinished:" + data);
            if (this.loader != null) {
                // Result 0 means the loader succeeded. Any other code clears cachedBitmap so the
                // fallback stays shown with saving and zoom disabled. A success with a null bitmap
                // also leaves the fallback in displayBitmap.
                switch (data.intValue()) {
                    case 0:
                        format=this.loader.getFormat();
                        cachedBitmap=this.loader.getBitmap();
                        if (cachedBitmap != null) {
                            displayBitmap=scaleBitmap(cachedBitmap);
                        }
                        break;
                    default:
                        cachedBitmap = null;
                }
                this.loader = null;
                // The layout switch runs through a handler message rather than a direct showImage
                // call from the callback.
                messageHandler.sendEmptyMessage(MSG_DISPLAY_IMAGE);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
            Logger.debug(logTag, "onLoaderReset");
        }
    }

    private static class RectListener implements ZoomController.RectChangeListener {
        @Override
        public void onRectChanged(RectF paramRectF) {
        }
    }

    /**
     * Callers invoke run directly, so the save runs on the calling thread. The result is true when
     * saveImage returns non-null, and it is reported through MSG_ERROR_DIALOG to show the success
     * or failure icon.
     */
    private class SaveTask implements Runnable {
        @Override
        public void run() {
            boolean result = new ImageSaver(getApplicationContext()).saveImage(format, cachedBitmap) != null;

            // Cleared before the result message is posted, so the next save click can start a new
            // task.
            saveTask = null;

            Message msg = messageHandler.obtainMessage();
            msg.what = MSG_ERROR_DIALOG;
            msg.obj = Boolean.valueOf(result);
            messageHandler.sendMessage(msg);
        }
    }

    private static class ViewListener implements ZoomController.ViewChangeListener {
        @Override
        public void onViewChanged(View paramView, float paramFloat1, float paramFloat2) {
        }
    }
}
