package com.valnera.app.bombay.activity;

import android.os.Bundle;
import android.view.View;

import com.valnera.app.bombay.R;
import com.valnera.crash.CrashBaseActivity;

/**
 * Tells the user the chair is not connected. Confirm returns RESULT_OK so the caller scans again;
 * cancel and back return RESULT_CANCELED.
 */
public class ReminderActivity extends CrashBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);
        // Set before any button is touched, so back, which only finishes, also returns
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the RESULT_CANCELED set in onCreate in place.
                finish();
            }
        });
    }
}
