/*
 * Receives intents on a background worker and shows, replaces or removes push notifications.
 * onHandleIntent turns the action string into show, dismiss or dismiss-all. Showing builds a
 * notification from a GcmInformation, applies the sound, vibration and light settings, picks an
 * icon by notification id and, for ids 56 to 60, adds a vendor logo from a download, a file cache
 * or a bundled image. The notification is posted only after isNotificationAllowed passes, and any
 * earlier notification with the same tag in the same id group is cancelled first. The static
 * tagKeys, iconResIds and vendors tables are filled once when the class loads and are shared by
 * all calls.
 */
package com.alvilia.psxandroid.gcm;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ralverio.companionutil.AccountChangeWatchService;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.activity.LaunchFromOtherActivity;
import com.alvilia.psxandroid.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * A service which displays a GCM notification.
 * 
 */
public class GcmNotificationService extends IntentService {

    // Static constants
    // --------------------------------------------------------------------------------------------------------------

    private static final String TAG = GcmNotificationService.class.getSimpleName();
    /**
     * Maps a notification id to the key in the nParam JSON whose value becomes the notification
     * tag. Ids mapped to null, such as 1 and 5, and ids missing from the table are posted and
     * cancelled with a null tag, so a new notification simply replaces the old one under the same
     * id.
     */
    private static final SparseArray<String> tagKeys = new SparseArray<String>();
    private static final SparseIntArray iconResIds = new SparseIntArray();
    private static final Map<String, VendorInfo> vendors = new ConcurrentHashMap<String, VendorInfo>();

