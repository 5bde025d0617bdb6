/*
 * Routes each command url from the page to one overridable hook. handleInternalAction first asks
 * isIndicateIgnored whether to drop the url, then reads the command from the url's host, records
 * the url in lastActionUrl, starts a short or long hold, and finally switches on the command.
 * Every hook is empty here, and so are the repeat check and both holds. A subclass therefore
 * decides both what each command does and how repeats are held. Because the hold starts before the
 * hook is called, it is already in place while the hook is still working.
 */
package com.alvilia.psxandroid;

import android.net.Uri;
import android.webkit.WebChromeClient;

/**
 * The page's commands to the app: the page calls alert("scecompcall://COMMAND?QUERY"), the screen's
 * chrome client hands the message to handleInternalAction, which calls the hook of that command
 * with the whole url. A command is the hook's name ("internalActionSignin" takes "signin"); the
 * routing commands of SelectActivity (launchMainView, showMainView, launchSubView ...) go to
 * openSelectActivity. A repeat of the command being handled within the hold time is dropped, and a
 * command without a name or of no hook is ignored. A hook that has answered the page clears
 * lastActionUrl. The second screen's page sends its own commands the same way
 * (alert("scepsapp2ndscreenex://COMMAND?QUERY")).
 */
public abstract class BaseWebChromeClient extends WebChromeClient {

    /**
     * Starts as "" and afterwards holds the url of the latest command that passed the checks in
     * handleInternalAction. It is written before the hook runs, so the hook can read it, and a
     * command that matches no hook still replaces it.
     */
    protected String lastActionUrl = "";

    /** Before each command. */
    protected void prepareInternalAction() {
    }

