package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Syncs against a TIME server of the test's own on 127.0.0.1:37. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Seconds from 1900, where TIME counts from, to 1970, where Java's clock counts from.
     */
    static final long SECONDS_70_YEARS = 2208988800L;
    ServerSocket server;

    @Before
    public void pointServersHere() {
        // Every server slot points at the loopback, so any server index reaches this test's
        // socket.
        Arrays.fill(NtpSyncThread.servers, "127.0.0.1");
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.close();
    }

    /** Answers one connection for each answer, with its value as four bytes. */
    void serve(LongSupplier... answers) throws Exception {
        server = new ServerSocket();
        // Set before bind so the port can be taken again right after the previous test closed it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 37));
        new Thread(() -> {
            for (LongSupplier answer : answers) {
                try (Socket socket = server.accept()) {
                    // Each supplier is read when its connection comes in; the int cast keeps the
                    // low 32 bits, the same four bytes as the unsigned count.
                    new DataOutputStream(socket.getOutputStream()).writeInt((int) answer.getAsLong());
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
    }

    static LongSupplier hoursAhead(int hours) {
        // One hour ahead gives an offset near 3,600,000 ms, which the tests check within 1500 ms
        // to allow for whole-second answers and delay.
        return () -> System.currentTimeMillis() / 1000 + SECONDS_70_YEARS + hours * 3600;
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // At most 100 rounds of 50 ms, about 5 s, each idling the main looper so that results
        // posted there run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void syncStoresTheOffsetAndTheClockShowsNetworkTimeUntilSyncIsOff() throws Exception {
        serve(hoursAhead(1));
        // The manual adjustment of 7 shows that a sync clears it; 24-hour mode makes the clock end
        // in HH:mm.
        Screens.prefs().edit().putInt("key_showtime_adjust_second", 7).putBoolean("key_showtime_show_24hour", true).commit();
        ShowTimeConfigActivity screen = Screens.open();
        ShowTimeService service = Screens.startService();
        Preference sync = screen.findPreference("key_showtime_sync_on");
        sync.performClick(screen.getPreferenceScreen());
        waitFor(() -> Screens.prefs().contains("key_showtime_sync_sec"));
        long offset = Screens.prefs().getLong("key_showtime_sync_sec", 0);
        assertTrue(Math.abs(offset - 3600000) <= 1500);
        assertEquals(offset, ShowTimeService.ntpOffsetMillis);
        assertEquals(0, Screens.prefs().getInt("key_showtime_adjust_second", -1));
        assertTrue(sync.getSummary().toString().contains(screen.getString(R.string.str_showtime_synchronization)));
        // The expected time is taken before and after the refresh, so a minute change in between
        // does not fail the check.
        String before = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + offset));
        service.refreshDisplay();
        String after = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + offset));
        String clock = service.textView.getText().toString();
        assertTrue(clock, clock.endsWith(before) || clock.endsWith(after));

        // A second click turns sync off and puts the offset back to 0 in memory and in the
        // preferences.
        sync.performClick(screen.getPreferenceScreen());
        assertEquals(0, ShowTimeService.ntpOffsetMillis);
        assertEquals(0, Screens.prefs().getLong("key_showtime_sync_sec", -1));
    }

    @Test
    public void failedSyncShowsTheFailureAndStoresTheNextServer() throws Exception {
        // No server listens here, so the connection fails and 1 is stored under "NTP".
        ShowTimeConfigActivity screen = Screens.open();
        Preference sync = screen.findPreference("key_showtime_sync_on");
        sync.performClick(screen.getPreferenceScreen());
        String fail = screen.getString(R.string.str_showtime_connction_fail);
        waitFor(() -> sync.getSummary() != null && sync.getSummary().toString().contains(fail));
        assertEquals(1, Screens.prefs().getInt("NTP", 0));
    }

    @Test
    public void autoSyncRunsAtStartAndEveryInterval() throws Exception {
        serve(hoursAhead(1), hoursAhead(2));
        Screens.prefs().edit().putBoolean("key_auto_sync_on", true).commit();
        Screens.startService();
        waitFor(() -> Math.abs(ShowTimeService.ntpOffsetMillis - 3600000) <= 1500);
        // 3602 s of looper time is just past an hour, enough for the next run to fetch the second
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3602));
        waitFor(() -> Math.abs(ShowTimeService.ntpOffsetMillis - 7200000) <= 1500);
        assertEquals(ShowTimeService.ntpOffsetMillis, Screens.prefs().getLong("key_showtime_sync_sec", 0));
    }
}
