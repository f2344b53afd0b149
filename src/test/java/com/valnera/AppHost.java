package com.valnera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valnera.app.bombay.MainActivity;
import com.valnera.app.bombay.SpUtil;
import com.valnera.bt.BleService;
import com.valnera.crash.CrashApplication;
import com.valnera.music.MusicService;
import com.valnera.permission.PermissionSp;
import com.valnera.update.UpdateSp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Plays the phone for the tests: a fresh start (the app's singletons forgotten, as in a new
 * process), the services bound as the system binds them, the launcher's start.
 */
public final class AppHost {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: the singletons of an earlier test are gone. */
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{UpdateSp.class, SpUtil.class, PermissionSp.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field list = CrashApplication.class.getDeclaredField("mActivityList");
        list.setAccessible(true);
        ((java.util.List<?>) list.get(null)).clear();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** The system binds the app's services: the real ones, created here. */
    public static <T extends Service> T bind(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(app(), serviceClass).setPackage(app().getPackageName());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app(), serviceClass), service.onBind(intent));
        return service;
    }

    public static void grantAll() {
        shadowOf(app()).grantPermissions(
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.INTERNET, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Consent given earlier, both services bound, every permission granted. */
    public static void readyPhone() {
        UpdateSp.getInstance(app()).setAgree(true);
        bind(MusicService.class);
        bind(BleService.class);
        grantAll();
    }

    /** The launcher's start of MainActivity. */
    public static ActivityController<MainActivity> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