    protected void handleInternalAction(String url) {
        // The repeat check comes first, so a dropped url changes neither lastActionUrl nor any
        // hold; in this class it never drops anything.
        if (isIndicateIgnored(url)) {
            return;
        }
        String command = Uri.parse(url).getHost();
        // A url for which getHost gives null ends here, before lastActionUrl or any hold is
        // touched.
        if (command == null) {
            return;
        }
        // Set before the hook is called, so the hook sees its own url here; the rule that an
        // answering hook clears it depends on this order.
        lastActionUrl = url;
        // The prefix test is case-sensitive and looks at the command alone. "launchSubView",
        // "showMainView", "openUri" and "openSelectActivityFromUrl" get the long hold, while
        // "onUpdateStart" or "takePicture" get the short one, as does any host that matches no
        // case below.
        if (command.startsWith("launch") || command.startsWith("show") || command.startsWith("open")) {
            // Runs before the hook, so the longer hold already covers a hook that opens another
            // screen.
            holdIndicateLong();
        } else {
            holdIndicate();
        }
        // String cases match exactly, case included, so "Signin" reaches no hook. There is no
        // default, so an unknown command ends here after it has already been recorded and held.
        switch (command) {
            case "signin":
                internalActionSignin(url);
                break;
            case "signout":
                internalActionSignout(url);
                break;
            case "isSignin":
                internalActionIsSignin(url);
                break;
            case "setTitleIds":
                internalActionSetTitleIds(url);
                break;
            case "getToken":
                internalActionGetToken(url);
                break;
            case "getOnlineId":
                internalActionGetOnlineId(url);
                break;
            case "startTakeVoice":
                internalActionStartTakeVoice(url);
                break;
            case "stopTakeVoice":
                internalActionStopTakeVoice(url);
                break;
            case "setPlayVoice":
                internalActionSetPlayVoice(url);
                break;
            case "startPlayVoice":
                internalActionStartPlayVoice(url);
                break;
            case "stopPlayVoice":
                internalActionStopPlayVoice(url);
                break;
            case "takePicture":
                internalActionTakePicture(url);
                break;
            case "takeEditPicture":
                internalActionTakeEditPicture(url);
                break;
            case "selectPhoto":
                internalActionSelectPhoto(url);
                break;
            case "selectEditPhoto":
                internalActionSelectEditPhoto(url);
                break;
            case "setBrightnessMax":
                internalActionSetBrightnessMax(url);
                break;
            case "resetBrightness":
                internalActionResetBrightness(url);
                break;
            // "launchBrowser" and "launchSecondScreen" below start with "launch", so they get the
            // long hold even though they are not routing commands.
            case "launchBrowser":
                internalActionLaunchBrowser(url);
                break;
            case "requestOperation":
                internalActionRequestOperation(url);
                break;
            case "launchSecondScreen":
                internalActionLaunchSecondScreen(url);
                break;
            case "saveFile":
                internalActionSaveFile(url);
                break;
            case "getSaveFile":
                internalActionGetSaveFile(url);
                break;
            case "deleteSaveFile":
                internalActionDeleteSaveFile(url);
                break;
            case "getOrbisInfo":
                internalActionGetOrbisInfo(url);
                break;
            case "delegate":
                internalActionDelegate(url);
                break;
            // From here the cases call hooks without the internalAction prefix. Each case string
            // still calls the hook of the same name, apart from the routing group and the
            // second-screen commands.
            case "sendServerEnvironment":
                sendServerEnvironment(url);
                break;
            case "reloadPage":
                reloadPage(url);
                break;
            case "sendAccountInfo":
                sendAccountInfo(url);
                break;
            case "clearWebView":
                clearWebView(url);
                break;
            case "sendHmacSha1":
                sendHmacSha1(url);
                break;
            case "checkNetworkConnected":
                checkNetworkConnected(url);
                break;
            case "checkNetworkSettings":
                checkNetworkSettings(url);
                break;
            // All eleven routing names call one hook with the same url, so openSelectActivity has
            // to read the host again to tell, say, launchSubView from showMainView.
            case "openSelectActivity":
            case "launchMainViewFromOtherApp":
            case "launchMainViewForUserProfile":
            case "launchMainViewForMyProfile":
            case "launchMainViewFromPushNotification":
            case "launchMainView":
            case "showMainView":
            case "launchSubView":
            case "showSubView":
            case "launchInAppView":
            case "launchVariousView":
                openSelectActivity(url);
                break;
            // Has a hook of its own despite sharing the "openSelectActivity" prefix; as an "open"
            // command it too gets the long hold.
            case "openSelectActivityFromUrl":
                openSelectActivityFromUrl(url);
                break;
            case "onUpdateStart":
                onUpdateStart(url);
                break;
            case "onUpdateProgress":
                onUpdateProgress(url);
                break;
            case "onUpdateResult":
                onUpdateResult(url);
                break;
            case "changeLanguage":
                changeLanguage(url);
                break;
            case "startApplication":
                startApplication(url);
                break;
            case "sendFriendRequest":
                sendFriendRequest(url);
                break;
            case "canSendFriendRequest":
                canSendFriendRequest(url);
                break;
            case "checkInstalled":
                checkInstalled(url);
                break;
            case "getNativeVersion":
                getNativeVersion(url);
                break;
            case "resizeImage":
                resizeImage(url);
                break;
            case "getGroupMessageImage":
                getGroupMessageImage(url);
                break;
            case "destroyImageLoader":
                destroyImageLoader(url);
                break;
            case "setFlag":
                setFlag(url);
                break;
            case "getTwitchPlatformKey":
                getTwitchPlatformKey(url);
                break;
            case "saveImage":
                saveImage(url);
                break;
            case "handleGetNotificationSetting":
                handleGetNotificationSetting(url);
                break;
            case "handleSetNotificationSetting":
                handleSetNotificationSetting(url);
                break;
            case "isFbOauthed":
                isFbOauthed(url);
                break;
            case "getFbAccessToken":
                getFbAccessToken(url);
                break;
            case "releaseFbOauth":
                releaseFbOauth(url);
                break;
            case "isTwitterOauthed":
                isTwitterOauthed(url);
                break;
            case "oauthTwitter":
                oauthTwitter(url);
                break;
            case "releaseTwitterOauth":
                releaseTwitterOauth(url);
                break;
            case "getTweet":
                getTweet(url);
                break;
            case "getTwitterUserName":
                getTwitterUserName(url);
                break;
            case "getDeviceToken":
                getDeviceToken(url);
                break;
            case "takeScreenShot":
                takeScreenShot(url);
                break;
            case "isRemotePlayAvailable":
                isRemotePlayAvailable(url);
                break;
            case "launchUri":
                launchUri(url);
                break;
            case "getDeviceConfiguration":
                getDeviceConfiguration(url);
                break;
            case "launchApp":
                launchApp(url);
                break;
            case "removeNotification":
                removeNotification(url);
                break;
            case "removeNotificationById":
                removeNotificationById(url);
                break;
            case "setFadeSettings":
                setFadeSettings(url);
                break;
            case "setDelayTime":
                setDelayTime(url);
                break;
            case "handlePageStatus":
                handlePageStatus(url);
                break;
            case "returnYoutubeApiKey":
                returnYoutubeApiKey(url);
                break;
            case "openYoutubePlayer":
                openYoutubePlayer(url);
                break;
            case "openVideoPlayer":
                openVideoPlayer(url);
                break;
            case "openDailymotionPlayer":
                openDailymotionPlayer(url);
                break;
            case "returnOrientation":
                returnOrientation(url);
                break;
            case "setOrientation":
                setOrientation(url);
                break;
            case "saveCacheFile":
                saveCacheFile(url);
                break;
            case "returnCacheFile":
                returnCacheFile(url);
                break;
            case "returnRotation":
                returnRotation(url);
                break;
            case "openInAppBrowser":
                openInAppBrowser(url);
                break;
            case "openInAppView":
                openInAppView(url);
                break;
            case "onReservedY":
                onReservedY(url);
                break;
            case "onReservedZ":
                onReservedZ(url);
                break;
            case "takeVoucherCode":
                takeVoucherCode(url);
                break;
            case "trackEvent":
                trackEvent(url);
                break;
            case "setWhiteList":
                setWhiteList(url);
                break;
            case "returnLaunchFrom":
                returnLaunchFrom(url);
                break;
            case "onReservedBe":
                onReservedBe(url);
                break;
            case "takeSignInCode":
                takeSignInCode(url);
                break;
            case "returnCanUseCamera":
                returnCanUseCamera(url);
                break;
            case "insertStaticStorage":
                insertStaticStorage(url);
                break;
            case "getStaticStorage":
                getStaticStorage(url);
                break;
            case "deleteStaticStorage":
                deleteStaticStorage(url);
                break;
            case "clearStaticStorage":
                clearStaticStorage(url);
                break;
            case "getChihiroHashedAccountId":
                getChihiroHashedAccountId(url);
                break;
            case "setUserProfile":
                setUserProfile(url);
                break;
            case "getUserProfile":
                getUserProfile(url);
                break;
            case "isTtsEnabled":
                isTtsEnabled(url);
                break;
            case "getDate":
                getDate(url);
                break;
            case "getTime2":
                getTime2(url);
                break;
            case "getRhqUrl":
                getRhqUrl(url);
                break;
            case "isInMultiWindowMode":
                isInMultiWindowMode(url);
                break;
            case "notifyCancel":
                notifyCancel(url);
                break;
            // the second screen's page (scepsapp2ndscreenex://)
            case "pageIndicate":
                // The hook's name differs from the command ("pageIndicate" calls onPageIndicate),
                // so a new second-screen command needs both a case and an on-prefixed hook.
                onPageIndicate(url);
                break;
            // "openUri" starts with "open", so unlike the other second-screen commands it gets the
            // long hold.
            case "openUri":
                onOpenUri(url);
                break;
            case "isValidUri":
                onIsValidUri(url);
                break;
            // Kept apart from "takePicture" and "selectPhoto" above: the trailing 2 picks
            // onTakePicture2 and onSelectPhoto2 instead of the internalAction hooks.
            case "takePicture2":
                onTakePicture2(url);
                break;
            case "selectPhoto2":
                onSelectPhoto2(url);
                break;
            case "setSleepPrevention":
                onSetSleepPrevention(url);
                break;
        }
    }

