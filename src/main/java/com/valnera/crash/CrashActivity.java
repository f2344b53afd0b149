package com.valnera.crash;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valnera.app.bombay.R;

/**
 * Shows the CRASH text, a stack trace or a message, and ends the app when it is closed. AUTO_SEND
 * tells whether the report will be mailed at the next start.
 */
public class CrashActivity extends CrashBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);

        TextView tv_crash = findViewById(R.id.tv_crash);
        // A missing CRASH extra shows an empty text.
        tv_crash.setText(getIntent().getStringExtra("CRASH"));
        TextView tv_auto_send = findViewById(R.id.tv_auto_send);
        // A missing AUTO_SEND counts as false and hides the note.
        tv_auto_send.setVisibility(getIntent().getBooleanExtra("AUTO_SEND", false) ? View.VISIBLE : View.GONE);

        findViewById(R.id.bt_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every listed screen is finished before the process is killed.
                mCrashApplication.clearAllActivity();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }
}
