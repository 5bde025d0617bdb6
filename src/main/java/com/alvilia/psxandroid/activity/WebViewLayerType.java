/*
 * The three layer-type choices a sub web view can be given.
 */
package com.alvilia.psxandroid.activity;

/** How a sub web view draws: its layer type. */
enum WebViewLayerType {
    software,
    hardware,
    none,
}
