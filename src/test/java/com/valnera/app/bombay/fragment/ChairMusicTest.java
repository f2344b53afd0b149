/*
 * Robolectric tests of the music page reacting to notices from a connected chair and writing
 * commands back. setUp launches MainActivity and opens the music tab. It connects a chair through
 * the host with a fixed advertisement, waits two seconds of looper time for the sync write, and
 * checks that the chair's address is accepted. Each test then feeds notices as int values and
 * reads drawable levels, the volume bar and the track name.
 */
package com.valnera.app.bombay.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnera.AppHost;
import com.valnera.app.bombay.MainActivity;
import com.valnera.app.bombay.OrderSet;
import com.valnera.app.bombay.R;
import com.valnera.bt.BleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The music page driven by a connected chair's notices. */
@RunWith(RobolectricTestRunner.class)
public class ChairMusicTest {
    private MainActivity main;
    /**
     * GATT of the connected chair; notices are delivered through it and the latest written bytes
     * are read from its shadow.
     */
    private BluetoothGatt gatt;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        BleService ble = AppHost.readyPhone();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main = AppHost.launch().get();
        main.findViewById(R.id.uiv_music).performClick();
        AppHost.idle();
        gatt = AppHost.connectChair(0x5a, 0x44, 0x00, 0x4c, 0x01, 0x03);
        // The sync command is written after a delay, and two seconds of virtual time is enough for
        // it to be the latest write.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertArrayEquals(OrderSet.write_synchronize, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(ble.checkAddress(AppHost.CHAIR));
    }

    /**
     * Takes ints so byte values above 0x7f need no casts; the host handles delivery on this GATT.
     */
    private void notice(int... v) {
        AppHost.notice(gatt, v);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        AppHost.idle();
    }

    private int level(int id) {
        return ((ImageView) main.findViewById(id)).getDrawable().getLevel();
    }

    private String name() {
        return ((TextView) main.findViewById(R.id.tv_music_name)).getText().toString();
    }

    @Test
    public void phoneModePlaysAndShowsVolumeAndTrackName() {
        // After this notice the phone mode icon is at level 1. Play/pause then writes three bytes
        // and moves its own icon to level 1.
        notice(0x08, 0x05);
        assertEquals(1, level(R.id.uiv_mode_phone));
        click(R.id.uiv_music_play_pause);
        assertArrayEquals(new byte[]{1, 2, 1}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(1, level(R.id.uiv_music_play_pause));

        // One notice sets both the bar's maximum, 10, and its progress, 5, from its last two
        // values.
        notice(0x04, 0x03, 5, 10);
        SeekBar volume = main.findViewById(R.id.bar_vol);
        assertEquals(10, volume.getMax());
        assertEquals(5, volume.getProgress());

        // The name arrives in two notices that differ in their fourth value; the page shows the
        // text of both joined, "Song " followed by the two characters asserted below.
        notice(0x0c, 0x01, 0x00, 0x01, 0, 'S', 0, 'o', 0, 'n', 0, 'g');
        notice(0x0c, 0x01, 0x00, 0x00, 0, ' ', 0x64, 0x47, 0x69, 0x05, 0, 0);
        assertEquals("Song \u6447\u6905", name());
    }

    @Test
    public void flashTrackNumberAndUsbOnlyWithStick() {
        notice(0x08, 0x0a);
        assertEquals(1, level(R.id.uiv_mode_swing));
        // Track number 7 is shown zero-padded to two digits after the music label, as label_07.
        notice(0x30, 0x03, 7);
        assertEquals(main.getString(R.string.music) + "_07", name());

        // With no USB stick reported, choosing USB mode only shows a toast and writes nothing new.
        click(R.id.uiv_mode_usb);
        assertEquals(main.getString(R.string.please_insert_usb), ShadowToast.getTextOfLatestToast());
        // After the stick notice the app asks for the audio address. A second click then first
        // writes the pause command and, 200 ms later, the USB mode command.
        notice(0x09, 0x02, 1, 0, 0);
        assertArrayEquals(OrderSet.write_get_audio_address, shadowOf(gatt).getLatestWrittenBytes());
        click(R.id.uiv_mode_usb);
        assertArrayEquals(OrderSet.write_pause_no_voice, shadowOf(gatt).getLatestWrittenBytes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertArrayEquals(OrderSet.write_mode_usb, shadowOf(gatt).getLatestWrittenBytes());
    }
}