    /** The second screen's page is ready for the app's script and values. */
    protected void onPageIndicate(String url) {
    }

    /**
     * Like every hook in this class it is empty, so the command does nothing until a subclass
     * overrides it.
     */
    protected void onOpenUri(String url) {
    }

    protected void onIsValidUri(String url) {
    }

    protected void onTakePicture2(String url) {
    }

    protected void onSelectPhoto2(String url) {
    }

    protected void onSetSleepPrevention(String url) {
    }

    /** Whether the url repeats the command still being handled. */
    protected boolean isIndicateIgnored(String url) {
        // Never drops a url here. An override that returns true for a repeat makes
        // handleInternalAction return before it records or holds anything.
        return false;
    }

    /** Holds repeats of the command for a short time. */
    protected void holdIndicate() {
    }

    /** Holds repeats of a command that opens another screen for longer. */
    protected void holdIndicateLong() {
    }

    /**
     * The internalAction hooks, and the plainer-named ones after them, all take the full command
     * url and are empty. The page gets no answer to a command unless a subclass overrides its
     * hook.
     */
    protected void internalActionSignin(String url) {
    }

    protected void internalActionSignout(String url) {
    }

    protected void internalActionIsSignin(String url) {
    }

    protected void internalActionSetTitleIds(String url) {
    }

    protected void internalActionGetToken(String url) {
    }

    protected void internalActionGetOnlineId(String url) {
    }

    protected void internalActionStartTakeVoice(String url) {
    }

    protected void internalActionStopTakeVoice(String url) {
    }

    protected void internalActionSetPlayVoice(String url) {
    }

    protected void internalActionStartPlayVoice(String url) {
    }

    protected void internalActionStopPlayVoice(String url) {
    }

    protected void internalActionTakePicture(String url) {
    }

    protected void internalActionTakeEditPicture(String url) {
    }

    protected void internalActionSelectPhoto(String url) {
    }

    protected void internalActionSelectEditPhoto(String url) {
    }

    protected void internalActionSetBrightnessMax(String url) {
    }

    protected void internalActionResetBrightness(String url) {
    }

