/*
 * React Native calls these two factory methods: one native module per media feature and no view
 * managers.
 */
package media;

import com.draratro.sie.metropolis.image.ThumbnailImageCreator;
import com.ralverio.exiftool.ExifToolModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The media modules (image creation and metadata) for React Native.
 */
public class MediaReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call creates new instances bound to the given context. Arrays.asList gives a
        // fixed-size list, so callers cannot add to it.
        return Arrays.<NativeModule>asList(
                new ThumbnailImageCreator(reactContext),
                new ExifToolModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // This package supplies no native UI components.
        return Collections.emptyList();
    }
}
