package wan.util.showtime;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the memo: the field starts with extra MEMO_EDIT, the voice button fills it from speech
 * recognition (prompt: extra MEMO_TEXT), and OK returns the field's text as extra MEMO_TEXT.
 */
public class ShowTimeVoiceInputActivity extends Activity {
    private EditText memoEdit;

    @Override
    public void onCreate(Bundle bundle) {
        // Reads the same default preferences the settings screen writes.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Locale and theme as the settings screen has them, set before super.onCreate.
        ShowTimeApplication.setLocale(this, Integer.parseInt(preferences.getString("config_language_type", "0")));
        // Only "1" picks the black theme; any other stored value gives the white one.
        setTheme(preferences.getString("key_showtime_theme", "0").equals("1") ? R.style.MyBlackTheme : R.style.MyWhiteTheme);

        super.onCreate(bundle);
        setContentView(R.layout.showtime_voice_input);
        memoEdit = (EditText) findViewById(R.id.memo_edit);
        // With no MEMO_EDIT extra the field starts empty, because TextView treats null text as "".
        memoEdit.setText(getIntent().getStringExtra("MEMO_EDIT"));

        findViewById(R.id.voice_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // The prompt comes from the starting intent's MEMO_TEXT extra, not from the field.
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getIntent().getStringExtra("MEMO_TEXT"));
                // This request code is not checked on return, so no other activity may be started
                // for a result here.
                startActivityForResult(intent, 1);
            }
        });
        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The field's text is returned even when it is empty.
                data.putExtra("MEMO_TEXT", memoEdit.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns no data, so the caller keeps its memo.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, e.g. backing out of the recognizer, leaves the field as
        // it was.
        super.onActivityResult(requestCode, resultCode, data);
        // The only request is speech recognition; its best match replaces the field's text.
        if (resultCode == RESULT_OK) {
            memoEdit.setText(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0));
        }
    }
}