    protected void internalActionLaunchBrowser(String url) {
    }

    protected void internalActionRequestOperation(String url) {
    }

    protected void internalActionLaunchSecondScreen(String url) {
    }

    protected void internalActionSaveFile(String url) {
    }

    protected void internalActionGetSaveFile(String url) {
    }

    protected void internalActionDeleteSaveFile(String url) {
    }

    protected void internalActionGetOrbisInfo(String url) {
    }

    protected void internalActionDelegate(String url) {
    }

    protected void sendServerEnvironment(String url) {
    }

    protected void reloadPage(String url) {
    }

    protected void sendAccountInfo(String url) {
    }

    protected void clearWebView(String url) {
    }

    protected void sendHmacSha1(String url) {
    }

    protected void checkNetworkConnected(String url) {
    }

    protected void checkNetworkSettings(String url) {
    }

    /**
     * Every one of the eleven commands that reach this hook starts with launch, show or open, so
     * an override always runs with the long hold already started.
     */
    protected void openSelectActivity(String url) {
    }

    protected void openSelectActivityFromUrl(String url) {
    }

    protected void onUpdateStart(String url) {
    }

    protected void onUpdateProgress(String url) {
    }

    protected void onUpdateResult(String url) {
    }

    protected void changeLanguage(String url) {
    }

    protected void startApplication(String url) {
    }

    protected void sendFriendRequest(String url) {
    }

    protected void canSendFriendRequest(String url) {
    }

    protected void checkInstalled(String url) {
    }

    protected void getNativeVersion(String url) {
    }

    protected void resizeImage(String url) {
    }

    protected void getGroupMessageImage(String url) {
    }

    protected void destroyImageLoader(String url) {
    }

    protected void setFlag(String url) {
    }

    protected void getTwitchPlatformKey(String url) {
    }

    protected void saveImage(String url) {
    }

    protected void handleGetNotificationSetting(String url) {
    }

    protected void handleSetNotificationSetting(String url) {
    }

    protected void isFbOauthed(String url) {
    }

    protected void getFbAccessToken(String url) {
    }

    protected void releaseFbOauth(String url) {
    }

    protected void isTwitterOauthed(String url) {
    }

    protected void oauthTwitter(String url) {
    }

    protected void releaseTwitterOauth(String url) {
    }

    protected void getTweet(String url) {
    }

    protected void getTwitterUserName(String url) {
    }

    protected void getDeviceToken(String url) {
    }

    protected void takeScreenShot(String url) {
    }

    protected void isRemotePlayAvailable(String url) {
    }

    protected void launchUri(String url) {
    }

    protected void getDeviceConfiguration(String url) {
    }

    protected void launchApp(String url) {
    }

    protected void removeNotification(String url) {
    }

    protected void removeNotificationById(String url) {
    }

    protected void setFadeSettings(String url) {
    }

    protected void setDelayTime(String url) {
    }

    protected void handlePageStatus(String url) {
    }

    protected void returnYoutubeApiKey(String url) {
    }

    protected void openYoutubePlayer(String url) {
    }

    protected void openVideoPlayer(String url) {
    }

    protected void openDailymotionPlayer(String url) {
    }

    protected void returnOrientation(String url) {
    }

    protected void setOrientation(String url) {
    }

    protected void saveCacheFile(String url) {
    }

    protected void returnCacheFile(String url) {
    }

    protected void returnRotation(String url) {
    }

    protected void openInAppBrowser(String url) {
    }

    protected void openInAppView(String url) {
    }

    protected void onReservedY(String url) {
    }

    protected void onReservedZ(String url) {
    }

    protected void takeVoucherCode(String url) {
    }

    protected void trackEvent(String url) {
    }

    protected void setWhiteList(String url) {
    }

    protected void returnLaunchFrom(String url) {
    }

    protected void onReservedBe(String url) {
    }

    protected void takeSignInCode(String url) {
    }

    protected void returnCanUseCamera(String url) {
    }

    protected void insertStaticStorage(String url) {
    }

    protected void getStaticStorage(String url) {
    }

    protected void deleteStaticStorage(String url) {
    }

    protected void clearStaticStorage(String url) {
    }

    protected void getChihiroHashedAccountId(String url) {
    }

    protected void setUserProfile(String url) {
    }

    protected void getUserProfile(String url) {
    }

    protected void isTtsEnabled(String url) {
    }

    protected void getDate(String url) {
    }

    protected void getTime2(String url) {
    }

    protected void getRhqUrl(String url) {
    }

    protected void isInMultiWindowMode(String url) {
    }

    /**
     * Last of the page's hooks. A new command needs a case in handleInternalAction as well as a
     * hook, since nothing else maps command names to hooks.
     */
    protected void notifyCancel(String url) {
    }
}
