/*
 * Callback interface for reporting when an update starts, finishes, fails or is canceled.
 */
package com.zalvaren.cityguide.ui.helper;

public interface UpdateNotifier {
    void updateStarted();
    void updateFinished();
    void updateFailed();
    void updateCanceled();
}
