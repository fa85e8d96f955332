/*
 * Shows a list of names in a RecyclerView with a fast-scroll bubble and passes the tapped name to
 * the MyOnClicked callback. Binding, counting, section text and click lookup all read arrayList,
 * which filter swaps for a new list, so each of them follows the current contents.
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

public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.MyViewHolder> implements FastScroller.SectionIndexer {
    private Context context;
    private ArrayList<String> arrayList;
    /**
     * Copy of the names given at construction, held in a separate list from arrayList.
     */
    private ArrayList<String> filteredArray = new ArrayList<>();
    private MyOnClicked clicked;

    public CustomerAdapter(Context context, ArrayList<String> arrayList,MyOnClicked myOnClicked) {
        this.context = context;
        this.arrayList = arrayList;
        this.filteredArray.addAll(arrayList);
        this.clicked = myOnClicked;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.customer_master_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.title.setText(arrayList.get(position));
        holder.image.setImageResource(R.drawable.rounded_corners);

    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public String getSectionText(int i) {
        // The bubble shows the first character of the name at i, so "Kumar" gives "K"; an empty
        // name would throw StringIndexOutOfBoundsException.
        return getItem(i).substring(0,1);
    }

    private String getItem(int i) {
        return arrayList.get(i);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.textCustomerMaster);
            image = itemView.findViewById(R.id.imageCustomerMaster);

            itemView.setOnClickListener(view -> {
                // The position is read when the row is tapped, so after filter the name comes from
                // the list then shown rather than the one used at bind time.
                clicked.clicked(arrayList.get(getAdapterPosition()));
            });

        }
    }
    public void filter(List<String> myList){
            if(myList.size()==0){
                arrayList.addAll(filteredArray);
            }
            // Afterwards the rows are exactly myList's entries in its order. They are copied, so
            // later changes to myList don't appear until the next filter call.
            arrayList=new ArrayList<>();
            arrayList.addAll(myList);
            notifyDataSetChanged();
    }
    public interface MyOnClicked{
        void clicked(String name);
    }
}
