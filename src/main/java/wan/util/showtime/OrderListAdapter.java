/*
 * Backs a reorderable list whose rows each show a label and a toggle that switches one display
 * item on or off. Labels and checked states live in two parallel lists that moveItem reorders in
 * step. The shared preferences hold, under "key_order_item" plus a row position, the item index
 * shown at that row. getView binds each row and installs a toggle listener that looks that index
 * up through getOrder and writes the matching setting, so moveItem must keep the mapping current
 * for toggles to reach the right setting. Positions with no stored entry map to themselves.
 */
package wan.util.showtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public final class OrderListAdapter extends BaseAdapter implements OrderableItem, OnItemMovedListener
{
    private LayoutInflater inflater;
    /**
     * Only element 0 of each of these three arrays is read, as the row layout, label view and
     * toggle view ids.
     */
    private int [] layoutIds;
    private int [] textIds;
    private int [] toggleIds;
    private ArrayList<String> labels;
    private ArrayList<Boolean> checkedStates;

    private Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Reused for every bound row; after getView it holds the holder of the last row bound, not of
     * any fixed row.
     */
    private ViewHolder holder = null;

    public OrderListAdapter(Context context, int[] layoutIds, int[] textIds, int[] toggleIds, ArrayList<String> labels, ArrayList<Boolean> checkedStates)
    {
        init(context, layoutIds, textIds, toggleIds, labels, checkedStates);

    }
    private void init(Context context, int[] layoutIds, int[] textIds, int[] toggleIds, ArrayList<String> labels, ArrayList<Boolean> checkedStates)
    {
        inflater = LayoutInflater.from(context);
        this.textIds = textIds;
        this.toggleIds = toggleIds;
        this.layoutIds = layoutIds;
        this.labels = labels;
        this.checkedStates = checkedStates;
        this.context = context;

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // One editor is kept for the adapter's life and committed after each toggle.
        prefsEditor = prefs.edit();

    }

    /**
     * Returns the item index stored for a row, or the row itself when nothing is stored, so a
     * fresh install reads 0 for row 0, 1 for row 1 and so on.
     */
    public int getOrder(int position) {
        return prefs.getInt("key_order_item"+String.valueOf(position), position);
    }

    /*****************************************************************************
     * 행 항목 교체 ID Management를 위한 method
     ******************************************************************************/
    @Override
    public void moveItem(int itemPosition, int target)
    {
        // Labels and checked states move by remove-then-insert, so the target index counts after
        // the removal; the two lists must be the same length for rows to stay paired.
        String temp = this.labels.get(itemPosition);
        this.labels.remove(itemPosition);
        this.labels.add(target, temp);

        Boolean boolTemp = checkedStates.get(itemPosition);
        checkedStates.remove(itemPosition);
        checkedStates.add(target, boolTemp);

        // Reads below come from prefs while writes go to the editor, and editor changes are not
        // visible to reads until commit, so every getInt sees the mapping from before the move.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        int tempOrder = prefs.getInt("key_order_item"+String.valueOf(itemPosition), itemPosition);
        // The moved row's item index lands at the target first; the loops then shift each row
        // between the two positions one step toward the vacated slot.
        prefsEditor.putInt("key_order_item" + String.valueOf(target), tempOrder);

        // Moving up, e.g. from 3 to 1 with mapping [0,1,2,3]: key 1 gets 3, then key 3 gets 2 and
        // key 2 gets 1, giving [0,3,1,2], which matches the reordered label list.
        if(itemPosition > target)
        {
            int iReverse = itemPosition;
            while(iReverse > target)
            {
                tempOrder = prefs.getInt("key_order_item"+String.valueOf(iReverse-1), iReverse-1);
                prefsEditor.putInt("key_order_item" + String.valueOf(iReverse), tempOrder);
                iReverse--;
            }
        }
        else
        {
            // Moving down, e.g. from 1 to 3 with [0,1,2,3]: key 3 gets 1, key 1 gets 2 and key 2
            // gets 3, giving [0,2,3,1]. When both positions are equal neither loop runs and only
            // the same value is rewritten.
            int iReverse = itemPosition;
            while(iReverse < target)
            {
                tempOrder = prefs.getInt("key_order_item"+String.valueOf(iReverse+1), iReverse+1);
                prefsEditor.putInt("key_order_item" + String.valueOf(iReverse), tempOrder);
                iReverse++;
            }
        }
        prefsEditor.commit();
    }

    public int getCount()
    {
        return labels.size();
    }

    public Object getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            // Setup done only for newly inflated rows is kept in the holder stored as the view's
            // tag, so recycled rows skip the view lookups.
            convertView = inflater.inflate(layoutIds[0], null);

            holder = new ViewHolder();
            holder.label = convertView.findViewById(textIds[0]);
            holder.toggle = convertView.findViewById(toggleIds[0]);
            // Drawable alpha runs from 0 to 255, so 200 leaves the toggle background slightly
            // transparent.
            holder.toggle.getBackground().setAlpha(200);
            holder.toggle.setClickable(false);
            holder.toggle.setFocusable(false);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // The listener is replaced on every bind, because a recycled row now stands for a new
        // position and the closure captures that position.
        holder.toggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The row's item index, not the row position, picks the setting, so after a move
                // the toggle still switches the item shown in that row.
                int order = getOrder(position);

                if (((ToggleButton) v).isChecked())
                {
                    // Indexes 0 and 5 are string settings: turning one on restores the value saved
                    // under the matching "_prev" key, or "1" when none is saved; every other index
                    // is a boolean set to true. An index outside 0 to 14 changes nothing, but the
                    // commit and the list update still run.
                    switch (order) {
                        case 0 :
                            prefsEditor.putString("key_showtime_date_on", prefs.getString("key_showtime_date_prev", "1"));
                            break;
                        case 1 :
                            prefsEditor.putBoolean("key_showtime_line_break1_on", true);
                            break;
                        case 2 :
                            prefsEditor.putBoolean("key_showtime_time_on", true);
                            break;
                        case 3 :
                            prefsEditor.putBoolean("key_showtime_line_break2_on", true);
                            break;
                        case 4 :
                            prefsEditor.putBoolean("key_showtime_show_battery", true);
                            break;
                        case 5 :
                            prefsEditor.putString("key_showtime_temperature_on", prefs.getString("key_showtime_temperature_prev", "1"));
                            break;
                        case 6 :
                            prefsEditor.putBoolean("key_showtime_plug_on", true);
                            break;
                        case 7 :
                            prefsEditor.putBoolean("key_showtime_line_break3_on", true);
                            break;
                        case 8 :
                            prefsEditor.putBoolean("key_showtime_network_on", true);
                            break;
                        case 9 :
                            prefsEditor.putBoolean("key_showtime_line_break4_on", true);
                            break;
                        case 10 :
                            prefsEditor.putBoolean("key_showtime_memo_on", true);
                            break;
                        case 11 :
                            prefsEditor.putBoolean("key_showtime_line_break5_on", true);
                            break;
                        case 12 :
                            prefsEditor.putBoolean("key_timer_on", true);
                            break;
                        case 13 :
                            prefsEditor.putBoolean("key_showtime_memory_on", true);
                            break;
                        case 14 :
                            prefsEditor.putBoolean("key_showtime_volume_on", true);
                            break;
                    }
                }
                else
                {
                    switch (order) {
                        case 0 :
                            // Turning a string setting off writes "0" rather than false.
                            prefsEditor.putString("key_showtime_date_on", "0");
                            break;
                        case 1 :
                            prefsEditor.putBoolean("key_showtime_line_break1_on", false);
                            break;
                        case 2 :
                            prefsEditor.putBoolean("key_showtime_time_on", false);
                            break;
                        case 3 :
                            prefsEditor.putBoolean("key_showtime_line_break2_on", false);
                            break;
                        case 4 :
                            prefsEditor.putBoolean("key_showtime_show_battery", false);
                            break;
                        case 5 :
                            prefsEditor.putString("key_showtime_temperature_on", "0");
                            break;
                        case 6 :
                            prefsEditor.putBoolean("key_showtime_plug_on", false);
                            break;
                        case 7 :
                            prefsEditor.putBoolean("key_showtime_line_break3_on", false);
                            break;
                        case 8 :
                            prefsEditor.putBoolean("key_showtime_network_on", false);
                            break;
                        case 9 :
                            prefsEditor.putBoolean("key_showtime_line_break4_on", false);
                            break;
                        case 10 :
                            prefsEditor.putBoolean("key_showtime_memo_on", false);
                            break;
                        case 11 :
                            prefsEditor.putBoolean("key_showtime_line_break5_on", false);
                            break;
                        case 12 :
                            prefsEditor.putBoolean("key_timer_on", false);
                            break;
                        case 13 :
                            prefsEditor.putBoolean("key_showtime_memory_on", false);
                            break;
                        case 14 :
                            prefsEditor.putBoolean("key_showtime_volume_on", false);
                            break;
                    }
                }
                prefsEditor.commit();
                // Recording the new state keeps the toggle correct when this row is rebound, since
                // setChecked below reads checkedStates.
                checkedStates.set(position, ((ToggleButton) v).isChecked());
            }
        });
        // setChecked does not fire the click listener, so binding a row never writes settings.
        holder.toggle.setChecked(checkedStates.get(position));
        holder.label.setText(labels.get(position));
        return convertView;
    }

    /*****************************************************************************
     * getView 함수 내에서 사용될 ViewHolder 클래스
     ******************************************************************************/
    static class ViewHolder
    {
        TextView label;
        ToggleButton toggle;
    }

    /**
     * Label for each item index, in the same order as the switch cases; the line label repeats at
     * indexes 1, 3, 7, 9 and 11, the five line-break items.
     */
    static int [] labelResIds = {
            R.string.str_prepost_date,
            R.string.str_prepost_line,
            R.string.str_prepost_time,
            R.string.str_prepost_line,
            R.string.str_prepost_battery,
            R.string.str_prepost_temperature,
            R.string.str_prepost_plug,
            R.string.str_prepost_line,
            R.string.str_prepost_network,
            R.string.str_prepost_line,
            R.string.str_prepost_memo,
            R.string.str_prepost_line,
            R.string.str_prepost_timer,
            R.string.str_prepost_memory,
            R.string.str_prepost_volume,
    };

    /**
     * The settings key that turns each item on, in the same item index order; date and
     * temperature are string settings where "0" means off. The clock reads the same table.
     */
    static String [] itemKeys = {
            "key_showtime_date_on",
            "key_showtime_line_break1_on",
            "key_showtime_time_on",
            "key_showtime_line_break2_on",
            "key_showtime_show_battery",
            "key_showtime_temperature_on",
            "key_showtime_plug_on",
            "key_showtime_line_break3_on",
            "key_showtime_network_on",
            "key_showtime_line_break4_on",
            "key_showtime_memo_on",
            "key_showtime_line_break5_on",
            "key_timer_on",
            "key_showtime_memory_on",
            "key_showtime_volume_on",
    };
}
