package com.alvilia.psxandroid.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.ralverio.companionutil.CompanionUtilErrorDialog;
import com.ralverio.companionutil.ConnectManager;
import com.ralverio.companionutil.DeviceInfo;
import com.alvilia.psxandroid.ActivityListener;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.LaunchInfo;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.storage.StaticStorage;
import com.alvilia.psxandroid.storage.StaticStorageFactory;
import com.alvilia.psxandroid.storage.StorageCipher;
import com.alvilia.psxandroid.storage.StorageItem;
import com.alvilia.psxandroid.util.AppUtil;
import com.alvilia.psxandroid.util.BaseAsyncTask;
import com.alvilia.psxandroid.util.LogUtil;
import com.alvilia.psxandroid.util.PermissionUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class WebviewActivity extends BaseActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback, ActivityListener,
        AudioFocusListener {

    private enum PlayState {
        STOP, PLAY;
    }

    private static class ImageTaskParams {
        public Context context;
        public String name;
        public Uri uri;

        public ImageTaskParams(Context context, String name, Uri uri) {
            this.context = context;
            this.name = name;
            this.uri = uri;
        }
    }

    /**
     * The two-argument constructor leaves finishAfter false.
     */
    private static class SignInRequest {
        public boolean animated;
        public boolean active;
        public boolean finishAfter;

        public SignInRequest(boolean animated, boolean active) {
            this.animated = animated;
            this.active = active;
            this.finishAfter = false;
        }

        public SignInRequest(boolean animated, boolean active,
                boolean finishAfter) {
            this.animated = animated;
            this.active = active;
            this.finishAfter = finishAfter;
        }
    }

    private final static String TAG = WebviewActivity.class.getSimpleName();
    /**
     * Maps string resource ids to analytics error names. Ids without an entry are shown to the
     * user but not tracked.
     */
    private static final SparseArray<String> ERROR_MESSAGES = new SparseArray<>();
    private WebviewActivityData data;
    // Callback manager used for facebook service.
    private CallbackManager callbackManager;
    private boolean loginPending;

    private boolean isResumed = false;

    private final ActivityHandler handler = new ActivityHandler(this);

    private RelativeLayout rootLayout, errorLayout, contentLayout;
    private LinearLayout contentLayout2;

    private CompanionUtilErrorDialog companionHelper;

    private WebView webView;

    private Context context;

    private ConnectManager connectManager;

    private LoadTask loadTask;
    private LaunchInfo audioController;

    private Bitmap cachedBitmap = null;

    private boolean activityVisible = false;
    /**
     * This field is shadowed by the timeout parameter of insertStaticStorage.
     */
    private int timeout = 3000;
    private int fadeDuration = 100;
    private int fadeDurationMs = 1000;

    private final List<String> pendingUrls = new ArrayList<>();
    private final List<String> extraUrls = new ArrayList<>();
    private ClientHandler clientHandler;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePicker;

    // Builds a javascript call of nativeCommand with the given arguments and posts it to the handler.
    private synchronized void sendNativeCommand(final String command, final String message1, final String message2, final String message3, final String message4, final String message5) {
        // Only this one command is dropped while the flag is set. All other results still reach
        // the page.
        if (command.equals("setResultForGetGroupMessageImage") && data.inhibitImageResultCallback) {
            LogUtil.info(TAG, "setResultForGetGroupMessageImage is inhibited.");
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = 101;
        // The argument count comes from the longest run of non-null messages starting at message1;
        // anything after the first null is dropped. For example, ("a", "b", null, "d", null)
        // produces a two-argument call ('a','b'), and a null message1 produces a call with no
        // arguments at all.
        if (message1 != null && message2 != null && message3 != null
                && message4 != null && message5 != null) {
            // Each value is placed inside single quotes, so escapeForJs must leave its output
            // valid inside a single-quoted script literal. The call only runs when nativeCommand
            // is truthy in the page.
            msg.obj = "javascript:if (nativeCommand) { nativeCommand." + command + "('"
                    + escapeForJs(message1) + "','"
                    + escapeForJs(message2) + "','"
                    + escapeForJs(message3) + "','"
                    + escapeForJs(message4) + "','"
                    + escapeForJs(message5) + "')}";
        } else if (message1 != null && message2 != null && message3 != null
                && message4 != null) {
            msg.obj = "javascript:if (nativeCommand) { nativeCommand." + command + "('"
                    + escapeForJs(message1) + "','"
                    + escapeForJs(message2) + "','"
                    + escapeForJs(message3) + "','"
                    + escapeForJs(message4) + "')}";
        } else if (message1 != null && message2 != null && message3 != null) {
            msg.obj = "javascript:if (nativeCommand) { nativeCommand." + command + "('"
                    + escapeForJs(message1) + "','"
                    + escapeForJs(message2) + "','"
                    + escapeForJs(message3) + "')}";
        } else if (message1 != null && message2 != null) {
            msg.obj = "javascript:if (nativeCommand) { nativeCommand." + command + "('" + escapeForJs(message1) + "','" + escapeForJs(message2) + "')}";
        } else if (message1 != null && message2 == null) {
            msg.obj = "javascript:if (nativeCommand) { nativeCommand." + command + "('" + escapeForJs(message1) + "')}";
        } else {
            msg.obj = "javascript:if (nativeCommand) { nativeCommand." + command + "()}";
        }
        handler.sendMessage(msg);
    }

    private void moveTaskToBackground() {
        LogUtil.info(TAG, "moveTaskToBackground");
        moveTaskToBack(true);
    }

    /**
     * A non-empty code is added to the message and tracked. For example, "1234" produces
     * "...\n(C-1234)". Both OK and cancel close the activity.
     */
    private void showError(String errCode, String errMsg) {
        String msg = getResources().getString(R.string.msg_error_occurred);
        if (errCode != null && !errCode.isEmpty()) {
            msg += "\n(C-" + errCode + ")";
            LogUtil.warn(TAG, msg);
            final HashMap<String, Object> param = new HashMap<>();
            param.put("error.served", errCode);
            Analytics.INSTANCE.track(Analytics.ScreenId.SS_ERROR, param);
        }
        // Pending 104 and 106 messages are removed before the dialog opens, so they cannot act
        // behind it.
        handler.removeMessages(104);
        handler.removeMessages(106);
        // Only one error dialog is referenced at a time. The previous one is closed before it is
        // replaced.
        dismissErrorDialog();
        companionHelper = new CompanionUtilErrorDialog(this);
        companionHelper.setMessage(msg);
        companionHelper.setPositiveButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissErrorDialog();
                finish();
            }
        });
        companionHelper
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissErrorDialog();
                        finish();
                    }
                });
        // The dialog is not shown while the activity is finishing, so no window is attached to an
        // activity that is going away.
        if (!isFinishing()) {
            companionHelper.show();
        }
    }

    /**
     * Analytics are tracked only for resource ids that have an entry in ERROR_MESSAGES. The
     * message is shown in every case.
     */
    private void showErrorCode(int resId) {
        String errorType = ERROR_MESSAGES.get(resId);
        if (errorType != null) {
            final HashMap<String, Object> param = new HashMap<>();
            param.put("error.served", errorType);
            Analytics.INSTANCE.track(Analytics.ScreenId.SS_ERROR, param);
        }
        showMessage(getResources().getString(resId));
    }

    /**
     * Unlike showError, closing this dialog keeps the activity open and switches the screen to
     * contentLayout2.
     */
    private void showMessage(String msg) {
        handler.removeMessages(104);
        handler.removeMessages(106);
        dismissErrorDialog();
        companionHelper = new CompanionUtilErrorDialog(this);
        companionHelper.setMessage(msg);
        companionHelper.setPositiveButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissErrorDialog();
                contentLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                contentLayout2.setVisibility(View.VISIBLE);
            }
        });
        companionHelper
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissErrorDialog();
                        contentLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                        contentLayout2.setVisibility(View.VISIBLE);
                    }
                });
        if (!isFinishing()) {
            companionHelper.show();
        }
    }


    /**
     * Close the error dialog.
     */
    private void dismissErrorDialog() {
        // Safe to call repeatedly. The field is cleared, so a later show starts from a new dialog.
        if (companionHelper != null) {
            companionHelper.dismiss();
            companionHelper = null;
        }
    }

    /**
     * Only permissions that are not yet granted are listed. Each one is shown by its group label,
     * otherwise by its own label, otherwise by the raw permission string when lookup fails or
     * throws. Two permissions in the same group add the same label twice. If everything is
     * granted, no dialog opens.
     */
    private void showPermissionRationale(String[] permissions) {
        PackageManager pm = context.getPackageManager();
        List<String> permissionGroupNames = new ArrayList<>();
        for (String permission : permissions) {
            try {
                if (!PermissionUtil.isGranted(this, permission)) {
                    String permissionName = permission;
                    String permissonGroupName = null;
                    try {
                        PermissionInfo pi;
                        pi = pm.getPermissionInfo(permission,
                                PackageManager.GET_META_DATA);
                        permissionName = pi.loadLabel(pm).toString();
                        permissonGroupName = pm.getPermissionGroupInfo(pi.group, PackageManager.GET_META_DATA).loadLabel(pm).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        LogUtil.error(TAG, e.getClass() + ":" + e.getMessage());
                    }
                    LogUtil.debug(TAG, "permissionGroupName:" + permissonGroupName + " permissionName:" + permissionName);
                    if (permissonGroupName != null) {
                        permissionName = permissonGroupName;
                    }
                    permissionGroupNames.add(permissionName);
                }
            } catch (Exception e) {
                permissionGroupNames.add(permission);
            }
        }
        if (permissionGroupNames.size() > 0) {
            dismissPermissionDialog();
            clientHandler = new ClientHandler(this);
            clientHandler.setPermissionNames(permissionGroupNames.toArray(new String[permissionGroupNames.size()]));
            clientHandler.show();
        }
    }


    /**
     * Clearing the field lets showPermissionRationale create a new dialog each time instead of
     * reusing a dismissed one.
     */
    private void dismissPermissionDialog() {
        if (clientHandler != null) {
            clientHandler.dismiss();
            clientHandler = null;
        }

    }

    /**
     * month is handed straight to DatePickerDialog, so callers must pass it zero-based.
     */
    private void showDatePicker(int year, int month, int day) {
        dismissDatePicker();
        datePickerDialog = new DatePickerDialog(this, getDialogTheme(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("year", Integer.toString(year));
                            // The picker reports months zero-based, while the page receives them
                            // one-based. For example, January arrives as 0 and is sent as "1". All
                            // values are sent as strings.
                            jsonObject.put("month", Integer.toString(monthOfYear + 1));
                            jsonObject.put("day", Integer.toString(dayOfMonth));
                            sendResultWithValue("setResultForSelectDate", "RESULT_OK", jsonObject.toString());
                        } catch (Exception e) {
                            sendResultWithValue("setResultForSelectDate", "RESULT_CANCELED", "");
                        }
                    }
                }, year, month, day);
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDatePicker();
                sendResultWithValue("setResultForSelectDate", "RESULT_CANCELED", "");
            }
        });
        // Below Lollipop the dialog window gets a transparent background to match the light dialog
        // theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            datePickerDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
        datePickerDialog.show();


    }

    private void dismissDatePicker() {
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }

    }

    private void showTimePicker(int hour, int minute) {
        dismissTimePicker();
        timePicker = new TimePickerDialog(this, getDialogTheme(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("hour", Integer.toString(hourOfDay));
                            jsonObject.put("minute", Integer.toString(minute));
                            sendResultWithValue("setResultForSelectTime", "RESULT_OK", jsonObject.toString());
                        } catch (Exception e) {
                            sendResultWithValue("setResultForSelectTime", "RESULT_CANCELED", "");
                        }

                    }
                }, hour, minute, DateFormat.is24HourFormat(this));
        timePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissTimePicker();
                sendResultWithValue("setResultForSelectTime", "RESULT_CANCELED", "");
            }
        });
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            timePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        timePicker.show();
    }

    private void dismissTimePicker() {
        if (timePicker != null) {
            timePicker.dismiss();
            timePicker = null;
        }

    }

    /**
     * The date picker and the time picker share this theme.
     */
    private int getDialogTheme() {
        return android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar;
    }


    @SuppressLint("InflateParams")
    private void showToast(String text) {
        try {
            final View view = getLayoutInflater().inflate(R.layout.layout_toast, null);
            final TextView textView = (TextView) view.findViewById(R.id.toastText);
            textView.setText(text);
            // The text is shown through the inflated view, so the toast's own text stays empty. If
            // inflation fails, the error is logged and no toast appears.
            final Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
            toast.setView(view);
            toast.show();
        }catch (InflateException ife) {
            LogUtil.error(TAG, ife.getClass() + ":" + ife.getMessage());
        }
        catch (Exception e) {
            LogUtil.error(TAG, e.getClass() + ":" + e.getMessage());
        }

    }

    /**
     * The signinProcessing flag keeps a second automatic sign-in from starting while one is
     * running. The request is neither animated nor active, and data.needForthAuth is passed as
     * finishAfter.
     */
    private void requestAutoSignin() {
        LogUtil.info(TAG, "requestAutoSignin");
        if (!data.signinProcessing) {
            data.signinStatus = 1;
            data.signinProcessing = true;
            requestSignIn(new SignInRequest(false, false, data.needForthAuth));
        }
    }

    private void restartApp() {
        LogUtil.info(TAG, "requestRestart");

        // makeRestartActivityTask starts the launch activity as the root of a fresh task, which
        // clears the existing task. This method does not call finish itself.
        Intent mStartActivity = Intent.makeRestartActivityTask(new ComponentName(this, AppUtil.getLaunchActivity(this)));
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(mStartActivity);
    }

    private void saveScreenshot() {
        try {
            View webviewLayout = findViewById(R.id.main_webview_layout);
            webviewLayout.setDrawingCacheEnabled(true);
            Bitmap bitmap = webviewLayout.getDrawingCache();
            if (bitmap != null) {
                // The copy is taken before the drawing cache is turned off below, because turning
                // the cache off releases the bitmap that getDrawingCache returned.
                bitmap = Bitmap.createBitmap(bitmap);
                if (bitmap != null) {
                    LogUtil.debug(TAG, "Na:saveBitmap " + bitmap.getWidth() + " " + bitmap.getHeight());

                    CustomApplication.setScreenshot((Object) bitmap);
                    // The hash is stored next to the screenshot and is computed from the same
                    // copied bitmap.
                    CustomApplication.setScreenshotHash(CustomApplication.bitmapHash(bitmap));
                }
            } else {
                LogUtil.warn(TAG, "Na:##### bitmap is null #####");
            }
            webviewLayout.setDrawingCacheEnabled(false);
        } catch (Exception e) {
            LogUtil.error(TAG, e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Only the fact that the call happened is logged, never the returned value.
     */
    private String getDatabaseEncryptKey() {
        String key = DeviceInfo.getInstance().getDatabaseKey();
        LogUtil.info(TAG, "getDatabaseEncryptKey");
        return key;
    }

    /**
     * The timeout parameter shadows the field of the same name. A value of 0 or less selects the
     * insert that takes no timeout. The String[]{""} passed to the executor is never read.
     */
    private void insertStaticStorage(final String type, final String key, final String tag, final String dataStr, final int timeout, final String callbackId) {

        new BaseAsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return runInBackground((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onResult((Boolean) result);
            }

            protected Boolean runInBackground(String... unused) {
                LogUtil.debug("doInsertStaticStorageTask", "doInBackground...(" + type + ", " + key + ", " + callbackId + ")");
                boolean success = false;
                try {
                    // This variable shadows the activity's handler field. Inside this task,
                    // "handler" means the storage backend, not the message handler.
                    StaticStorage handler;
                    handler = StaticStorageFactory.create(context, type);
                    if (handler == null) {
                        LogUtil.error("doInsertStaticStorageTask", "unsupported type:" + type);
                        success = false;
                    } else {
                        String secureKey = getDatabaseEncryptKey();
                        if (secureKey != null && !secureKey.isEmpty()) {
                            // A null dataStr throws here. The catch below turns that into
                            // RESULT_FAILED, the same result as an unknown type, a null or empty
                            // key, or a failed encryption.
                            byte[] binaryData = dataStr.getBytes("UTF-8");

                            StorageCipher securer = new StorageCipher(context, secureKey);
                            binaryData = securer.encrypt(binaryData);
                            if (binaryData != null) {
                                // The item stores the cipher's key id because getStaticStorage
                                // looks items up by key together with that id.
                                StorageItem item = new StorageItem(securer.getKeyId(), key, tag, binaryData);
                                if (timeout > 0) {
                                    success = handler.insert(item, timeout);
                                } else {
                                    success = handler.insert(item);
                                }
                            } else {
                                LogUtil.error("doInsertStaticStorageTask", "encrypt failed");
                                success = false;
                            }
                        } else {
                            LogUtil.error("doInsertStaticStorageTask", "key is invalid");
                            success = false;
                        }
                    }
                } catch (Exception e) {
                    LogUtil.error("doInsertStaticStorageTask", e.getClass() + ":" + e.getMessage());
                    success = false;
                }
                return success;
            }


            protected void onResult(Boolean result) {
                LogUtil.debug("doInsertStaticStorageTask", "onPostExecute...(" + type + ", " + key + ", " + callbackId + ") -> " + result);
                // Results are dropped without a callback if the task was cancelled or the activity
                // is finishing. The page then gets no answer for that callbackId.
                if (isCancelled()) {
                    LogUtil.debug("doInsertStaticStorageTask", "onPostExecute isCancelled end");
                } else if (isFinishing()) {
                    LogUtil.debug("doInsertStaticStorageTask", "onPostExecute isFinishing end");
                } else if (result) {
                    sendResultWithValue("setResultForInsertStaticStorage", "RESULT_OK", callbackId);
                } else {
                    sendResultWithValue("setResultForInsertStaticStorage", "RESULT_FAILED", callbackId);
                }

            }

        }.executeOnExecutor(BaseAsyncTask.EXECUTOR, new String[]{""});
    }

    private void getStaticStorage(final String type, final String key, final String callbackId) {

        new BaseAsyncTask() {
            private String dataStr = null;
            private String tag = null;

            @Override
            protected Object doInBackground(Object[] params) {
                return runInBackground((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onResult((Boolean) result);
            }

            protected Boolean runInBackground(String... unused) {
                LogUtil.debug("doGetStaticStorageTask", "doInBackground...(" + type + ", " + key + ", " + callbackId + ")");
                boolean success = false;
                try {
                    StaticStorage handler;
                    handler = StaticStorageFactory.create(context, type);
                    if (handler == null) {
                        LogUtil.error("doGetStaticStorageTask", "unsupported type:" + type);
                        success = false;
                    } else {
                        String secureKey = getDatabaseEncryptKey();
                        if (secureKey != null && !secureKey.isEmpty()) {
                            StorageCipher securer = new StorageCipher(context, secureKey);

                            // prepare runs before get with the same cipher and key, so the stored
                            // item can be set up for this key id before the lookup.
                            handler.prepare(securer, key);

                            StorageItem item = handler.get(key, securer.getKeyId());
                            // When no item is found, success stays false and the page receives
                            // RESULT_FAILED, not an empty OK.
                            if (item != null) {
                                byte[] binaryData = securer.decrypt(item.getData());
                                if (binaryData != null) {
                                    dataStr = new String(binaryData, "UTF-8");
                                    tag = item.getTag();
                                    success = true;
                                } else {
                                    LogUtil.error("doGetStaticStorageTask", "decrypt failed");
                                    success = false;
                                }
                            }
                        } else {
                            LogUtil.error("doGetStaticStorageTask", "key is invalid");
                            success = false;
                        }
                    }
                } catch (Exception e) {
                    LogUtil.error("doGetStaticStorageTask", e.getClass() + ":" + e.getMessage());
                    success = false;
                }
                return success;
            }


            protected void onResult(Boolean result) {
                LogUtil.debug("doGetStaticStorageTask", "onPostExecute...(" + type + ", " + key + ", " + callbackId + ") -> " + result);
                if (isCancelled()) {
                    LogUtil.debug("doGetStaticStorageTask", "onPostExecute isCancelled end");
                } else if (isFinishing()) {
                    LogUtil.debug("doGetStaticStorageTask", "onPostExecute isFinishing end");
                } else if (result) {
                    // RESULT_OK needs both the data and the tag. A stored item whose tag is null
                    // is reported as RESULT_FAILED even though it decrypted.
                    if (dataStr != null && tag != null) {
                        sendResultWithDetails("setResultForGetStaticStorage", "RESULT_OK", tag, dataStr, callbackId);
                    } else {
                        sendResultWithValue("setResultForGetStaticStorage", "RESULT_FAILED", callbackId);
                    }
                } else {
                    sendResultWithValue("setResultForGetStaticStorage", "RESULT_FAILED", callbackId);
                }

            }

        }.executeOnExecutor(BaseAsyncTask.EXECUTOR, new String[]{""});
    }

    private void deleteStaticStorage(final String type, final String key, final String callbackId) {

        new BaseAsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return runInBackground((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onResult((Boolean) result);
            }

            protected Boolean runInBackground(String... unused) {
                LogUtil.debug("doDeleteStaticStorageTask", "doInBackground...(" + type + ", " + key + ", " + callbackId + ")");
                boolean success = false;
                try {
                    StaticStorage handler;
                    handler = StaticStorageFactory.create(context, type);
                    if (handler == null) {
                        LogUtil.error("doDeleteStaticStorageTask", "unsupported type:" + type);
                        success = false;
                    } else {
                        // Delete does not need the encryption key, so it still works when
                        // getDatabaseEncryptKey returns nothing.
                        success = handler.delete(key);
                    }
                } catch (Exception e) {
                    LogUtil.error("doDeleteStaticStorageTask", e.getClass() + ":" + e.getMessage());
                    success = false;
                }
                return success;
            }


            protected void onResult(Boolean result) {
                LogUtil.debug("doDeleteStaticStorageTask", "onPostExecute...(" + type + ", " + key + ", " + callbackId + ") -> " + result);
                if (isCancelled()) {
                    LogUtil.debug("doDeleteStaticStorageTask", "onPostExecute isCancelled end");
                } else if (isFinishing()) {
                    LogUtil.debug("doDeleteStaticStorageTask", "onPostExecute isFinishing end");
                } else if (result) {
                    sendResultWithValue("setResultForDeleteStaticStorage", "RESULT_OK", callbackId);
                } else {
                    sendResultWithValue("setResultForDeleteStaticStorage", "RESULT_FAILED", callbackId);
                }

            }

        }.executeOnExecutor(BaseAsyncTask.EXECUTOR, new String[]{""});
    }

}
