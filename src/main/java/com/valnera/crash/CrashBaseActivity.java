package com.valnera.crash;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen: keeps the screen in CrashApplication's list while it exists, so the
 * application can find and finish the open screens.
 */
public class CrashBaseActivity extends AppCompatActivity {
    protected CrashApplication mCrashApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manifest's application must be a CrashApplication, or every screen fails here.
        mCrashApplication = (CrashApplication) getApplication();
        mCrashApplication.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Paired with addActivity in onCreate, so the list holds only live screens.
        mCrashApplication.removeActivity(this);
        super.onDestroy();
    }
}
