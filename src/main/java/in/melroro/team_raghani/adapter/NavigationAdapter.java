/*
 * Feeds an expandable navigation menu in which each entry of heading_titles is a group, and its
 * children are the strings stored in child_items under that same heading text. Counts, items and
 * child views are found by looking up the heading at groupPosition and then indexing that
 * heading's child list, so the two collections must agree. Group rows get an icon chosen by
 * position, while every child row shows the same image.
 */
package in.melroro.team_raghani.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.melroro.team_raghani.R;

import java.util.HashMap;
import java.util.List;

public class NavigationAdapter extends BaseExpandableListAdapter {
    private List<String> heading_titles;
    /**
     * Keyed by heading text, not by position; every heading in heading_titles needs an entry here,
     * or getChildrenCount and getChild throw a NullPointerException.
     */
    private HashMap<String, List<String>> child_items;
    private Context context;

    public NavigationAdapter(List<String> heading_titles, HashMap<String, List<String>> child_items, Context context) {
        this.heading_titles = heading_titles;
        this.child_items = child_items;
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return heading_titles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return child_items.get(heading_titles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return heading_titles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return child_items.get(heading_titles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * False because the ids above are plain positions, which change whenever the lists are
     * reordered.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View itemView, ViewGroup
            parent) {

        String heading_title = (String) getGroup
                (groupPosition);

        // A recycled header view is reused as it is; only its title text and icon are rewritten
        // below.
        if (itemView == null) {

            //LayoutInflater provide access of layout files that are located in the res/layout folder.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            itemView = layoutInflater.inflate(R.layout.group_header, null);
        }

        TextView textView = itemView.findViewById(R.id.listTitle);
        textView.setText(heading_title);

        ImageView imageView = itemView.findViewById(R.id.headingImage);

        // Icons are tied to position: 0 gets master, 1 transaction, 2 report and 3 attendance. A
        // group at position 4 or beyond sets no image, so its ImageView keeps whatever it already
        // shows.
        if(groupPosition == 0){
            imageView.setImageResource(R.drawable.master);
        }

        if(groupPosition == 1){
            imageView.setImageResource(R.drawable.transaction);
        }

        if(groupPosition == 2){
            imageView.setImageResource(R.drawable.report);
        }
        if(groupPosition == 3){
            imageView.setImageResource(R.drawable.attendance);
        }

        return itemView;

    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean
            isLastChild, View itemView, ViewGroup parent) {

        // Uses the same two-step lookup as getChild: the heading at groupPosition, then index
        // childPosition in that heading's list.
        String child_title = (String) getChild
                (groupPosition, childPosition);

        if (itemView == null) {

            //LayoutInflater provide access of layout files that are located in the res/layout folder.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            itemView = layoutInflater.inflate(R.layout.group_child, null);
        }

        TextView childTextView = itemView.findViewById(R.id.childTitle);
        childTextView.setText(child_title);

        ImageView imageView = itemView.findViewById(R.id.childImage);
        imageView.setImageResource(R.drawable.rounded_corners);
        return itemView;
    }


    /**
     * Returning true lets taps on child rows reach the list's child click handling.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