    static {
        // notification id -> key in the notification parameters whose value is used as the notification tag
        tagKeys.put(1, null);
        // Ids 2 and 3 both use the requester key, so notifications from different requesters can
        // stand side by side while a repeat from the same requester replaces the earlier one.
        tagKeys.put(2, "requesterOnlineId");
        tagKeys.put(3, "requesterOnlineId");
        tagKeys.put(4, "invitationId");
        tagKeys.put(5, null);
        tagKeys.put(6, "storyId");
        tagKeys.put(7, "messageUid");
        tagKeys.put(8, "storyId");
        tagKeys.put(9, "storyId");
        tagKeys.put(10, "eventId");
        tagKeys.put(11, "eventId");
        tagKeys.put(12, "eventId");
        tagKeys.put(30, "storyId");
        tagKeys.put(31, "storyId");
        tagKeys.put(32, "storyId");
        tagKeys.put(33, "storyId");
        tagKeys.put(34, "eventId");
        tagKeys.put(35, "eventId");
        tagKeys.put(36, "eventId");
        tagKeys.put(37, "eventId");
        tagKeys.put(38, "eventId");
        tagKeys.put(39, "eventId");
        tagKeys.put(40, "eventId");
        tagKeys.put(41, "eventId");
        tagKeys.put(42, "eventId");
        tagKeys.put(43, "eventId");
        tagKeys.put(47, "eventId");
        tagKeys.put(48, "eventId");
        tagKeys.put(49, "eventId");
        tagKeys.put(50, "eventId");
        tagKeys.put(51, "eventId");
        tagKeys.put(52, "eventId");
        tagKeys.put(53, "eventId");
        tagKeys.put(54, "eventId");
        tagKeys.put(55, "eventId");
        tagKeys.put(56, "eventId");
        tagKeys.put(57, "eventId");
        tagKeys.put(58, "eventId");
        tagKeys.put(59, "eventId");
        tagKeys.put(60, "eventId");

        // notification id -> status bar icon
        iconResIds.put(1,R.drawable.drawable_pushnotification_message);
        iconResIds.put(2,R.drawable.drawable_pushnotification_friend_request);
        iconResIds.put(3,R.drawable.drawable_pushnotification_realname_request);
        iconResIds.put(4,R.drawable.drawable_pushnotification_invitation);
        iconResIds.put(5,R.drawable.drawable_pushnotification_game_alert);
        iconResIds.put(6,R.drawable.drawable_pushnotification_like);
        iconResIds.put(7,R.drawable.drawable_pushnotification_from_sce);
        iconResIds.put(8,R.drawable.drawable_pushnotification_comment);
        iconResIds.put(9,R.drawable.drawable_pushnotification_comment);
        iconResIds.put(10,R.drawable.drawable_pushnotification_event);
        iconResIds.put(11,R.drawable.drawable_pushnotification_event);
        iconResIds.put(12,R.drawable.drawable_pushnotification_event);
        iconResIds.put(30,R.drawable.drawable_pushnotification_share);
        iconResIds.put(31,R.drawable.drawable_pushnotification_share);
        iconResIds.put(32,R.drawable.drawable_pushnotification_share);
        iconResIds.put(33,R.drawable.drawable_pushnotification_share);
        iconResIds.put(34,R.drawable.drawable_pushnotification_event);
        iconResIds.put(35,R.drawable.drawable_pushnotification_event);
        iconResIds.put(36,R.drawable.drawable_pushnotification_event);
        iconResIds.put(37,R.drawable.drawable_pushnotification_event);
        iconResIds.put(38,R.drawable.drawable_pushnotification_event);
        iconResIds.put(39,R.drawable.drawable_pushnotification_event);
        iconResIds.put(40,R.drawable.drawable_pushnotification_event);
        iconResIds.put(41,R.drawable.drawable_pushnotification_event);
        iconResIds.put(42,R.drawable.drawable_pushnotification_event);
        iconResIds.put(43,R.drawable.drawable_pushnotification_event);
        // Ids 47 to 55 share this icon and are also cancelled together as one group in
        // cancelNotification.
        iconResIds.put(47,R.drawable.drawable_pushnotification_tournament);
        iconResIds.put(48,R.drawable.drawable_pushnotification_tournament);
        iconResIds.put(49,R.drawable.drawable_pushnotification_tournament);
        iconResIds.put(50,R.drawable.drawable_pushnotification_tournament);
        iconResIds.put(51,R.drawable.drawable_pushnotification_tournament);
        iconResIds.put(52,R.drawable.drawable_pushnotification_tournament);
        iconResIds.put(53,R.drawable.drawable_pushnotification_tournament);
        iconResIds.put(54,R.drawable.drawable_pushnotification_tournament);
        iconResIds.put(55,R.drawable.drawable_pushnotification_tournament);
        // Ids 56 to 60 are also the only ids for which configureBuilder adds a vendor logo as the
        // large icon.
        iconResIds.put(56,R.drawable.drawable_pushnotification_app_icon);
        iconResIds.put(57,R.drawable.drawable_pushnotification_app_icon);
        iconResIds.put(58,R.drawable.drawable_pushnotification_app_icon);
        iconResIds.put(59,R.drawable.drawable_pushnotification_app_icon);
        iconResIds.put(60,R.drawable.drawable_pushnotification_app_icon);

        // The only registered vendor; getLogoUrl picks one of its three URLs according to the
        // target pixel size.
        vendors.put("VNDR00001", new VendorInfo(
                "VNDR00001",
                "https://cdn.example/rsc/tournament/vendor/VNDR00001/logo/size/96x96/qzXt2t0yr9TfF13Dhu2yDgiX0ZGH238j_margin_resized.png",
                "https://cdn.example/rsc/tournament/vendor/VNDR00001/logo/size/144x144/PfWYbleMSglnN6VNLsdYHOKDm8D97Nwb_margin_resized.png",
                "https://cdn.example/rsc/tournament/vendor/VNDR00001/logo/size/192x192/udjf29JGNvNWNJR3QvcjjSpwsatlooIF_margin_resized.png"));
    }

    // Inner Classes
    // --------------------------------------------------------------------------------------------------------------

    private static class VendorInfo {

        /**
         * Immutable vendor record; vendorId also serves as the cache file name stem in cacheBitmap
         * and loadCachedBitmap.
         */
        final String vendorId;
        final String logo96Url;
        final String logo144Url;
        final String logo192Url;

        public VendorInfo(
                String vendorId,
                String logo96Url,
                String logo144Url,
                String logo192Url) {
            this.vendorId = vendorId;
            this.logo96Url = logo96Url;
            this.logo144Url = logo144Url;
            this.logo192Url = logo192Url;
        }

        /**
         * Returns the smallest logo at least as large as size, capped at 192: size 120 yields the
         * 144 URL, size 96 the 96 URL, and size 300 the 192 URL because no larger logo exists.
         */
        public String getLogoUrl(int size) {
            if (size <= 96) {
                return logo96Url;
            } else if (size <= 144) {
                return logo144Url;
            } else if (size <= 192) {
                return logo192Url;
            } else {
                return logo192Url;
            }
        }

    }

