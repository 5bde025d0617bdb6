/*
 * Read-only view of a detected barcode: its bounding box, corner points, format code, raw value
 * and value-type code.
 */
package barcode;

import android.graphics.Point;
import android.graphics.Rect;

public interface ScanResult {
    Rect getBounds();
    Point[] getCornerPoints();
    int getFormat();
    String getValue();
    int getValueType();
}
