/*
 * Runs the memo round trip between the settings screen and ShowTimeVoiceInputActivity. openMemo
 * clicks the memo preference, expects a start for result with code 20, and builds the memo
 * activity from that intent. press clicks a button in the memo activity and hands its result code
 * and intent back to the screen, as the system would on finish. The tests cover a typed memo
 * reaching the summary and the clock, a recognition result filling the field, and cancel leaving
 * the memo unstored.
 */
package wan.util.showtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The memo, typed or spoken in ShowTimeVoiceInputActivity, comes back to the screen and the clock. */
@RunWith(RobolectricTestRunner.class)
public class MemoTest {
    ShowTimeConfigActivity screen;
    Intent started;
    ShowTimeVoiceInputActivity memo;
    EditText field;

    @Before
    public void openMemo() {
        screen = Screens.open();
        screen.onPreferenceClick(screen.findPreference("key_showtime_memo"));
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(20, request.requestCode);
        started = request.intent;
        memo = Robolectric.buildActivity(ShowTimeVoiceInputActivity.class, started).setup().get();
        field = memo.findViewById(R.id.memo_edit);
    }

    void press(int button) {
        memo.findViewById(button).performClick();
        assertTrue(memo.isFinishing());
        shadowOf(screen).receiveResult(started, shadowOf(memo).getResultCode(), shadowOf(memo).getResultIntent());
    }

    @Test
    public void typedMemoShowsOnClock() {
        // Both the field's MEMO_EDIT start and the recognizer prompt from MEMO_TEXT are expected
        // to be "Memo".
        assertEquals("Memo", field.getText().toString());
        field.setText("Buy milk");
        press(R.id.buttonOK);
        assertEquals("Buy milk", screen.findPreference("key_showtime_memo").getSummary());

        Screens.prefs().edit().putBoolean("key_showtime_memo_on", true).commit();
        ShowTimeService service = Screens.startService();
        service.refreshDisplay();
        // The memo is expected at the end of the clock text, after whatever precedes it.
        assertTrue(service.textView.getText().toString().endsWith("Buy milk"));
    }

    @Test
    public void spokenTextFillsField() {
        memo.findViewById(R.id.voice_button).performClick();
        Intent recognizer = shadowOf(memo).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        assertEquals("Memo", recognizer.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("call home", "all home")));
        // Of the two candidates, only the first goes into the field.
        shadowOf(memo).receiveResult(recognizer, Activity.RESULT_OK, heard);
        assertEquals("call home", field.getText().toString());
    }

    @Test
    public void cancelKeepsMemo() {
        field.setText("Other");
        press(R.id.buttonCancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(memo).getResultCode());
        assertEquals("Memo", screen.findPreference("key_showtime_memo").getSummary());
        // Cancel writes nothing, so the key is still absent and the summary stays "Memo".
        assertFalse(Screens.prefs().contains("key_showtime_memo"));
    }
}
