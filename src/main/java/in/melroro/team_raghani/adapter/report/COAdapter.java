/*
 * Shows names in report rows, reports tapped positions to clickCO, and lets callers narrow the
 * rows with filter. The constructor's list is kept in the filter field so that an empty filter can
 * bring the full set back. Click positions index whatever list is shown at the time.
 */
package in.melroro.team_raghani.adapter.report;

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
import java.util.List;

public class COAdapter extends RecyclerView.Adapter<COAdapter.ViewHolder> {
    private Context context;
    private ArrayList<String> arrayList;
    private clickCO listener;
    private ArrayList<String> filter;

    public COAdapter(Context context, ArrayList<String> arrayList, clickCO clickCO) {
        this.context = context;
        this.arrayList = arrayList;
        this.listener = clickCO;
        // This is the same object as the initial arrayList, not a copy. filter never writes into
        // it because it builds a fresh arrayList first, so it keeps the starting names unless the
        // caller changes that list.
        this.filter = arrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.customer_pvr_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.title.setText(arrayList.get(position));
        holder.imageView.setImageResource(R.drawable.rounded_corners);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // This is the position at tap time, and it indexes the list currently displayed,
               // which may be a filtered one.
               listener.clicked(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Installs a new list copied from data, or from the whole list when data is empty, and redraws
     * all rows; positions reported after this refer to the new list.
     */
    public void filter(List<String> data) {
        arrayList = new ArrayList<>();
        // Example: starting with A, B, C, a filter of [B] shows only B, and a following filter of
        // [] shows A, B, C again.
        if (data.size() == 0) {
            arrayList.addAll(filter);
        }
        arrayList.addAll(data);
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView imageView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.textCPVR);
            imageView = itemView.findViewById(R.id.imageCPVR);
        }
    }

    public interface clickCO {
        void clicked(int pos);
    }
}
