/*
 * This handler installs itself as the process-wide handler for uncaught exceptions. Each distinct
 * crash is stored as a LitePal record holding a timestamp, the build's version name and the full
 * stack trace. When the app next starts, init mails every unsent record of the current version on
 * a background thread and marks it as sent. When a crash happens, the trace is saved, the crash
 * screen is started with that trace, tracked activities are finished and the process is killed.
 * init needs LitePal to be initialised before it is called.
 */
package com.valnera.crash;

import android.content.Intent;
import android.os.Build;

import com.valnera.app.bombay.BuildConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.litepal.LitePal;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler INSTANCE = new CrashHandler();
    /**
     * This is the handler that was installed before init ran. It is only called when a null
     * throwable arrives.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private CrashApplication mCrashApplication;
    private DateFormat mFormatter;
    /**
     * While this is true, crashes are stored and unsent records are mailed. The flag is also
     * passed to the crash screen.
     */
    private boolean mAutoSend = true;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    private CrashHandler() {
        // The format gives dash-separated fields from year down to second. It is used for the
        // record's time and inside the mail title.
        mFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    }

    public void init(CrashApplication application) {
        // The previous default is captured before it is replaced, so it can still be called later.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        mCrashApplication = application;

        List<CrashRecord> crashList = LitePal.findAll(CrashRecord.class);
        if (crashList != null) {
            Iterator<CrashRecord> iterator = crashList.iterator();
            while (iterator.hasNext()) {
                CrashRecord item = iterator.next();
                // Records saved under any version other than this build's are deleted from the
                // database and dropped from the list, so only current-version crashes are ever sent.
                if (!item.version_name.equals(BuildConfig.VERSION_NAME)) {
                    item.delete();
                    iterator.remove();
                    continue;
                }
                // A send value of 0 means the record has not been mailed yet. The flag is set to 1
                // and saved as soon as the mailing thread is started, not when delivery succeeds.
                if (mAutoSend && item.send == 0) {
                    sendCrash(item);
                    item.send = 1;
                    item.save();
                }
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Only a null throwable is handed back to the previous handler. Every real exception is
        // handled below.
        if (throwable == null && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        } else {
            try {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                throwable.printStackTrace(printWriter);
                Throwable cause;
                // After the main trace, each cause in the chain has its trace appended in turn,
                // from the direct cause outward.
                for (cause = throwable.getCause(); cause != null; cause = cause.getCause()) {
                    cause.printStackTrace(printWriter);
                }
                printWriter.close();
                String crash = stringWriter.toString();

                if (mAutoSend) {
                    // Lookup is by exact trace text, so a crash that repeats is stored once and
                    // keeps its first timestamp and version.
                    CrashRecord record = LitePal.where("crash =?", crash).findFirst(CrashRecord.class);
                    if (record == null) {
                        CrashRecord crashRecord = new CrashRecord(
                                mFormatter.format(new Date()),
                                BuildConfig.VERSION_NAME,
                                crash);
                        crashRecord.save();
                    }
                }

                Intent intent = new Intent(mCrashApplication.getApplicationContext(), CrashActivity.class);
                // The activity is started from the application context rather than an activity,
                // which requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("AUTO_SEND", mAutoSend);
                intent.putExtra("CRASH", crash);

                mCrashApplication.getApplicationContext().startActivity(intent);
                mCrashApplication.clearAllActivity();
                // The crash screen is requested first, then tracked activities are finished, and
                // only then is the current process killed.
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
                // If anything above throws, the exception is only printed. The process is then not
                // killed and the previous handler is not called.
                e.printStackTrace();
            }
        }
    }

    private void sendCrash(CrashRecord crashRecord) {
        // Mailing needs network access, which Android does not allow on the main thread, so it
        // runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The title joins the application id, the record's time and a fixed suffix
                    // with dashes.
                    String title = BuildConfig.APPLICATION_ID + "-" + crashRecord.time + "-Google";
                    MailSender sender = new MailSender("smtp.163.com", "25");

                    // The body starts with one line of build and device details, followed by the
                    // stored trace.
                    StringBuffer bf = new StringBuffer()
                            .append("versionName=" + BuildConfig.VERSION_NAME)
                            .append(" versionSDK=" + Build.VERSION.SDK_INT)
                            .append(" MANUFACTURER=" + Build.MANUFACTURER)
                            .append(" MODEL=" + Build.MODEL)
                            .append(" CPU_ABI=" + Build.CPU_ABI)
                            .append("\n");
                    String body = bf
                            .append(crashRecord.crash)
                            .toString();

                    // 设置发件人、标题和正文
                    sender.setMessage("crash.sender@mail.example", title, body);
                    // 设置收件人
                    String[] recipients = new String[]{"crash.reports@mail.example"};
                    sender.setRecipients(recipients);
                    // 最后发送
                    sender.sendEmail("crash.sender@mail.example", "YOUR_MAIL_PASSWORD");
                } catch (Exception e) {
                    // A failed send is only printed. The caller has already marked the record as
                    // sent, so it is not retried.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
