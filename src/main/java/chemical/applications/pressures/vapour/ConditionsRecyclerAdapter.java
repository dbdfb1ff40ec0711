/*
 * Shows a list of Condition entries as rows of four text fields and reports row clicks to an
 * optional listener. onCreateViewHolder inflates the condition layout, ViewHolder caches its four
 * TextViews, and onBindViewHolder fills them from the Condition at that position. The Condition's
 * isA() flag chooses both the compound name array and the type label. The list reference is shared
 * with the caller: updateList swaps it and redraws every row, while onSwiped removes an entry from
 * it on a left swipe.
 */
package chemical.applications.pressures.vapour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ConditionsRecyclerAdapter extends RecyclerView.Adapter<ConditionsRecyclerAdapter.ViewHolder> {


    // Listener for clicks on a condition

    public interface ConditionClickListener {
        void onConditionClick(Condition condition);
    }

    /**
     * Null until setConditionClickListener is called; row clicks are ignored while it is null.
     */
    private ConditionClickListener conditionClickListener;
    private Context context;
    /**
     * Kept by reference rather than copied, so a removal in onSwiped also changes the list the
     * caller passed in.
     */
    List<Condition> conditionsList;

    public ConditionsRecyclerAdapter(Context context, List<Condition> conditionsList) {
        this.context = context;
        this.conditionsList = conditionsList;

    }

    public void setConditionClickListener(ConditionClickListener conditionClickListener) {
        this.conditionClickListener = conditionClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing the parent lets the row's layout params apply, while attachToRoot false leaves
        // attaching the row to RecyclerView.
        View view = inflater.inflate(R.layout.condition, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {


        Condition condition = conditionsList.get(position);
        Boolean isAntoine = condition.isA();
        Boolean isTemperature = condition.isV();
        Integer compoundIndex = condition.getCompound();
        String v1 = condition.getV1();
        String u1 = condition.getU1();


        String type;
        String[] compounds;
        // When isA() is true the antoine_compounds array and antoine label are used, otherwise the
        // perry ones. The compound index is read against whichever array was chosen, so it must
        // lie within that array's range; for example, index 2 shows the third name of the chosen
        // list.
        if (isAntoine) {
            compounds = context.getResources().getStringArray(R.array.antoine_compounds);
            type = context.getResources().getString(R.string.antoine);
        } else {
            compounds = context.getResources().getStringArray(R.array.perry_compounds);
            type = context.getResources().getString(R.string.perry);
        }
        // When isV() is true the value is labelled "T:", otherwise "P:".
        String value = getV1Symbol(isTemperature);

        holder.TV1.setText(type + " / " + context.getResources().getString(R.string.compound) + ":");
        holder.TV2.setText(compounds[compoundIndex]);
        holder.TV3.setText(value);
        // Joins the stored value and its unit with one space, so "25" and "K" show as "25 K".
        holder.TV4.setText(v1 + " " + u1);

    }

    public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
        // Uses the holder's current adapter position, which can differ from the position it was
        // bound at if the list changed since.
        int position = holder.getAdapterPosition();
        // Only a left swipe removes the entry; any other direction leaves the list as it is.
        if (direction == ItemTouchHelper.LEFT) {
            conditionsList.remove(position);
        }
    }

    @Override
    public int getItemCount() {
        return conditionsList.size();
    }

    public void updateList(List<Condition> conditionsList) {
        this.conditionsList = conditionsList;
        // Every row is rebound because the new list may differ from the old one anywhere.
        notifyDataSetChanged();
    }

    /**
     * A view holder class
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView TV1;
        TextView TV2;
        TextView TV3;
        TextView TV4;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            TV1 = itemView.findViewById(R.id.TV1);
            TV2 = itemView.findViewById(R.id.TV2);
            TV3 = itemView.findViewById(R.id.TV3);
            TV4 = itemView.findViewById(R.id.TV4);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Handle clicks here
            if (conditionClickListener != null) {
                // The Condition is looked up by the holder's current adapter position, so the
                // click reports the entry the row shows now.
                conditionClickListener.onConditionClick(conditionsList.get(getAdapterPosition()));
            }
        }
    }

    /**
     * Symbol of the first value
     *
     * @param isT flag to show T or P
     * @return String for T or P
     */

    private String getV1Symbol(Boolean isT) {
        if (isT) {
            return "T:";            // T
        } else {
            return "P:";           // P
        }
    }


    /**
     * Suffix " g" or blank
     *
     * @param isG flag to show g or blank
     * @return String for g or blank
     */
    private String getGPSymbol(boolean isG) {
        if (isG) {
            return " g";            // g
        } else {
            return "";           // blank
        }
    }


}
