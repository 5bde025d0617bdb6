/*
 * Extends React Native's editable text so the keyboard can insert GIFs. setOnChangeGifImage stores
 * a flag and registers or clears a receive-content listener. onCreateInputConnection reads the
 * same flag to advertise image/gif and wrap the connection for committed content. Received content
 * whose items carry a URI is turned into a GifChangeEvent for JavaScript. Other items are handed
 * back for default handling. The flag affects only input connections created after it changes.
 */
package zalvonix;

import android.content.ClipData;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.views.textinput.ReactEditText;

public class GifTextInputView extends ReactEditText {

    private boolean gifEnabled = false;
  
    public GifTextInputView(Context context) {
        super(context);
    }

    private static boolean hasUri(ClipData.Item item) {
        return item.getUri() != null;
    }
    
    private ContentInfoCompat handleReceivedContent(
            View view, 
            ContentInfoCompat payload
    ) {
        
        // partition puts items with a non-null URI in first and the rest in second; either side is
        // null when it would be empty.
        Pair<ContentInfoCompat, ContentInfoCompat> split = payload.partition(GifTextInputView::hasUri);
        ContentInfoCompat uriContent = split.first;
        ContentInfoCompat remaining = split.second;

        if (uriContent != null) {
            ClipData clip = uriContent.getClip();
            // Only the first URI item is reported, and any further URI items are consumed without
            // an event.
            String uri = clip != null ? clip.getItemAt(0).getUri().toString() : null;
            if (uri != null) {
                // Get ReactContext
                ReactContext context = (ReactContext) getContext();
                // Get EventDispatcher
                EventDispatcher dispatcher = UIManagerHelper.getEventDispatcherForReactTag(context, getId());
                // Invoke event dispatcher
                if (dispatcher != null) {
                    dispatcher.dispatchEvent(new GifChangeEvent(UIManagerHelper.getSurfaceId(context), getId(), uri));
                }
            }
        }
        // Returning null tells the platform that everything was consumed; otherwise the non-URI
        // items, such as plain text, get the default handling.
        return remaining;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection superConnection = super.onCreateInputConnection(outAttrs);
        
        if (!gifEnabled) {
            return superConnection;
        }

        // Extend outAttrs with available content types
        EditorInfoCompat.setContentMimeTypes(outAttrs, new String[] { "image/gif" });
        // Wrap the connection so it can accept committed content
        return superConnection != null ? InputConnectionCompat.createWrapper(this, superConnection, outAttrs) : null;
    }
    
    public void setOnChangeGifImage(boolean value) {
        gifEnabled = value;
        
        if (value) {
            String[] MIME_TYPES = new String[] { "image/gif" };
            // The listener receives content only for the listed MIME type, matching what
            // onCreateInputConnection advertises.
            ViewCompat.setOnReceiveContentListener(this, MIME_TYPES, this::handleReceivedContent);
        } 
        else { // (re)set to null to disable onReceiveContentListener
            ViewCompat.setOnReceiveContentListener(this, null, null);
        }
    }
    
}
