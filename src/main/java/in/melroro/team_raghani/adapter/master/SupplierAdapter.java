/*
 * Lists supplier names in a RecyclerView with fast-scroll section letters and passes the tapped
 * name to myOnclickListener. Every read path uses arrayList, which filter replaces with a copy of
 * the list it is given.
 */
package in.melroro.team_raghani.adapter.master;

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

public class SupplierAdapter extends RecyclerView.Adapter<SupplierAdapter.MyViewHolder> implements FastScroller.SectionIndexer {
    private Context context;
    private ArrayList<String> arrayList;
    /**
     * Snapshot of the starting names, filled once in the constructor.
     */
    private ArrayList<String> filteredArray=new ArrayList<>();

    private myOnclickListener listener;

    public SupplierAdapter(Context context, ArrayList<String> arrayList,myOnclickListener listener) {
        this.context = context;
        this.arrayList = arrayList;
        this.filteredArray.addAll(arrayList);
        this.listener=listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.master_supplier_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.textView.setText(arrayList.get(position));
        holder.imageView.setImageResource(R.drawable.rounded_corners);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }


    private String getItem(int i) {
        return arrayList.get(i);
    }

    @Override
    public String getSectionText(int i) {
        // The section letter is the first character of the name, so "Patel" shows "P"; names must
        // not be empty.
        return getItem(i).substring(0,1);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textMasterSupplier);
            imageView = itemView.findViewById(R.id.imageMasterSupplier);
            // Looks the name up by adapter position at click time, so a holder rebound to another
            // row reports that row's name.
            itemView.setOnClickListener(view -> listener.clicked(arrayList.get(getAdapterPosition())));
        }
    }
    public interface myOnclickListener{
        void clicked(String name);
    }
    public  void filter(List<String> mmList){
        if(mmList.size()==0)
            arrayList.addAll(filteredArray);
        // A new list replaces the old one, so the rows shown are exactly mmList's entries, copied
        // in order.
        arrayList=new ArrayList<>();
        arrayList.addAll(mmList);
        notifyDataSetChanged();
    }
}
