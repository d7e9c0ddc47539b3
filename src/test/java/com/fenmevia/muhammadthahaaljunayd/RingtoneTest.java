/*
 * Checks the Audio90218 screen's context-menu actions that set a track as a system sound. An asset
 * track copied into the public alarms folder becomes the alarm sound. A live stream is refused
 * with a toast, and a denied storage permission leaves the ringtone unset. Each test opens the
 * screen with the audio service bound and storage mounted, then calls choose() with a menu group
 * and a track index.
 */
package com.fenmevia.muhammadthahaaljunayd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Host host = new Host();
    private Audio90218 screen;

    @Before
    public void openTheAudioScreen() throws Exception {
        // Storage is reported as mounted because the copy is written to the public alarms folder
        // on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.bindable(AudioService.class, "com.fenmevia.muhammadthahaaljunayd.audio.action.START");
        screen = Robolectric.buildActivity(Audio90218.class).setup().get();
        host.settle();
    }

    @After
    public void shutdown() throws Exception {
        host.shutdown();
    }

    private void choose(int group, int track) throws Exception {
        // The item id carries the track index and the group picks the action; the host is settled
        // so the resulting work finishes before the asserts.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    @Test
    public void anAssetTrackBecomesTheAlarmSound() throws Exception {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(3, 0);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM);
        // The expected copy keeps the asset's file name inside the public alarms folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track1.wav");
        assertEquals(Uri.fromFile(copy), alarm);
        try (InputStream asset = Host.app().getAssets().open("Audio90218/track1.wav")) {
            // The copy must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(2, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        // The notification sound stays unset after the refusal.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aRefusedPermissionSetsNothing() throws Exception {
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, 0);
        // With permission denied, the screen asks for it with request code 1, and nothing is set
        // until the result comes back.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Feeding back a denial must leave the ringtone unset.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE));
    }
}
