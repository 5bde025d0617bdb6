/*
 * An empty class with no fields or methods, so it carries no settings.
 */
package vision.barcode;

public class ZoomSuggestionOptions {
}
