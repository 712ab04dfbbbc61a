/*
 * Reports when panorama loading begins, ends with a file path, or fails.
 */
package com.fennovel.map.listener;

public interface OnPanoramaReadyCallback {
    void onLoadPanoramaBegin();
    void onLoadPanoramaEnd(String filePath);
    void onLoadPanoramaError(String error);
}
