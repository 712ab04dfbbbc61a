/*
 * Callbacks for a permission request: all granted, some refused, or rationale needed.
 */
package com.fennovel.app.common;

import java.util.List;

public interface PermissionListener {

    /**
     * 授权成功
     */
    void onGranted();

    void onDenied(List<String> deniedPermission);

    void onShouldShowRationale(List<String> deniedPermission);
}
