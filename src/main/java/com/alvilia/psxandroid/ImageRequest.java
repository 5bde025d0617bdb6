/*
 * Mutable holder of one image request with no checks of its own. The text fields and the map start
 * null and the sizes 0, and the map is kept as given, so later changes to it show through
 * getParameters. Its type, url and two sizes are the same four values that
 * GroupMessageImages.getId and ImageCache.find take.
 */
package com.alvilia.psxandroid;

import java.util.Map;

/** The page's request for an image: its url and request parameters, its type and the largest size wanted. */
public class ImageRequest {

    private String type;
    private String url;
    private int maxWidth;
    private int maxHeight;
    private Map<String, String> parameters;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
