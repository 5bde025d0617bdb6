/*
 * Holds the web view screen's runtime flags, status numbers, launch values, cache path and image
 * data as public mutable fields, and carries them through a Parcel. Parcel stores values with no
 * names, so writeToParcel and the private Parcel constructor must handle the fields in the same
 * order and with the same types. They currently agree, field by field. Booleans travel as one byte
 * each, strings and the Uri may be null, and toString renders the fields as label[value] pairs.
 */
package com.alvilia.psxandroid.activity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class WebviewActivityData implements Parcelable {
    // Runtime Flags
    public boolean pageLoadFinished = false; // isPageLoadFinished
    public boolean pageLoadError = false; // isPageLoadError
    public boolean launch = false; // isLaunch
    public boolean signinProcessing = false; // isSigninProcessing
    public boolean signinAsAnotherUserProcessing = false; // isSigninAsAnotherUserProcessing
    public boolean twitterProcessing = false; // isTwitterProcessing
    public boolean firstConnection = true; // isFirstConnection
    public boolean uploading = false; // isUploading
    public boolean extraFlag = false;
    public boolean inhibitImageResultCallback = false;
    public boolean holdNotifyLaunchInfo = false; // isHoldNotifyLaunchInfo
    public boolean memoryOut = false; // isMemoryOut
    public boolean needForthAuth = false; // isNeedForthAuth
    public boolean connectPending = false; // a console connect waits for the page's load
    public boolean loadTimedOut = false; // the page's load timed out
    public boolean signoutRequested = false; // the page asked for a sign-out

    // Status
    public int signinStatus = 0; // sign-in status
    public int jsonType = 0; // jsonType
    /**
     * This is a long, so it is written with writeLong and read with readLong. Changing its type
     * means changing both sides.
     */
    public long limitHeapSize = 0; // Limit Heap size.
    public int groupMessageRequestId = 0; // groupMessageRequestId

    // Launch values
    public String appEvent = "";
    /**
     * Some string fields default to "" and others to null. writeString and readString carry null
     * through, so code reading these fields must allow for null.
     */
    public String launchUrl = null; // LaunchURL
    public String topJsonUrl = "http://start.example/app/top.json";
    public String jsonWebTopUrl = ""; // jsonWebTopUrl
    /**
     * Until a real address is stored, the default is the blank page.
     */
    public String url = "about:blank";
    public String launchType = "";
    public String notificationKind = "";
    public String notificationOnlineId = "";
    public String notificationBadge = null; // notificationBadge
    public String notificationLocArgs = null; // notificationLocArgs
    public String launchVariousView = null; // launchVariousView
    public String launchFromOther = null; // launchFromOther

    // WebVersion
    public float jsonWebVersion = 0f;
    public String appCachePath = null; // App Cache Directory
    public String base64Image = null; // mBase64Image
    /**
     * This is sent with writeParcelable, which also accepts null. It is read last, so it must stay
     * the last value written.
     */
    public Uri cameraImageUri = null;

    /**
     * Gives every field the default shown in its declaration.
     */
    public WebviewActivityData(){

    }

    /**
     * Reads in exactly the order writeToParcel writes. Inserting, removing or reordering a field
     * on only one side shifts every later read onto the wrong bytes.
     */
    private WebviewActivityData(Parcel parcel) {
        // Get data from parcel
        pageLoadFinished = parcel.readByte() == 1;
        pageLoadError = parcel.readByte() == 1;
        launch = parcel.readByte() == 1;
        signinProcessing = parcel.readByte() == 1;
        signinAsAnotherUserProcessing = parcel.readByte() == 1;
        twitterProcessing = parcel.readByte() == 1;
        firstConnection = parcel.readByte() == 1;
        uploading = parcel.readByte() == 1;
        extraFlag = parcel.readByte() == 1;
        inhibitImageResultCallback = parcel.readByte() == 1;
        holdNotifyLaunchInfo = parcel.readByte() == 1;
        memoryOut = parcel.readByte() == 1;
        needForthAuth = parcel.readByte() == 1;
        connectPending = parcel.readByte() == 1;
        loadTimedOut = parcel.readByte() == 1;
        signoutRequested = parcel.readByte() == 1;
        signinStatus = parcel.readInt();
        jsonType = parcel.readInt();
        limitHeapSize = parcel.readLong();
        groupMessageRequestId = parcel.readInt();
        appEvent = parcel.readString();
        launchUrl = parcel.readString();
        topJsonUrl = parcel.readString();
        jsonWebTopUrl = parcel.readString();
        url = parcel.readString();

        // Get Launch data
        launchType = parcel.readString();
        notificationKind = parcel.readString();
        notificationOnlineId = parcel.readString();
        notificationBadge = parcel.readString(); // notificationBadge
        notificationLocArgs = parcel.readString(); // notificationLocArgs
        launchVariousView = parcel.readString(); // launchVariousView
        launchFromOther = parcel.readString(); // launchFromOther

        // Get WebVersion
        jsonWebVersion = parcel.readFloat();

        // Get App cache path and image data
        appCachePath = parcel.readString();
        base64Image = parcel.readString();
        // The loader is handed to readParcelable so it can resolve the class of the stored
        // Parcelable.
        ClassLoader classLoader = WebviewActivityData.class.getClassLoader();
        cameraImageUri = parcel.readParcelable(classLoader);
    }

    /**
     * Android rebuilds Parcelable objects through a static field named CREATOR. createFromParcel
     * passes the parcel through parseParcel to the private constructor. newArray passes the size
     * to newWebviewArray, which returns a typed array with null entries.
     */
    public static final Parcelable.Creator<WebviewActivityData> CREATOR = new Parcelable.Creator() {
        public WebviewActivityData parseParcel(Parcel in) {
            return new WebviewActivityData(in);
        }
        public WebviewActivityData[] newWebviewArray(int size) {
            return new WebviewActivityData[size];
        }

        @Override
        public Object[] newArray(int i) {
            return newWebviewArray(i);
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return parseParcel(parcel);
        }
    };

    @Override
    public int describeContents() {
        // Zero marks the contents as holding no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each flag becomes 1 or 0, matching the == 1 test on the read side. The write order below
        // is the contract the constructor depends on.
        out.writeByte((byte) (pageLoadFinished ? 1 : 0));
        out.writeByte((byte) (pageLoadError ? 1 : 0));

        out.writeByte((byte) (launch ? 1 : 0));
        out.writeByte((byte) (signinProcessing ? 1 : 0));
        out.writeByte((byte) (signinAsAnotherUserProcessing ? 1 : 0));
        out.writeByte((byte) (twitterProcessing ? 1 : 0));
        out.writeByte((byte) (firstConnection ? 1 : 0));
        out.writeByte((byte) (uploading ? 1 : 0));
        out.writeByte((byte) (extraFlag ? 1 : 0));
        out.writeByte((byte) (inhibitImageResultCallback ? 1 : 0));
        out.writeByte((byte) (holdNotifyLaunchInfo ? 1 : 0));
        out.writeByte((byte) (memoryOut ? 1 : 0));
        out.writeByte((byte) (needForthAuth ? 1 : 0));
        out.writeByte((byte) (connectPending ? 1 : 0));
        out.writeByte((byte) (loadTimedOut ? 1 : 0));
        out.writeByte((byte) (signoutRequested ? 1 : 0));
        out.writeInt(signinStatus);
        out.writeInt(jsonType);
        out.writeLong(limitHeapSize);
        out.writeInt(groupMessageRequestId);
        out.writeString(appEvent);
        out.writeString(launchUrl);
        out.writeString(topJsonUrl);
        out.writeString(jsonWebTopUrl);
        out.writeString(url);
        // Write Launch Data
        out.writeString(launchType);
        out.writeString(notificationKind);
        out.writeString(notificationOnlineId);
        out.writeString(notificationBadge);
        out.writeString(notificationLocArgs);
        out.writeString(launchVariousView);
        out.writeString(launchFromOther);
        // Write WebVersion
        out.writeFloat(jsonWebVersion);
        // Write App cache path and image data
        out.writeString(appCachePath);
        out.writeString(base64Image);
        // A flags value of 0 is passed to the nested write, so the parent's flags are not
        // forwarded to the Uri.
        out.writeParcelable(cameraImageUri, 0);
    }

    @Override
    public String toString() {
        // A single concatenated expression is appended, so the buffer holds one string. Null
        // strings and a null Uri print as "null" inside the brackets.
        StringBuffer buffer = new StringBuffer();
        buffer.append(
                "mIsPageLoadFinished[" + this.pageLoadFinished + "]," +
                "mIsPageLoadError[" + this.pageLoadError + "]," +
                "mIsLaunch[" + this.launch + "]," +
                "mIsSigninProcessing[" + this.signinProcessing + "]," +
                "mIsSigninAsAnotherUserProcessing[" + this.signinAsAnotherUserProcessing + "]," +
                "mIsTwitterProcessing[" + this.twitterProcessing + "]," +
                "mIsFirstConnection[" + this.firstConnection + "]," +
                "mIsUploading[" + this.uploading + "]," +
                "mInhibitImageResultCallback[" + this.inhibitImageResultCallback + "]," +
                "mIsHoldNotifyLaunchInfo[" + this.holdNotifyLaunchInfo + "]," +
                "mIsMemoryOut[" + this.memoryOut + "]," +
                "mIsNeedForthAuth[" + this.needForthAuth + "]," +
                "mSigninStatus[" + this.signinStatus + "]," +
                "mJsonType[" + this.jsonType + "]," +
                "mLimitHeapSize[" + this.limitHeapSize + "]," +
                "mGroupMessageRequestId[" + this.groupMessageRequestId + "]," +
                "mAppEvent[" + this.appEvent + "]," +
                "mLaunchUrl[" + this.launchUrl + "]," +
                "mTopJsonUrl[" + this.topJsonUrl + "]," +
                "mJsonWebTopUrl[" + this.jsonWebTopUrl + "]," +
                "mUrl[" + this.url + "]," +
                "mLaunchType[" + this.launchType + "]," +
                "mNotificationKind[" + this.notificationKind + "]," +
                "mNotificationOnlineId[" + this.notificationOnlineId + "]," +
                "mNotificationBadge[" + this.notificationBadge + "]," +
                "mNotificationLocArgs[" + this.notificationLocArgs + "]," +
                "mLaunchVariousView[" + this.launchVariousView + "]," +
                "mLaunchFromOther[" + this.launchFromOther + "]," +
                "mJsonWebVersion[" + this.jsonWebVersion + "]," +
                "mCameraImageUri[" + this.cameraImageUri + "]," +
                "mAppCachePath[" + this.appCachePath + "]," +
                "mBase64Image[" + this.base64Image + "]"
        );
        return buffer.toString();
    }
}
