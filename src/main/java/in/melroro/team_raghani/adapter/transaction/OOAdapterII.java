/*
 * Shows names with a checkbox and first-letter fast-scroll sections; tapping a row's card toggles
 * its tick. filteredArray keeps the full list while filter replaces arrayList with search results.
 * Each shown name is therefore turned into its full-list index with indexOf before ticks are read
 * or written. getCodes maps ticked indexes back to names and then to codes, and clearIDS drops
 * every tick.
 */
package in.melroro.team_raghani.adapter.transaction;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.l4digital.fastscroll.FastScroller;

import in.melroro.team_raghani.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Like OOAdapter but with multi-select: checked rows are tracked by their position in the full
 * list, and getCodes maps the chosen names to codes through map.
 */
public class OOAdapterII extends RecyclerView.Adapter<OOAdapterII.OOHolder> implements FastScroller.SectionIndexer {

    private ArrayList<String> arrayList;
    private Context context;
    private ArrayList<String> filteredArray;
    /**
     * Keys are positions in the full list (filteredArray), so a tick stays with its name through
     * every search.
     */
    private SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
    private HashMap<String, String> map;

    public OOAdapterII(ArrayList<String> arrayList, HashMap<String, String> map, Context context){
        this.arrayList = arrayList;
        this.context = context;
        // Both fields point at the caller's list until the first filter call gives arrayList a new
        // one. Changing the caller's list shifts the indexes that ticks are stored under.
        filteredArray = arrayList;
        this.map = map;
    }

    @NonNull
    @Override
    public OOHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_layout_ooii,parent,false);
        return new OOHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OOHolder holder, int position) {
        holder.imageView.setImageResource(R.drawable.rounded_corners);
        holder.textView.setText(arrayList.get(position));
        // indexOf finds the first equal name, so duplicate names share one tick. For example, full
        // list [A, B, C] filtered to [C] binds row 0 with key 2.
        holder.bind(filteredArray.indexOf(arrayList.get(position)));
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @NonNull
    @Override
    public String getSectionText(int position) {
        return getItem(position).substring(0,1);
    }
    private String getItem(int position)
    {
        return arrayList.get(position);
    }

    /**
     * Ticks a full-list index without redrawing; rows already on screen show it only when bound
     * again.
     */
    public void addPos(int position)
    {
        sparseBooleanArray.put(position,true);
    }

    public void filter(List<String> list){

        arrayList = new ArrayList<>();
        arrayList.addAll(list);

        notifyDataSetChanged();
    }

    public ArrayList<String> getCodes() {

        // Returns null rather than an empty list when nothing is ticked.
        if(sparseBooleanArray.size() > 0)
        {
            ArrayList<String> chosenCodes = new ArrayList<>();
            for(int i=0;i<sparseBooleanArray.size();i++)
            {
                // keyAt walks keys in ascending order, so codes follow full-list order, not the
                // order of tapping. A name that is missing from map adds null.
                chosenCodes.add(map.get(filteredArray.get(sparseBooleanArray.keyAt(i))));
            }

            return chosenCodes;
        }
        return null;
    }

    public void clearIDS()
    {
        sparseBooleanArray.clear();
    }

    class OOHolder extends RecyclerView.ViewHolder
    {
        ImageView imageView;
        TextView textView;
        AppCompatCheckBox checkBox;

        OOHolder(View view)
        {
            super(view);

            imageView = view.findViewById(R.id.imageOO);
            textView = view.findViewById(R.id.textOO);
            checkBox = view.findViewById(R.id.checkboxOO);

            view.findViewById(R.id.cardOO).setOnClickListener(v->{

                int id = filteredArray.indexOf(arrayList.get(getAdapterPosition()));

                // Absent keys read as false. A tap ticks an unticked index and deletes a ticked
                // one, so only true entries are ever stored.
                if(!sparseBooleanArray.get(id,false))
                {
                    checkBox.setChecked(true);
                    sparseBooleanArray.put(id,true);
                }
                else
                {
                    checkBox.setChecked(false);
                    sparseBooleanArray.delete(id);
                }
            });
        }

        void bind(int position)
        {
            if(!sparseBooleanArray.get(position,false))
            {
                checkBox.setChecked(false);
            }
            else
            {
                checkBox.setChecked(true);
            }
        }
    }
}
