package com.alvilia.psxandroid.activity;

import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import com.ralverio.companionutil.AccountInfo;
import com.ralverio.companionutil.CompanionUtilErrorDialog;
import com.ralverio.companionutil.ConnectManager;
import com.alvilia.psxandroid.AccountIdFetcher;
import com.alvilia.psxandroid.ActivityListener;
import com.alvilia.psxandroid.AudioController;
import com.alvilia.psxandroid.AudioFocusListener;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.BaseWebChromeClient;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.ImageRequest;
import com.alvilia.psxandroid.OrientationHelper;
import com.alvilia.psxandroid.SaveFileStorage;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.media.MediaTracker;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.util.PermissionUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;

public class WebviewActivity extends BaseActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback,
               ActivityListener,
               AudioFocusListener {

  private static final String TAG = WebviewActivity.class.getSimpleName();
  private CompanionUtilErrorDialog companionHelper;
  private ProgressBar progressBar;
  private ImageRequest pageHelper;
  private WebviewActivityData data;
  private OrientationHelper photoHelper;
  private MasterAccountPrefs accountListener;
  private ClientHandler clientHandler;
  private DatePickerDialog datePickerDialog;
  private TimePickerDialog timePicker;
  private boolean loginPending;
  private int lastHeapState;
  private Context context;
  private LoadTask loadTask;
  private HttpGetTask loadTask2;
  private RelativeLayout rootLayout;
  private RelativeLayout contentLayout;
  private LinearLayout contentLayout2;
  private AudioController audioController;
  private WebView webView;
  private LoaderManager.LoaderCallbacks<Integer> loaderCallbacks;
  private MediaTracker mediaTracker;
  private AsyncTask<ImageTaskParams, Void, ActionResult> imageTask;
  private ConnectManager connectManager;
  private boolean fadeShown = false;
  private int heapCheckCount = 0;
  private final ActivityHandler handler = new ActivityHandler(this);
  private Bitmap cachedBitmap = null;
  private int fadeDurationMs = 1000;
  private final List<String> pendingIds = new ArrayList<String>();

  private static class ActionResult {
    public String first;
    public String second;

    public ActionResult(String first, String second) {
      this.first = first;
      this.second = second;
    }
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

  private static class SignInRequest {
    public boolean animated;
    public boolean active;
    public boolean finishAfter;

    public SignInRequest(boolean animated, boolean active) {
      this.animated = animated;
      this.active = active;
      this.finishAfter = false;
    }

    public SignInRequest(boolean animated, boolean active, boolean finishAfter) {
      this.animated = animated;
      this.active = active;
      this.finishAfter = finishAfter;
    }
  }

  private static class ResultData {
    float progress;
    String type;
    String url;
    String body;
    String title;
    JSONObject json;
    String topUrl = null;
  }

  private enum PlayState {
    STOP,
    PLAY
  }

  private static class ActivityHandler extends Handler {
    private final WeakReference<WebviewActivity> activityRef;

    public ActivityHandler(WebviewActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message message) {
      if (message.what != 1 && message.what != 101) {
        Logger.info(WebviewActivity.TAG, "what[" + message.what + "]");
      }
      WebviewActivity activity = activityRef.get();
      if (activity != null && !activity.isFinishing()) {
        switch (message.what) {
          case 1:
          case 101: {
            // Runs a JavaScript command in the web view; long commands are logged shortened
            int length = ((String) message.obj).length();
            if (length > 200) {
              Logger.info(WebviewActivity.TAG,
                  "MSG_NATIVE_COMMAND[" + ((String) message.obj).substring(0, 200) + "...("
                  + length + "Byte)]");
            } else {
              Logger.info(WebviewActivity.TAG,
                  "MSG_NATIVE_COMMAND[" + message.obj.toString() + "]");
            }
            if (activity.webView != null) {
              if (Build.VERSION.SDK_INT >= 19) {
                try {
                  activity.webView.evaluateJavascript(message.obj.toString(), null);
                  break;
                } catch (IllegalStateException e) {
                  Logger.error(WebviewActivity.TAG,
                      String.valueOf(e.getClass()) + ":" + e.getMessage());
                  activity.webView.loadUrl(message.obj.toString());
                  break;
                }
              }
              activity.webView.loadUrl(message.obj.toString());
            }
            break;
          }
          case 3:
            activity.handleMessageObject(message.obj);
            break;
          case 4:
            activity.requestAutoSignin();
            break;
          case 102: {
            Logger.info(WebviewActivity.TAG, "MSG_RECORD_TIMER TIMEOUT");
            activity.finishVoiceRecording();
            break;
          }
          case 104:
            activity.showErrorCode((String) message.obj);
            break;
          case 105:
            // Loads the page and arms the load timeout
            if (activity.webView != null) {
              String url = (String) message.obj;
              Logger.info(WebviewActivity.TAG, "MSG_DISPLAY_LOAD_URL:" + url);
              activity.webView.loadUrl(url);
              activity.handler.removeMessages(106);
              activity.handler.sendMessageDelayed(activity.handler.obtainMessage(106),
                  DeviceUtil.isSlowConnection() ? 45000 : 30000);
            }
            break;
          case 106:
            // Page load timed out
            if (activity.webView != null) {
              activity.webView.stopLoading();
            }
            activity.data.loadTimedOut = true;
            activity.showError(com.alvilia.psxandroid.R.string.msg_error_server_connect_timeout_suggest);
            break;
          case 107:
            if (activity.data.connectPending) {
              activity.data.connectPending = false;
              activity.connectManager.startConnect();
            }
            break;
          case 108:
            if (activity.connectManager != null && activity.connectManager.isSignedIn()) {
              Analytics.INSTANCE.incrementLaunchCount(activity.context);
            }
            break;
          case 109:
            // Uses the stored account id, or fetches it when none is stored
            if (activity.connectManager != null && activity.connectManager.isSignedIn()) {
              String accountId = activity.accountListener.getMasterAccount();
              if (accountId == null) {
                String environment = activity.connectManager.getEnvironment();
                String token = AccountInfo.getInstance().getAccessToken();
                AccountIdFetcher.INSTANCE.fetch(token, environment, activity.accountIdListener);
                break;
              }
              activity.accountIdListener.onAccountId(accountId);
            }
            break;
          case 110: {
            // Raises the heap limit when the allocated native heap comes close to it
            long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();
            Logger.warn(WebviewActivity.TAG,
                "freeMemory after :" + nativeHeapAllocatedSize / 1024L + "kB/"
                + activity.data.limitHeapSize / 1024L + "kB");
            if (nativeHeapAllocatedSize > activity.data.limitHeapSize * 0.9) {
              activity.data.limitHeapSize = (long) (activity.data.limitHeapSize * 1.2);
              Logger.warn(WebviewActivity.TAG,
                  "change mLimitHeapSize:" + activity.data.limitHeapSize / 1024L + "kB");
            }
            break;
          }
          case 111: {
            ((ImageView) activity.findViewById(com.alvilia.psxandroid.R.id.webview_screen_shot))
                .setVisibility(4);
            activity.cachedBitmap = null;
            break;
          }
          case 112: {
            Animation animation = AnimationUtils.loadAnimation(activity,
                com.alvilia.psxandroid.R.anim.fade_out);
            animation.setDuration(activity.fadeDurationMs);
            animation.setFillAfter(true);
            ((LinearLayout) activity.findViewById(com.alvilia.psxandroid.R.id.webview_fade))
                .startAnimation(animation);
            break;
          }
          case 113:
            // Polls every 500 ms until the value stays unchanged more than 10 times
            if (activity.fadeShown) {
              activity.checkHeapState();
              int heapState = CustomApplication.getHeapState();
              if (activity.lastHeapState == heapState) {
                if (activity.heapCheckCount > 10) {
                  activity.handler.removeMessages(113);
                  break;
                }
                activity.heapCheckCount++;
              } else {
                activity.heapCheckCount = 0;
              }
              removeMessages(113);
              sendMessageDelayed(obtainMessage(113), 500L);
              activity.lastHeapState = heapState;
            }
            break;
          default:
            break;
        }
      }
    }
  }

  protected class ActivityWebChromeClient extends BaseWebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      Logger.info(WebviewActivity.TAG, "onJsAlert url[" + url + "],message[" + message + "]");
      boolean handled;
      if (message.startsWith("scecompcall://")) {
        prepareInternalAction();
        handleInternalAction(message);
        result.confirm();
        handled = true;
      } else {
        Logger.info(WebviewActivity.TAG, "onJsAlert unknown[" + message + "]");
        handled = false;
      }
      return handled;
    }

    @Override
    protected boolean isIndicateIgnored(String url) {
      boolean ignored;
      if (WebviewActivity.this.handler.hasMessages(103) && lastActionUrl.equals(url)) {
        Logger.debug(WebviewActivity.TAG, "ignore multiple indicate[" + url + "]");
        Logger.warn(WebviewActivity.TAG, "ignore multiple indicate");
        ignored = true;
      } else {
        ignored = false;
      }
      return ignored;
    }

    @Override
    protected void holdIndicate() {
      WebviewActivity.this.handler.removeMessages(103);
      WebviewActivity.this.handler.sendMessageDelayed(WebviewActivity.this.handler.obtainMessage(103), 500L);
    }

    @Override
    protected void holdIndicateLong() {
      WebviewActivity.this.handler.removeMessages(103);
      WebviewActivity.this.handler.sendMessageDelayed(WebviewActivity.this.handler.obtainMessage(103), 2000L);
    }

    @Override
    protected void internalActionSignin(String url) {
      boolean launchBrowser;
      if (!Uri.parse(url).getBooleanQueryParameter("noLaunchBrowser", false)) {
        launchBrowser = true;
      } else {
        launchBrowser = false;
      }
      boolean forthAuth = Uri.parse(url).getBooleanQueryParameter("forthAuth", false);
      if (!launchBrowser && WebviewActivity.this.data.signinProcessing && WebviewActivity.this.data.signinStatus == 1) {
        Logger.warn(WebviewActivity.TAG, "already signin processing");
      } else {
        WebviewActivity.this.data.signinProcessing = true;
        WebviewActivity.this.requestSignIn(new SignInRequest(false, launchBrowser, forthAuth));
      }
    }

    @Override
    protected void internalActionSignout(String url) {
      WebviewActivity.this.data.signoutRequested = true;
      if (DeviceUtil.isNetworkAvailable((Context) WebviewActivity.this)) {
        WebviewActivity.this.requestSignIn(new SignInRequest(true, true));
      } else {
        Logger.debug(WebviewActivity.TAG, "signout no network error");
        WebviewActivity.this.onSigninResult(true, false, "RESULT_FAILED_OFFLINE", Integer.toString(0), Integer.toString(-1),
            "other");
      }
    }

    @Override
    protected void internalActionIsSignin(String url) {
      String signedIn = WebviewActivity.this.connectManager.isSignedIn() ? "TRUE" : "FALSE";
      WebviewActivity.this.sendResult("setResultForIsSignin", signedIn);
      lastActionUrl = "";
    }

    @Override
    protected void internalActionSetTitleIds(String url) {
      List<String> queryParameters = Uri.parse(url).getQueryParameters("tid");
      ArrayList<String> titleIds = new ArrayList<>();
      for (String titleId : queryParameters) {
        titleIds.add(titleId);
      }
      WebviewActivity.this.connectManager.setTitleIds(titleIds);
    }

    @Override
    protected void internalActionGetToken(String url) {
      String accessToken = AccountInfo.getInstance().getAccessToken();
      String refreshToken = AccountInfo.getInstance().getRefreshToken();
      WebviewActivity.this.sendResult("setToken", accessToken, refreshToken);
      lastActionUrl = "";
    }

    @Override
    protected void internalActionGetOnlineId(String url) {
      String onlineId = AccountInfo.getInstance().getOnlineId();
      WebviewActivity.this.sendResult("setOnlineId", onlineId);
      lastActionUrl = "";
    }

    @Override
    protected void internalActionStartTakeVoice(String url) {
      if (!PermissionUtil.hasPermission(WebviewActivity.this, "android.permission.RECORD_AUDIO")) {
        PermissionUtil.requestPermission(WebviewActivity.this, "android.permission.RECORD_AUDIO", 200);
      } else {
        WebviewActivity.this.sendResult("setResultForStartTakeVoice", "RESULT_OK");
        if (!WebviewActivity.this.startRecordVoice()) {
          WebviewActivity.this.sendResult("setResultForRecordVoice", "");
        }
      }
    }

    @Override
    protected void internalActionStopTakeVoice(String url) {
      WebviewActivity.this.finishVoiceRecording();
    }

    @Override
    protected void internalActionSetPlayVoice(String url) {
      Logger.info(WebviewActivity.TAG, "internalActionSetPlayVoice url[-------]");
      int duration;
      try {
        // '+' is masked so that URL parsing keeps it inside the Base64 data
        byte[] voiceData = Base64.decode(Uri.parse(url.replace("+", "!")).getQueryParameter("data").replace("!", "+"),
            2);
        File dir = new File(WebviewActivity.this.audioController.getDirectoryPath());
        if (!dir.mkdirs() && !dir.isDirectory()) {
          Logger.error(WebviewActivity.TAG, "dir.mkdirs() error");
        }
        FileOutputStream stream = null;
        try {
          stream = new FileOutputStream(WebviewActivity.this.audioController.getFilePath());
          stream.write(voiceData);
        } finally {
          if (stream != null) {
            try {
              stream.close();
            } catch (IOException e) {
              Logger.debug(WebviewActivity.TAG,
                  String.valueOf(e.getClass()) + ":" + e.getMessage());
            }
          }
        }
        duration = WebviewActivity.this.audioController.getDuration();
      } catch (Exception e) {
        Logger.error(WebviewActivity.TAG, e.getClass().toString());
        duration = 0;
      }
      if (duration > 0) {
        WebviewActivity.this.sendResult("setResultForPlayVoice", "duration:" + duration);
      } else {
        WebviewActivity.this.sendResult("setResultForPlayVoice", "");
      }
    }

    @Override
    protected void internalActionStartPlayVoice(String url) {
      Logger.debug(WebviewActivity.TAG, "internalActionStartPlayVoice url[" + url + "]");
      if (WebviewActivity.this.startPlayVoice(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
          WebviewActivity.this.sendResult("setResultForPlayVoice", "stopPlay");
          WebviewActivity.this.releaseVoicePlayer();
        }
      })) {
        WebviewActivity.this.sendResult("setResultForPlayVoice", "startPlay");
      } else {
        WebviewActivity.this.sendResult("setResultForPlayVoice", "");
      }
    }

    @Override
    protected void internalActionStopPlayVoice(String url) {
      Logger.info(WebviewActivity.TAG, "internalActionStopPlayVoice url[" + url + "]");
      WebviewActivity.this.stopPlayVoice(false);
    }

    @Override
    protected void internalActionTakePicture(String url) {
      List<String> permissions = Arrays.asList(new String[]{"android.permission.CAMERA",
          "android.permission.READ_EXTERNAL_STORAGE"});
      if (!PermissionUtil.hasPermissions(WebviewActivity.this, permissions)) {
        PermissionUtil.requestPermissions(WebviewActivity.this, permissions, 102);
      } else if (!WebviewActivity.this.launchCamera()) {
        WebviewActivity.this.sendResult("setResultForTakePicture", "error:no application");
      }
    }

    @Override
    protected void internalActionTakeEditPicture(String url) {
      List<String> permissions = Arrays.asList(new String[]{"android.permission.CAMERA",
          "android.permission.READ_EXTERNAL_STORAGE"});
      if (!PermissionUtil.hasPermissions(WebviewActivity.this, permissions)) {
        PermissionUtil.requestPermissions(WebviewActivity.this, permissions, 103);
      } else if (!WebviewActivity.this.launchEditCamera()) {
        WebviewActivity.this.sendResult("setResultForTakeEditPicture", "error:no application");
      }
    }

    @Override
    protected void internalActionSelectPhoto(String url) {
      Intent intent = new Intent("android.intent.action.PICK");
      intent.setType("image/*");
      try {
        WebviewActivity.this.startActivityForResult(intent, 300);
      } catch (ActivityNotFoundException e) {
        WebviewActivity.this.sendResult("setResultForSelectPhoto", "error:no application");
        Logger.info(WebviewActivity.TAG, "internalActionSelectPhoto:No Activity");
      }
    }

    @Override
    protected void internalActionSelectEditPhoto(String url) {
      Intent intent = new Intent("android.intent.action.PICK");
      intent.setType("image/*");
      try {
        WebviewActivity.this.startActivityForResult(intent, 303);
      } catch (ActivityNotFoundException e) {
        WebviewActivity.this.sendResult("setResultForSelectEditPhoto", "error:no application");
        Logger.info(WebviewActivity.TAG, "internalActionSelectEditPhoto:No Activity");
      }
    }

    @Override
    protected void internalActionSetBrightnessMax(String url) {
      WindowManager.LayoutParams attributes = WebviewActivity.this.getWindow().getAttributes();
      attributes.screenBrightness = 1.0F;
      WebviewActivity.this.getWindow().setAttributes(attributes);
    }

    @Override
    protected void internalActionResetBrightness(String url) {
      WindowManager.LayoutParams attributes = WebviewActivity.this.getWindow().getAttributes();
      attributes.screenBrightness = -1.0F;
      WebviewActivity.this.getWindow().setAttributes(attributes);
    }

    @Override
    protected void internalActionLaunchBrowser(String url) {
      try {
        int start = url.indexOf("url=") + "url=".length();
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url.substring(start)));
        intent.putExtra("com.android.browser.application_id", WebviewActivity.this.getPackageName());
        intent.putExtra("create_new_tab", false);
        WebviewActivity.this.startActivity(intent);
        WebviewActivity.this.showToast(WebviewActivity.this.getResources()
            .getString(com.alvilia.psxandroid.R.string.msg_website_open_in_browser));
      } catch (ActivityNotFoundException e) {
        Logger.info(WebviewActivity.TAG, "internalActionLaunchBrowser: No Activity");
      }
    }

    @Override
    protected void internalActionRequestOperation(String url) {
      Logger.info(WebviewActivity.TAG, "internalActionRequestOperation url[" + url + "]");
      for (String operationType : Uri.parse(url).getQueryParameters("ReqOpType")) {
        Logger.info(WebviewActivity.TAG, "operationType [" + operationType + "]");
        if (operationType.startsWith("Discovery")) {
          WebviewActivity.this.connectManager.startDiscovery();
          continue;
        }
        if (operationType.startsWith("Connect")) {
          List<String> queryParameters = Uri.parse(url).getQueryParameters("Host-id");
          String hostId = "";
          if (!queryParameters.isEmpty()) {
            hostId = (String) queryParameters.toArray()[0];
          }
          WebviewActivity.this.connectManager.connect(hostId);
          continue;
        }
        if (operationType.startsWith("Logout")) {
          WebviewActivity.this.connectManager.logout();
          continue;
        }
        if (operationType.startsWith("Disconnect")) {
          WebviewActivity.this.connectManager.disconnect();
          continue;
        }
        if (operationType.startsWith("PowerOff")) {
          WebviewActivity.this.connectManager.powerOff();
          continue;
        }
        Logger.error(WebviewActivity.TAG, "Other OperationType[" + operationType + "]");
      }
    }

    @Override
    protected void internalActionLaunchSecondScreen(String url) {
      if (WebviewActivity.this.isSecondScreenAvailable() && WebviewActivity.this.connectManager.isSignedIn()) {
        // Keeps a snapshot of the current page before switching screens
        WebviewActivity.this.cachedBitmap = null;
        WebviewActivity.this.webView.setDrawingCacheEnabled(true);
        WebviewActivity.this.webView.setDrawingCacheQuality(1048576);
        try {
          Bitmap drawingCache = WebviewActivity.this.webView.getDrawingCache();
          WebviewActivity.this.cachedBitmap = Bitmap.createBitmap(drawingCache);
        } catch (Exception e) {
          Logger.error(WebviewActivity.TAG,
              String.valueOf(e.getClass()) + ":" + e.getMessage());
        } finally {
          WebviewActivity.this.webView.setDrawingCacheEnabled(false);
        }
        Intent intent = new Intent(WebviewActivity.this, SelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", "scecompcall://launchSecondScreen");
        bundle.putString("from", WebviewActivity.class.getSimpleName());
        intent.putExtras(bundle);
        intent.addFlags(131072);
        intent.addFlags(65536);
        WebviewActivity.this.startActivity(intent);
      }
    }

    @Override
    protected void internalActionSaveFile(String url) {
      String saveData = Uri.parse(url.replace("+", "!")).getQueryParameter("data").replace("!", "+");
      String result = new SaveFileStorage(WebviewActivity.this).save(saveData) ? "RESULT_OK" : "RESULT_FAILED";
      WebviewActivity.this.sendResult("setResultForSaveFile", result);
    }

    @Override
    protected void internalActionGetSaveFile(String url) {
      String saveData = new SaveFileStorage(WebviewActivity.this).load();
      WebviewActivity.this.sendResult("setSaveFile", saveData);
    }

    @Override
    protected void internalActionDeleteSaveFile(String url) {
      new SaveFileStorage(WebviewActivity.this).delete();
    }

    @Override
    protected void internalActionGetOrbisInfo(String url) {
      Logger.info(WebviewActivity.TAG, "internalActionGetOrbisInfo");
      if (WebviewActivity.this.data.connectPending) {
        WebviewActivity.this.handler.removeMessages(107);
        WebviewActivity.this.data.connectPending = false;
        WebviewActivity.this.connectManager.startConnect();
      } else {
        WebviewActivity.this.connectManager.requestOrbisInfo();
      }
      lastActionUrl = "";
    }

    @Override
    protected void internalActionDelegate(String url) {
      WebviewActivity.this.onDelegatedAction();
    }
  }
}
