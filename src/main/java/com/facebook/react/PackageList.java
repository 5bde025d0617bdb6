/*
 * Lists the React Native packages the app's React host loads. The core package comes first, then
 * one package for each native library. Every call builds a new list of new instances.
 */
package com.facebook.react;

import app.device.SystemInfoPackage;
import app.permissions.PermissionsPackage;

import focus.input.FocusPackage;

import com.draratro.sie.react.ocr.OcrCameraPackage;
import com.facebook.react.shell.MainReactPackage;
import com.ralverio.message.MessagePackage;
import com.ralverio.party.PartyCorePackage;
import com.ralverio.ssowebview.SsoWebViewPackage;
import com.shopify.reactnative.flash_list.ReactNativeFlashListPackage;

import io.branch.rnbranch.RNBranchPackage;
import io.invertase.firebase.app.ReactNativeFirebaseAppPackage;
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingPackage;

import org.wonday.orientation.OrientationPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What React Native's autolinking generates from package.json: the core package and one package
 * for each React Native library with Android code, the npm ones and the in-house ones of this tree.
 */
public class PackageList {
    /**
     * The host is not kept, and the list depends on nothing passed in.
     */
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        // Copied into an ArrayList because Arrays.asList is fixed-size, so a caller can still add
        // or remove packages.
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new ReactNativeFlashListPackage(),
                new RNBranchPackage(),
                new ReactNativeFirebaseAppPackage(),
                new ReactNativeFirebaseMessagingPackage(),
                new OrientationPackage(),
                new PermissionsPackage(),
                new SystemInfoPackage(),
                new FocusPackage(),
                new MessagePackage(),
                new SsoWebViewPackage(),
                new PartyCorePackage(),
                new OcrCameraPackage()));
    }
}
