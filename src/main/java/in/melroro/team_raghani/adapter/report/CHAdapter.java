/*
 * Displays a list of names in report rows and tells the clickCH callback which position was
 * tapped, leaving the caller to map that index back to its own data. The list is taken as given
 * and is never replaced.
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

public class CHAdapter extends RecyclerView.Adapter<CHAdapter.ViewHolder> {
    private Context context;
    private ArrayList<String> arrayList;
    private clickCH listener;

    public CHAdapter(Context context, ArrayList<String> arrayList, clickCH clickCH) {
        this.context = context;
        this.arrayList = arrayList;
        this.listener = clickCH;
    }

    @NonNull
    @Override
    public CHAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.customer_pvr_item, parent, false);
        return new CHAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CHAdapter.ViewHolder holder, int position) {
        holder.title.setText(arrayList.get(position));
        holder.imageView.setImageResource(R.drawable.rounded_corners);
        // The listener is set on each bind and reads getAdapterPosition when tapped, so it reports
        // the row's current position rather than the position captured at bind time.
        holder.itemView.setOnClickListener(view -> listener.clicked(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView imageView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.textCPVR);
            imageView = itemView.findViewById(R.id.imageCPVR);
        }
    }

    public interface clickCH {
        /**
         * pos indexes the list passed to the constructor, since this adapter never swaps it.
         */
        void clicked(int pos);
    }
}
