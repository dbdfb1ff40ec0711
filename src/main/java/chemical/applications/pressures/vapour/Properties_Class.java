/*
 * Fills list or spinner rows with property-and-value text pairs taken from a Properties_Vars
 * array. getView inflates the given row layout only when there is no recycled view, caches its two
 * TextViews in an AllUnitsHolder kept as the row's tag, and then writes the item at that position.
 * getDropDownView reuses getView, so drop-down rows look the same as the closed view.
 */
package chemical.applications.pressures.vapour;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class Properties_Class extends ArrayAdapter<Properties_Vars> {

    Context context;
    int layoutResourceId;
    Properties_Vars data[] = null;

    public Properties_Class(Context context, int layoutResourceId, Properties_Vars[] data) {
        super(context, R.layout.favourite, R.id.favourite_component, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        View row = convertView;
        AllUnitsHolder holder;

        if (row == null) {
            // The context must be an Activity, because its inflater is obtained by casting.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new AllUnitsHolder();
            holder.Property = row.findViewById(R.id.favourite_component);
            holder.Value = row.findViewById(R.id.favourite_database);

            // Keeping the holder as the tag lets a recycled row skip the findViewById lookups on
            // later calls.
            row.setTag(holder);
        } else {
            holder = (AllUnitsHolder) row.getTag();
        }

        // Reads from the array passed to the constructor, so the position must be within its
        // length.
        Properties_Vars item = data[position];
        holder.Property.setText(item.property);
        holder.Value.setText(item.value);

        return row;
    }

    static class AllUnitsHolder {
        TextView Property;
        TextView Value;
    }
}
