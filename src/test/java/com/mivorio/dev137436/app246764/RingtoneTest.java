/*
 * Tests SetRingtoneService, which copies a track into the default ringtone, notification or alarm
 * sound and answers with a RINGTONE_SET or ERROR broadcast. It also tests the screen's path to
 * that service through the storage-permission and write-settings steps. setUp launches the screen,
 * so the manager has its playlist, and then starts recording answers. Requests go through
 * setSound, and lastAnswer gives the suffix of the latest answer's action.
 */
package com.mivorio.dev137436.app246764;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private static final String SERVICE = "com.mivorio.dev137436.app246764.SetRingtoneService.";
    private AppHost host;
    private Radio22798 screen;
    private List<Intent> answers;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        screen = host.launch().get();
        // Recording starts after the launch, so only answers to this test's requests are
        // collected.
        answers = host.record(SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
    }

    @After
    public void tearDown()
    {
        host.shutdown();
    }

    private void setSound(AudioItem item, int type)
    {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "Radio22798");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        host.app.startService(intent);
        host.settle();
    }

    private String lastAnswer()
    {
        // Throws on an empty list, so tests that expect no answer check answers.isEmpty() instead.
        return answers.get(answers.size() - 1).getAction().substring(SERVICE.length());
    }

    private static byte[] read(InputStream in) throws Exception
    {
        // Closes the stream after reading it all; readAllBytes needs Java 9 or later.
        try (InputStream stream = in)
        {
            return stream.readAllBytes();
        }
    }

    @Test
    public void anAssetTrackBecomesEachDefaultSound() throws Exception
    {
        // Row 2 is the asset track chime.wav. For each of the three types, the default sound's
        // content must match the asset byte for byte.
        AudioItem chime = Radio22798_PlaylistManager.getCurrentPlaylist().getItem(2);
        byte[] audio = read(host.app.getAssets().open("Radio22798/chime.wav"));
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
        {
            setSound(chime, type);
            assertEquals("RINGTONE_SET", lastAnswer());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            assertArrayEquals(audio, read(host.app.getContentResolver().openInputStream(sound)));
        }
    }

    @Test
    public void liveStreamsAndUnreadableTracksAreRefused()
    {
        Playlist playlist = Radio22798_PlaylistManager.getCurrentPlaylist();
        // Row 0, row 1 and a FILE item whose file is missing all end in ERROR. The alarm default
        // is still null, so a refused request leaves the setting unchanged.
        setSound(playlist.getItem(0), RingtoneManager.TYPE_RINGTONE);
        assertEquals("ERROR", lastAnswer());
        setSound(playlist.getItem(1), RingtoneManager.TYPE_ALARM);
        assertEquals("ERROR", lastAnswer());
        setSound(new AudioItem("Missing", "missing.wav", "", AudioItem.Type.FILE), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("ERROR", lastAnswer());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    private void allowNotificationSounds() throws Exception
    {
        // The private flag is set by reflection so the notification-sound choice proceeds to the
        // permission steps.
        Field allowed = Radio22798.class.getDeclaredField("notificationAllowed");
        allowed.setAccessible(true);
        allowed.setBoolean(screen, true);
    }

    private void chooseNotificationSound(int position)
    {
        // Context group 2 at the given row requests that row's track as notification sound.
        AppHost.chooseContextItem(screen, 2, position);
    }

    /**
     * Answers the permission request the way Android does, through the activity's result.
     */
    private void answerPermissionRequest(int result)
    {
        // Robolectric records a permission request as an activity started for result, so the
        // answer is sent back the same way. The result codes follow PackageManager: -1 is
        // PERMISSION_DENIED and 0 is PERMISSION_GRANTED.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, answer);
        host.settle();
    }

    @Test
    public void theStoragePermissionLeadsToTheServiceOrDropsTheRequest() throws Exception
    {
        allowNotificationSounds();
        chooseNotificationSound(2);
        // A denial drops the request: the service sends nothing.
        answerPermissionRequest(-1);
        assertTrue(answers.isEmpty());

        chooseNotificationSound(2);
        answerPermissionRequest(0);
        assertEquals("RINGTONE_SET", lastAnswer());
        // Index 0 is this answer, because the denied attempt produced none.
        assertEquals("Station Chime", ((AudioItem)answers.get(0).getParcelableExtra(SERVICE + "AUDIO_ITEM")).title);
    }

    @Test
    public void theWriteSettingsStepResumesOnlyWhenGranted() throws Exception
    {
        allowNotificationSounds();
        // With storage granted and the write-settings op set to MODE_ERRORED, choosing the sound
        // shows a dialog. Its positive button starts the MANAGE_WRITE_SETTINGS screen for result.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        chooseNotificationSound(2);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the button click posted, so the started activity is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Cancelled with the op still errored, so the request is dropped and nothing is answered.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.settle();
        assertTrue(answers.isEmpty());

        chooseNotificationSound(2);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The op is switched to allowed before the result comes back, so the check made on return
        // sees the permission and the service runs.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        host.settle();
        assertEquals("RINGTONE_SET", lastAnswer());
    }
}
