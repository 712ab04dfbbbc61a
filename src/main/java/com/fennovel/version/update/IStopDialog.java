/*
 * A single-method callback; implementers act inside stopDialog.
 */
package com.fennovel.version.update;

/**
 * 更新对话框关闭时的回调
 */
public interface IStopDialog {
    void stopDialog();
}
