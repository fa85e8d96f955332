/*
 * Shows order lines, each with a name and two editable fields, and writes every edit straight back
 * into the matching OrderGS in the shared list. Removing a line blanks its two values, drops it
 * from the list and redraws. getUpdatedArray returns that same edited list. getLeftPos looks up
 * each remaining line's name in map, in list order.
 */
package in.melroro.team_raghani.adapter.transaction;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.melroro.team_raghani.R;
import in.melroro.team_raghani.activities.transaction.OrderGS;

import java.util.ArrayList;
import java.util.HashMap;

public class OOAdapterIII extends RecyclerView.Adapter<OOAdapterIII.OOHolderI> {

    private Context context;
    private ArrayList<OrderGS> arrayList;
    /**
     * Holds an Integer per order name and is read only by getLeftPos.
     */
    private HashMap<String,Integer> map;

    public OOAdapterIII(Context context, ArrayList<OrderGS> arrayList,HashMap<String,Integer> map){
        this.context = context;
        this.arrayList = arrayList;
        this.map = map;
    }

    @NonNull
    @Override
    public OOHolderI onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.order_item_layout,parent,false);
        return new OOHolderI(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OOHolderI holder, int position) {

        OrderGS orderGS = arrayList.get(position);

        holder.title.setText(orderGS.getName());

        holder.bind(arrayList.get(position));
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public ArrayList<OrderGS> getUpdatedArray()
    {
        return arrayList;
    }

    public ArrayList<Integer> getLeftPos()
    {
        ArrayList<Integer> leftValues = new ArrayList<>();

        for (int i = 0; i < arrayList.size(); i++)
        {
            // A name absent from map gives a null entry, e.g. lines [X, Y] with map {X=3} give [3,
            // null].
            leftValues.add(map.get(arrayList.get(i).getName()));
        }
        return leftValues;
    }

    class OOHolderI extends RecyclerView.ViewHolder{

        TextView title;
        EditText rty;
        EditText qty;

        OOHolderI(View view){
            super(view);

            title = view.findViewById(R.id.text_order);
            rty = view.findViewById(R.id.editRTY);
            qty = view.findViewById(R.id.editQTY);

            view.findViewById(R.id.button_remove).setOnClickListener(v-> {
                // A second tap before the list is laid out again finds no position
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The values are blanked on the object itself before it leaves the list. Anyone
                // still holding that OrderGS sees empty rty and qty.
                arrayList.get(getAdapterPosition()).setRty("");
                arrayList.get(getAdapterPosition()).setQty("");
                arrayList.remove(getAdapterPosition());
                // A full redraw rebinds every row, which keeps the positions the text watchers
                // read in step with the shortened list.
                notifyDataSetChanged();
            });

            // The watchers are added once per holder and find their item through the current
            // adapter position. A recycled holder therefore writes into the row it now shows.
            rty.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    arrayList.get(getAdapterPosition()).setRty(s.toString());
                }
            });

            qty.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    arrayList.get(getAdapterPosition()).setQty(s.toString());
                }
            });
        }

        /**
         * setText here fires the watchers above, which write the same text back into the item
         * being bound. getRty and getQty must not return null, since equals is called on them.
         */
        void bind(OrderGS orderGS)
        {
            if(!orderGS.getRty().equals("")) {
                rty.setText(orderGS.getRty());
            }
            else
            {
                rty.setText("");
            }

            if(!orderGS.getQty().equals("")) {
                qty.setText(orderGS.getQty());
            }
            else
            {
                qty.setText("");
            }
        }
    }

}
