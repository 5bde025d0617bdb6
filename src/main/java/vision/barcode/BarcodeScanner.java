/*
 * The barcode scanner contract. process turns an InputImage into a Task that yields the detected
 * Barcode objects, close ends the scanner's use, and Featured reports its features.
 */
package vision.barcode;

import app.result.Featured;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.List;

import com.google.android.gms.tasks.Task;

public interface BarcodeScanner extends Closeable, LifecycleObserver, Featured {

    /**
     * Bound to ON_DESTROY, so a scanner registered as a lifecycle observer is closed when that
     * lifecycle is destroyed. This close declares no IOException.
     */
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();

    Task<List<Barcode>> process(InputImage reporter);
}
