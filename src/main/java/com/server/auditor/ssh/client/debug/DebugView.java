/*
 * Declares the screen callbacks a Moxy presenter can invoke: toggling loading, progress, refresh,
 * list and empty-state visibility, enabling the button, setting the switch, clearing input, hiding
 * the keyboard, showing a snackbar or retry, and closing the screen, plus a static helper that can
 * blank the snackbar message.
 */
package com.server.auditor.ssh.client.debug;

import moxy.MvpView;

public interface DebugView extends MvpView {
    void showInfoSnackbar(String message);

    void showCount(int count);

    void setLoadingVisible(boolean visible);

    void setButtonEnabled(boolean enabled);

    void clearInput();

    void finishScreen();

    void setProgressVisible(boolean visible);

    void showRetry();

    void hideKeyboard();

    void setSwitchChecked(boolean checked);

    void hideLoading();

    void setListVisible(boolean visible);

    void showEmptyState();

    void setEmptyVisible(boolean visible);

    void showLoading();

    void setRefreshing(boolean refreshing);

    public abstract class DefaultArgs {
        /**
         * Calls showInfoSnackbar, substituting an empty message when bit 0 of the mask is set.
         */
        public static void showInfoSnackbarDefaults(DebugView view, String msg, int mask, Object defaultMark) {
            // Any non-null defaultMark throws before the view is reached, so callers must pass
            // null.
            if (defaultMark != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showInfoSnackbar");
            } else {
                // Only bit 0 is tested: mask 3 sends an empty message, while mask 2 passes msg
                // unchanged.
                view.showInfoSnackbar((mask & 1) != 0 ? "" : msg);
            }
        }
    }
}