    // Overridden Methods
    // --------------------------------------------------------------------------------------------------------------

    public GcmNotificationService() {
        // IntentService uses this name for its worker thread, and intents are handled one at a
        // time on it.
        super(TAG);
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Serializes handling with any other code that synchronizes on the same TAG object.
            synchronized (TAG) {
                if (intent != null) {
                    final String action = intent.getAction();
                    if (action != null) {
                        Logger.debug(TAG, "onHandleIntent:" + action);
                        final int actionId;
                        // The action string is first turned into a number: 0 for show, 1 for
                        // dismiss, 2 for dismiss all and -1 for anything else. The value -1
                        // matches no case below, so unknown actions are ignored without logging.
                        switch (action) {
                            case "ACTION_SHOW":
                                actionId = 0;
                                break;
                            case "ACTION_DISMISS":
                                actionId = 1;
                                break;
                            case "ACTION_DISMISS_ALL":
                                actionId = 2;
                                break;
                            default:
                                actionId = -1;
                                break;
                        }
                        switch (actionId) {
                            case 0: {
                                // The extra may be null if it is absent; showNotification then
                                // does nothing.
                                GcmInformation information = intent.getParcelableExtra("KEY_GCM_INFORMATION");
                                showNotification(information);
                                break;
                            }
                            case 1: {
                                String tag = intent.getStringExtra("KEY_GCM_TAG");
                                // A missing id extra gives 0, which has no tag key and no group,
                                // so only a null-tag notification with id 0 is cancelled.
                                int notificationId = intent.getIntExtra("KEY_GCM_NOTIFICATION_ID", 0);
                                cancelNotification(tag, notificationId);
                                break;
                            }
                            case 2: {
                                dismissAll();
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception thrown while handling, whether from parsing or from the notification
            // manager, is logged and swallowed so the service keeps processing later intents.
            Logger.error(TAG, "Failed to complete " + e);
        }
    }

    // Private Methods
    // --------------------------------------------------------------------------------------------------------------

    @SuppressLint("CommitPrefEdits")
    private static int nextPendingIntentId(Context context) {
        // Returns a new request code for each PendingIntent and persists it, so the codes keep
        // increasing across process restarts. On first use the stored default Integer.MIN_VALUE
        // gives MIN_VALUE + 1. Distinct codes stop FLAG_UPDATE_CURRENT from overwriting the extras
        // of an earlier notification's pending intent.
        SharedPreferences preferences = GcmPreferences.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        int nextId = preferences.getInt("pendigIntentId", Integer.MIN_VALUE) + 1;
        editor.putInt("pendigIntentId", nextId);
        // commit writes synchronously, so the incremented value is stored before it is handed out;
        // the key spelling must stay as it is to keep the existing counter.
        editor.commit();
        Logger.info(TAG, "getPendingIntentId:" + nextId);
        return nextId;
    }

    /**
     * Finds the tag by looking up the key configured for the id and reading that key's string
     * value from the nParam JSON. For id 4 and nParam {"invitationId":"x1"} it returns "x1". It
     * returns null when nParam or the key is null, when the key is absent, when the JSON fails to
     * parse, or when the value is empty.
     */
    private static String extractTag(int notificationId, String nParam) {
        String key = tagKeys.get(notificationId);
        String tag = null;
        try {
            if ((nParam != null) && (key != null)) {
                JSONObject params = new JSONObject(nParam);
                for (Iterator<String> iterator = params.keys(); iterator.hasNext(); ) {
                    String paramKey = iterator.next();
                    if ((paramKey != null) && paramKey.equals(key)) {
                        tag = params.getString(paramKey);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getClass() + ":" + e.getMessage());
        } finally {
            // An empty value is treated as no value, the same as in cancelNotification, so an
            // empty tag and a missing tag address the same notification.
            if ((tag != null) && tag.isEmpty()) {
                tag = null;
            }
        }
        Logger.debug(TAG, "tag:" + tag);
        return tag;
    }

    /**
     * Reads the "VID" value from nParam and looks it up in vendors. It returns null when there is
     * no nParam, no VID, malformed JSON or an unregistered vendor id, and configureBuilder then
     * leaves the large icon unset.
     */
    private VendorInfo parseVendor(String nParam) {
        if (nParam != null) {
            try {
                JSONObject params = new JSONObject(nParam);
                for (Iterator<String> iterator = params.keys(); iterator.hasNext(); ) {
                    String paramKey = iterator.next();
                    if ((paramKey != null) && paramKey.equals("VID")) {
                        String vendorId = params.getString(paramKey);
                        if (vendorId != null) {
                            return vendors.get(vendorId);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getClass() + ":" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Runs its checks in order and stops at the first failure: a stored registration id, a current
     * online id, the notice setting, no signed-in account change, and a matching target user. A
     * message with no onlineId passes the last check and is shown for whichever user is current.
     */
    private boolean isNotificationAllowed(GcmInformation information) {

        final Context context = getApplicationContext();

        // Validation for regId
        String regId = GcmPreferences.getRegistrationId(context);
        if (regId.isEmpty()) {
            Logger.warn(TAG, "regId is invalid. ignore.");
            return false;
        }

        // Validation for online id
        String onlineId = GcmPreferences.getCurrentOnlineId(context);
        if (onlineId.isEmpty()) {
            Logger.warn(TAG, "no current user. ignore.");
            return false;
        }

        // Validation for settings
        NotificationSettings settings = new NotificationSettings();
        if (!settings.isEnabled(this, "PUSH_ACTION_NOTICE")) {
            Logger.warn(TAG, "setting is off. ignore.");
            return false;
        }

        // Validation for account
        boolean similarAccount = AccountChangeWatchService.isAccountUpdated(context);
        // A true result from AccountChangeWatchService suppresses the notification.
        if (similarAccount) {
            Logger.warn(TAG, "signin account updated. ignore.");
            return false;
        }

        // Validation for received onlineId
        if (information.onlineId != null && !information.onlineId.equals(onlineId)) {
            Logger.warn(TAG, "target onlineId is unmatch(" + onlineId + "):(" + information.onlineId + ")");
            return false;
        }

        return true;
    }

    /**
     * Builds the whole notification, including any vendor logo download in configureBuilder,
     * before isNotificationAllowed decides whether to post it; a null information or null extras
     * skips everything.
     */
    private void showNotification(GcmInformation information) {

        if ((information != null) && (information.extras != null)) {

            Logger.debug(TAG, "nm#show call");

            NotificationSettings settings = new NotificationSettings();

            int defaults = 0;

            int soundId = 0;
            // The custom sound is a raw resource named by information.sound. If the name is null
            // or no raw resource matches, getIdentifier returns 0 and the system default sound is
            // used instead. With sound turned off, neither sound is set.
            if (settings.isEnabled(this, "PUSH_ACTION_SOUND")) {
                String soundName = information.sound;
                if (soundName != null) {
                    soundId = getResources().getIdentifier(soundName, "raw", getPackageName());
                }
                if (soundId == 0) {
                    defaults = defaults | Notification.DEFAULT_SOUND;
                }
            }

            if (settings.isEnabled(this, "PUSH_ACTION_VIBRATION")) {
                defaults = defaults | Notification.DEFAULT_VIBRATE;
            }

            if (settings.isEnabled(this, "PUSH_ACTION_LED")) {
                defaults = defaults | Notification.DEFAULT_LIGHTS;
            }

            // Tapping the notification opens LaunchFromOtherActivity with all the push extras and
            // the fixed data URI. NEW_TASK is needed because a service has no activity task to
            // start into.
            Intent intent = new Intent(this, LaunchFromOtherActivity.class);
            intent.putExtras(information.extras);
            intent.setData(Uri.parse("com.alvilia.psxandroid.scecompcall://notification"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // ビックビューを設定
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(information.message);
            bigTextStyle.setBigContentTitle(getString(R.string.app_name));

            // 通知の作成生成
            // Android 8 shows a notification only in a channel.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("gcm", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            // The channel id "gcm" must match the channel created just above; creating a channel
            // that already exists does not reset the user's choices for it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "gcm");
            builder.setContentTitle(getString(R.string.app_name));
            builder.setStyle(bigTextStyle);
            builder.setTicker(information.message);
            builder.setContentText(information.message);
            builder.setAutoCancel(true);
            // Notifications that share a notification id are grouped together in the shade, one
            // group per id.
            builder.setGroup(String.valueOf(information.notificationId));
            builder.setShowWhen(true);
            // defaults holds DEFAULT_SOUND only when no custom sound was found, so the custom
            // sound set further down is then the only sound source.
            builder.setDefaults(defaults);

            // Builderコンテキストの設定
            configureBuilder(builder, information);

            // Set after configureBuilder, on the notification audio stream, and only when a raw
            // resource was resolved.
            if (soundId != 0) {
                builder.setSound(Uri.parse("android.resource://com.alvilia.psxandroid/" + soundId), AudioManager.STREAM_NOTIFICATION);
            }

            Logger.debug(TAG, "nm#show ready");

            // A request code is drawn only for notifications that are actually posted.
            if (isNotificationAllowed(information)) {
                PendingIntent pendingIntent = PendingIntent.getActivity(this, nextPendingIntentId(this), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
                String tag = extractTag(information.notificationId, information.nParam);
                // Cancelling first removes the earlier notification with this tag and every
                // related id in its group, so showing id 36 replaces a posted 35, 37 or 40 with
                // the same tag.
                cancelNotification(tag, information.notificationId);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting with the tag and id of a live notification replaces that notification.
                notificationManager.notify(tag, information.notificationId, builder.build());
            } else {
                Logger.warn(TAG, "nm#show ignored");
            }

            Logger.debug(TAG, "nm#show end");
        }
    }

    /**
     * Sets the small icon and accent colour for every notification. For ids 56 to 60 it also adds
     * a vendor logo as the large icon; other ids get no large icon.
     */
    private void configureBuilder(NotificationCompat.Builder builder, GcmInformation information) {

        // Status bar icon
        builder.setSmallIcon(iconResIds.get(information.notificationId, R.drawable.drawable_pushnotification_notification));

        // Icon color of small icon on android L or higher
        builder.setColor(ContextCompat.getColor(this, R.color.gcm_icon_color));

        switch (information.notificationId) {
            case 56:
            case 57:
            case 58:
            case 59:
            case 60: {
                VendorInfo info = parseVendor(information.nParam);
                if (info != null) {
                    Bitmap bitmap = loadVendorLogo(info);
                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap);
                    }
                }
                break;
            }
        }
    }

    /**
     * Tries three sources in order: a fresh download sized from notification_min_size, the last
     * cached copy for this vendor, then the bundled default image. Each successful download
     * overwrites the cached copy, so the cache always holds the most recent logo.
     */
    private Bitmap loadVendorLogo(VendorInfo info) {
        Bitmap bitmap = downloadBitmap(info.getLogoUrl(getResources().getDimensionPixelSize(R.dimen.notification_min_size)));
        if (bitmap != null) {
            cacheBitmap(info.vendorId, bitmap);
        }
        if (bitmap == null) {
            bitmap = loadCachedBitmap(info.vendorId);
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.drawable_pushnotification_esl_default);
        }
        return bitmap;
    }

    /**
     * Fetches and decodes an image, then scales it to notification_min_size with scaleBitmap.
     * Returns null on any failure, such as a bad URL, a connect or read timeout after 30 seconds,
     * an HTTP error or undecodable data, so the caller can fall back to another source.
     */
    private Bitmap downloadBitmap(String urlSpec) {
        Logger.debug(TAG, "getBitmapFromUrl: " + urlSpec);
        InputStream iStream = null;
        try {
            URL url = new URL(urlSpec);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setDoInput(true);
            httpConnection.setUseCaches(false);
            httpConnection.setConnectTimeout(30000);
            httpConnection.setReadTimeout(30000);
            httpConnection.connect();
            iStream = httpConnection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(iStream);
            if (bitmap != null) {
                int size = getResources().getDimensionPixelSize(R.dimen.notification_min_size);
                Logger.debug(TAG, "[i]w: " + bitmap.getWidth() + " h: " + bitmap.getHeight());
                Bitmap tmp = scaleBitmap(bitmap, size);
                Logger.debug(TAG, "[o]w: " + tmp.getWidth() + " h: " + tmp.getHeight());
                // createBitmap can return the source itself when nothing changes, so the original
                // is recycled only when a distinct scaled copy comes back.
                if (tmp != bitmap) {
                    bitmap.recycle();
                }
                bitmap = tmp;
            }
            return bitmap;
        } catch (Exception e) {
            Logger.debug(TAG, e.getClass() + ":" + e.getMessage());
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                    Logger.debug(TAG, e.getClass() + ":" + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Decodes the cached PNG for fileId from the app's private files folder; returns null if the
     * folder or the file is missing or cannot be decoded.
     */
    private Bitmap loadCachedBitmap(String fileId) {
        Logger.debug(TAG, "getBitmapFromCache: " + fileId);
        String fileName = fileId + ".png";
        try {
            File folder = new File(getFilesDir(), "esl_logo_images");
            if (folder.exists()) {
                return BitmapFactory.decodeFile(new File(folder, fileName).getPath());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getClass() + ":" + e.getMessage());
        }
        return null;
    }

    /**
     * Writes the bitmap as PNG into the folder that loadCachedBitmap reads, replacing any earlier
     * file for the same vendor. Failures are logged and leave the caller's bitmap untouched. PNG
     * is lossless, so the quality argument of 100 has no effect.
     */
    private void cacheBitmap(String fileId, Bitmap bitmap) {
        String fileName = fileId + ".png";
        try {
            File folder = new File(getFilesDir(), "esl_logo_images");
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                }
            }
            File storeFile = new File(folder, fileName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(storeFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Logger.debug(TAG, e.getClass() + ":" + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Scales uniformly by the larger of the two ratios, so the shorter side ends at size and the
     * longer side exceeds it. For a 192x96 image and size 64, scaleX is 0.33 and scaleY is 0.67,
     * so the result is 128x64.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int size) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleX = (float) size / (float) width;
        float scaleY = (float) size / (float) height;
        float scale = Math.max(scaleX, scaleY);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Cancels by tag and id, using the same tag rules as extractTag, and cancels the whole group
     * when the id belongs to one.
     */
    private void cancelNotification(String tag, int notificationId) {

        Logger.debug(TAG, "nm#dismiss tag:" + tag + " id:" + notificationId);
        NotificationManager notificationManager = (NotificationManager) getSystemService(GcmNotificationService.NOTIFICATION_SERVICE);
        // Notifications without a tag key are posted without a tag
        if (tagKeys.get(notificationId) == null) {
            tag = null;
        }
        // An empty tag is turned into null so it matches what extractTag would have posted.
        if ((tag != null) && tag.isEmpty()) {
            tag = null;
        }
        // Related notification ids are cancelled together as a group
        switch (notificationId) {
            // For example, dismissing id 11 with tag "e1" removes ids 10, 11 and 12 under "e1" but
            // leaves the same ids under other tags.
            case 10:
            case 11:
            case 12: {
                notificationManager.cancel(tag, 10);
                notificationManager.cancel(tag, 11);
                notificationManager.cancel(tag, 12);
                break;
            }
            case 35:
            case 36:
            case 37:
            case 40: {
                notificationManager.cancel(tag, 35);
                notificationManager.cancel(tag, 36);
                notificationManager.cancel(tag, 37);
                notificationManager.cancel(tag, 40);
                break;
            }
            case 38:
            case 39:
            case 41:
            case 42:
            case 43: {
                notificationManager.cancel(tag, 38);
                notificationManager.cancel(tag, 39);
                notificationManager.cancel(tag, 41);
                notificationManager.cancel(tag, 42);
                notificationManager.cancel(tag, 43);
                break;
            }
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55: {
                notificationManager.cancel(tag, 47);
                notificationManager.cancel(tag, 48);
                notificationManager.cancel(tag, 49);
                notificationManager.cancel(tag, 50);
                notificationManager.cancel(tag, 51);
                notificationManager.cancel(tag, 52);
                notificationManager.cancel(tag, 53);
                notificationManager.cancel(tag, 54);
                notificationManager.cancel(tag, 55);
                break;
            }
            // default
            default: {
                // Ids outside every group, including unknown ones, cancel only themselves.
                notificationManager.cancel(tag, notificationId);
                break;
            }
        }
    }

    /**
     * Removes every notification posted by this app, not only those posted by this service.
     */
    public void dismissAll() {
        Logger.debug(TAG, "nm#dismissAll");
        NotificationManager notificationManager = (NotificationManager) getSystemService(GcmNotificationService.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
