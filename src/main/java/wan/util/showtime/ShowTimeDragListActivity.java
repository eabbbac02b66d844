package wan.util.showtime;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The clock's 15 items in the saved order: a tap toggles a row's item, and a long press picks a
 * row up that letting go over another row moves there. Back finishes; the settings screen then
 * re-reads its checkboxes.
 */
public class ShowTimeDragListActivity extends Activity {
    private OrderListAdapter adapter;
    private int pickedRow = ListView.INVALID_POSITION;

    @Override
    public void onCreate(Bundle bundle) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Locale and theme as the settings screen has them, set before super.onCreate.
        ShowTimeApplication.setLocale(this, Integer.parseInt(preferences.getString("config_language_type", "0")));
        // Theme "1" is black; any other value gives white.
        setTheme(preferences.getString("key_showtime_theme", "0").equals("1") ? R.style.MyBlackTheme : R.style.MyWhiteTheme);

        super.onCreate(bundle);
        setContentView(R.layout.showtime_drag_list);

        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Boolean> checkedStates = new ArrayList<>();
        // The adapter is built before the lists are filled because the loop reads the saved order
        // through getOrder.
        adapter = new OrderListAdapter(this, new int[] {R.layout.showtime_drag_item}, new int[] {R.id.drag_item_label},
                new int[] {R.id.drag_item_toggle}, labels, checkedStates);
        // Row r shows the item that getOrder(r) names, with its label and its state.
        for (int row = 0; row < OrderListAdapter.labelResIds.length; row++) {
            int item = adapter.getOrder(row);
            labels.add(getString(OrderListAdapter.labelResIds[item]));
            // This is the same on/off rule the service uses when it composes the clock.
            checkedStates.add(ShowTimeService.isItemOn(preferences, item));
        }

        final ListView list = (ListView) findViewById(R.id.drag_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's click listener on the toggle stores the new state.
                view.findViewById(R.id.drag_item_toggle).performClick();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                pickedRow = position;
                return true;
            }
        });
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Letting go of a picked row over another row moves it there.
                if (event.getAction() == MotionEvent.ACTION_UP && pickedRow != ListView.INVALID_POSITION) {
                    // This is INVALID_POSITION when the finger is over no row, and then nothing
                    // moves.
                    int target = list.pointToPosition((int) event.getX(), (int) event.getY());
                    if (target != ListView.INVALID_POSITION) {
                        adapter.moveItem(pickedRow, target);
                        adapter.notifyDataSetChanged();
                    }
                    // The pick is cleared on every up, even off the rows, so a later up cannot
                    // move the row.
                    pickedRow = ListView.INVALID_POSITION;
                }
                // Returning false leaves the list to handle the touch as well: scrolling, clicks
                // and the long press itself.
                return false;
            }
        });
    }
}
