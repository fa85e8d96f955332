/*
 * Shows a list of strings as rows, each with a title and a dot image, and reports the string of a
 * tapped row. The adapter reads the caller's list directly, so changes to that list show only
 * after the caller notifies the adapter.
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

import in.melroro.team_raghani.R;

import java.util.ArrayList;

public class DOAdapter extends RecyclerView.Adapter<DOAdapter.DOHolder> {

    private Context context;
    private ArrayList<String> arrayList;
    /**
     * Receives the tapped row's string rather than its position.
     */
    public interface DOClicked {
        void clicked(String tag);
    }
    private DOClicked doClicked;

    public DOAdapter(Context context, ArrayList<String> arrayList,DOClicked doClicked){
        this.context = context;
        this.arrayList = arrayList;
        this.doClicked = doClicked;
    }

    @NonNull
    @Override
    public DOHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.customer_pvr_item,parent,false);
        return new DOHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DOHolder holder, int position) {
        holder.title.setText(arrayList.get(position));
        // Every row gets the same dot drawable; only the title varies.
        holder.dot.setImageResource(R.drawable.rounded_corners);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class DOHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        ImageView dot;

        DOHolder(View view){
            super(view);

            title = view.findViewById(R.id.textCPVR);
            dot = view.findViewById(R.id.imageCPVR);

            // The listener is set once per holder and looks up the position at tap time, so a
            // recycled holder reports the row it currently shows.
            view.setOnClickListener(v -> doClicked.clicked(arrayList.get(getAdapterPosition())));

        }
    }
}
