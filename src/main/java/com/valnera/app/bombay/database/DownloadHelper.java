/*
 * Looks up a stored logo by its code through LitePal and, when one exists, reports success to a
 * replaceable listener right away, on the caller's thread.
 */
package com.valnera.app.bombay.database;

import org.litepal.LitePal;

public class DownloadHelper {

    /**
     * The default listener ignores both callbacks, so downloadUrl can notify before any listener
     * has been set.
     */
    private DownloadNoticeListener mListener = new DownloadNoticeListener() {
        @Override
        public void onDownloadSuccess(String code) {

        }

        @Override
        public void onDownloadFailed(String code) {

        }
    };


    public void downloadUrl(String url, String key_code) {
        LogoRecord logoRecord = LitePal.where("code = ?", key_code).findFirst(LogoRecord.class);
        if (logoRecord != null) {
            mListener.onDownloadSuccess(key_code);
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        new Thread(runnable).start();
    }

    public void setDownloadNoticeListener(DownloadNoticeListener listener) {
        mListener = listener;
    }


    public interface DownloadNoticeListener {
        void onDownloadSuccess(String code);

        void onDownloadFailed(String code);
    }
}
