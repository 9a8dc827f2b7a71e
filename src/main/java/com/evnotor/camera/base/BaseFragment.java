/*
 * Pages must let onAttach run through super, which loads the setting preferences and the debug
 * flag into protected fields. showLoadingDialog and hideLoadingDialog share one dialog field, so
 * at most one progress dialog is open per page.
 */
package com.evnotor.camera.base;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.evnotor.camera.util.Mylog;
import com.evnotor.camera.widget.CustomDialog;

/**
 * Base of the main screen's pages: page-view reporting, the "setting" preferences with the debug
 * flag, and a loading dialog.
 */
public class BaseFragment extends Fragment {
    /**
     * The "setting" preferences, available from onAttach on.
     */
    protected SharedPreferences setting_sp;
    /**
     * Debug mode ("ModeStyle" in setting_sp), read when the page is attached.
     */
    protected boolean ModeStyle;

    private CustomDialog loadingDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setting_sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Read once per attach, so a change to the preference shows only after the page is
        // attached again.
        ModeStyle = setting_sp.getBoolean("ModeStyle", false);
    }

    /**
     * Records that the page was shown.
     */
    public void sendAppViewTracker(String pageName) {
        Mylog.i("AppViewTracker", pageName);
    }

    /**
     * Shows a progress dialog with msg, replacing one that is still open.
     */
    public void showLoadingDialog(String msg) {
        // Hiding first dismisses the earlier dialog so it does not stay on screen after its
        // reference is replaced.
        hideLoadingDialog();
        loadingDialog = CustomDialog.createProgressDialog(getActivity(), msg);
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Cleared whether or not the dialog was showing, so hideLoadingDialog can be called
            // any number of times.
            loadingDialog = null;
        }
    }
}
