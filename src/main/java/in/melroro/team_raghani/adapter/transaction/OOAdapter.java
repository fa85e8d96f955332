/*
 * Lists names with a fixed image, a first-letter bubble for the fast scroller, and a tap callback
 * that carries the name. The constructor copies the starting names into filteredArray. filter then
 * swaps the shown list for a new list built from the search results and redraws.
 */
package in.melroro.team_raghani.adapter.transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.l4digital.fastscroll.FastScroller;

import in.melroro.team_raghani.R;

import java.util.ArrayList;
import java.util.List;

public class OOAdapter extends RecyclerView.Adapter<OOAdapter.MyViewHolder> implements FastScroller.SectionIndexer {

    private ArrayList<String> arrayList;
    private Context context;
    /**
     * Copy of the names passed in at construction, so later changes to the caller's list do not
     * reach it.
     */
    private ArrayList<String> filteredArray = new ArrayList<>();

    public interface OOClicked {
        void clicked(String name);
    }

    private OOClicked clicked;

    public OOAdapter(ArrayList<String> arrayList, Context context,OOClicked clicked) {
        this.arrayList = arrayList;
        this.context = context;
        filteredArray.addAll(arrayList);
        this.clicked = clicked;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_layout_oo, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.imageView.setImageResource(R.drawable.rounded_corners);
        holder.textView.setText(arrayList.get(position));
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @NonNull
    @Override
    public String getSectionText(int position) {
        // The fast-scroll bubble shows a name's first character, e.g. "Mango" gives "M". Names
        // must be non-empty, since substring(0,1) throws on an empty string.
        return getItem(position).substring(0,1);
    }

    private String getItem(int position)
    {
        return arrayList.get(position);
    }

    public void filter(List<String> searchedArray)
    {
        if(searchedArray.size() == 0)
        {
            arrayList.addAll(filteredArray);
        }

        // From here on, arrayList is a list the adapter owns and holds exactly the search results.
        // For example, searching with [Apple, Apricot] leaves two rows.
        arrayList = new ArrayList<>();
        arrayList.addAll(searchedArray);

        notifyDataSetChanged();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;

        MyViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.imageOO);
            textView = view.findViewById(R.id.textOO);

            // Only the card inside the row takes taps. The name is read from the current list at
            // tap time, so after a filter it matches the row shown.
            view.findViewById(R.id.cardOO).setOnClickListener(v-> clicked.clicked(arrayList.get(getAdapterPosition())));
        }
    }
}
