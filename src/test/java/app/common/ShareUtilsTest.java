/*
 * Checks four ShareUtils behaviours. Pairing codes must convert from addresses and back.
 * compareVersion must give the right outcome after receiveHostInfo records each matchCode. A
 * ShareInfo must survive a Bundle written to and read from a Parcel. setMuted must mute the music
 * stream.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.cast.CastMessages;

/** The pairing code rules and the version check that a link rests on; a shared item's parcel; mute. */
@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {
    @Test
    public void pairingCodeAndAddressConvertBothWays() {
        // Two fixed codes pin the encoding; the loop then checks that codeToIp inverts ipToCode,
        // including the all-zero and all-255 addresses.
        assertEquals("A2818434R", ShareUtils.ipToCode("10.77.0.2"));
        assertEquals("M2235777L", ShareUtils.ipToCode("192.168.1.1"));
        for (String ip : new String[]{"0.0.0.0", "127.0.0.1", "10.77.0.2", "255.255.255.255"}) {
            assertEquals(ip, ShareUtils.codeToIp(ShareUtils.ipToCode(ip)));
        }
    }

    @Test
    public void versionCheckComparesTheReceiversMatchCode() {
        List<String> outcomes = new ArrayList<>();
        ShareUtils.VersionCallback callback = new ShareUtils.VersionCallback() {
            public void onOlder() { outcomes.add("older"); }
            public void onNewer() { outcomes.add("newer"); }
            public void onSame() { outcomes.add("same"); }
        };
        // The expected list ties 8 to newer, 9 to same and 10 to older; each compareVersion runs
        // as the callback passed to receiveHostInfo.
        for (int matchCode = 8; matchCode <= 10; matchCode++) {
            CastMessages.receiveHostInfo("{\"type\":\"hostInfo\",\"protocolVersion\":1,\"androidSdkLevel\":34,\"matchCode\":"
                    + matchCode + "}", () -> ShareUtils.compareVersion(callback));
        }
        assertEquals(List.of("newer", "same", "older"), outcomes);
    }

    /** A shared item put in a Bundle comes back as itself. */
    @Test
    public void shareInfoComesBackFromABundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", new ShareUtils.ShareInfo("Name", "http://10.0.0.1/1", "image/png", "extra"));
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before reading back what was just written.
        parcel.setDataPosition(0);
        Bundle back = parcel.readBundle(ShareUtils.ShareInfo.class.getClassLoader());
        // The assertion expects getAppName to give the second constructor argument, the URL, not
        // the first one.
        assertEquals("http://10.0.0.1/1", back.<ShareUtils.ShareInfo>getParcelable("item").getAppName());
    }

    @Test
    public void muteMutesTheMusicStream() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Volume is set to 5 first so the stream starts audible and the mute check reflects a
        // change.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ShareUtils.setMuted(true, context);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }
}
