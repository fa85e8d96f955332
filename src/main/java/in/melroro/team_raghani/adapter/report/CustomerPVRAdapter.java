/*
 * Binds report names to rows that use the customer_pvr_item layout and passes each tapped row's
 * index to clickCustomerPVR. filter can replace the whole set of names at any time, and counts,
 * binding and click positions then follow the new set.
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

/**
 * Name list for this report that reports taps by position.
 */
public class CustomerPVRAdapter extends RecyclerView.Adapter<CustomerPVRAdapter.ViewHolder> {
    private Context context;
    private ArrayList<String> arrayList;
    private clickCustomerPVR listener;


    public CustomerPVRAdapter(Context context, ArrayList<String> arrayList, clickCustomerPVR clickCustomerPVR) {
        this.context = context;
        this.arrayList = arrayList;
        this.listener = clickCustomerPVR;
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
                // Reads the position when the row is tapped, so after filter it indexes the new
                // list rather than the one the caller first passed in.
                listener.clicked(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public void filter(List<String> data) {
        // A fresh list is built each time, so the caller's original list is left untouched; an
        // empty data list leaves no rows, since nothing here restores the earlier names.
        arrayList = new ArrayList<>();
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

    public interface clickCustomerPVR {
        /**
         * pos refers to the list currently shown, which after filter is a copy of the last data
         * given.
         */
        void clicked(int pos);
    }
}
