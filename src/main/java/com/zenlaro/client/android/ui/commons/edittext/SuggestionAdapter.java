/*
 * Backs a dropdown of string suggestions. A full copy of the entries is kept aside, and the filter
 * matches typed text against that copy without regard to case, either anywhere in an entry or only
 * at its start, depending on the match mode. Each non-empty result replaces the displayed list,
 * which getCount, getItem and getView read, and every non-null result is then passed to
 * onResultsFiltered. updateItems swaps in a new full set and mode, and countMatches applies the
 * same matching rule to any list without touching the adapter.
 */
package com.zenlaro.client.android.ui.commons.edittext;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.core2.ViewUtils;
import app.ui.helpers.ViewStyleHelper;
import app.ui.style.ViewFactory;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends ArrayAdapter<String> {
    private final byte filterType = 1;
    /**
     * Displayed entries. The same list object is handed to the ArrayAdapter base, so clear and add
     * calls there change what getCount and getItem return.
     */
    private List<String> items;
    /**
     * Unfiltered entries that every filter pass reads from, so narrowing and then widening the
     * query can bring back entries that are no longer displayed.
     */
    private List<String> allItems;
    private List<String> filteredItems;
    /**
     * A value of 0 matches the query anywhere in an entry; any other value matches only at the
     * start.
     */
    private byte matchMode;
    private Context context;
    private int layoutRes;
    /**
     * Passed to ViewStyleHelper.setTextGravity for each row's text.
     */
    private byte flags;

    Filter filter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object value) {
            return (String) value;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            filteredItems = new ArrayList<>();

            List<String> suggestions = new ArrayList<>();
            // A null or blank constraint yields every entry, so clearing the field restores the
            // full list.
            if (constraint != null && !StringUtil.isBlank(constraint.toString())) {
                // Example with Berlin, Bern and Oslo and the constraint "ER": mode 0 keeps Berlin
                // and Bern, since both contain "er" once lowercased, while a start-only mode keeps
                // none.
                for (String item : allItems) {
                    // match mode 0: anywhere in the item, otherwise only at its start
                    if(matchMode==0) {
                        if (item.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            suggestions.add(item);
                        }
                    }
                    else{
                        if (item.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            suggestions.add(item);
                        }
                    }
                }
            } else{
                for(String item:allItems){
                    suggestions.add(item);
                }
            }

            filterResults.values = suggestions;
            filterResults.count = suggestions.size();
            filteredItems=suggestions;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            if (filterResults != null) {
                try {
                    // With zero matches, the previously displayed entries are left in place; only
                    // the callback below sees the empty list.
                    if (filterResults.count > 0) {
                        // The result is copied before clear(), so the entries merged into the
                        // adapter form a separate list from the one passed to onResultsFiltered.
                        List<String> filteredList = new ArrayList<>((ArrayList<String>) filterResults.values);
                        clear();

                        addItems(filteredList);
                        notifyDataSetChanged();
                    }
                    //this filtered list tells you the list that is displayed in the dropdown list
                    onResultsFiltered((List<String>) filterResults.values);
                } catch (Exception ex) {
                    // Any exception from the refresh or from onResultsFiltered is only logged, and
                    // the adapter keeps whatever state it had reached.
                    Log.e("AutoSuggestAdapter", " Exception: " + ex.toString());
                }
            }
        }
    };

    /**
     * Receives every non-null filter result from publishResults, including an empty one; whatever
     * it throws is caught and logged there.
     */
    public void onResultsFiltered(List<String>filteredList){
        throw null;
    }


    private void addItems(List<String> items) {
        // From API 11, addAll inserts the whole list at once. Older releases add entries one at a
        // time with change notification off, and the callers follow up with notifyDataSetChanged.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            super.addAll(items);
        }
        //for < 3.0
        else
        {
            setNotifyOnChange(false);
            for (String string : items){
                add(string);
            }
        }
    }

    public SuggestionAdapter(Context context, int layoutRes, List<String> items,
                             byte matchMode, byte flags) {
        // The list goes to the base adapter and is then copied into allItems by initFields, so the
        // filter source is a separate list from the displayed one.
        super(context, layoutRes, 0, items);
        initFields(context, layoutRes, items, matchMode, flags);
    }

    /**
     * Counts entries by the filter's rule, and a blank query counts every entry. Example: the
     * query "os" over Oslo and Boston gives 2 in mode 0 and 1 in any other mode.
     */
    public static int countMatches(String query, List<String> list, byte matchMode){
        int cnt=0;
        if(StringUtil.isBlank(query)){
            return list.size();
        }
        for(String item:list){
            if(matchMode==0) {
                if (item.toLowerCase().contains(query.toLowerCase())) {
                    cnt++;
                }
            }
            else{
                if (item.toLowerCase().startsWith(query.toLowerCase())) {
                    cnt++;
                }
            }

        }
        return cnt;
    }

    private void initFields(Context context, int layoutRes, List<String> items,
                            byte matchMode, byte flags){
        this.context=context;
        this.layoutRes=layoutRes;
        this.items=items;
        this.matchMode=matchMode;
        this.allItems=new ArrayList<>(items);
        this.filteredItems=new ArrayList<>();
        this.flags=flags;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever filtering removes or reorders entries.
        return position;
    }

    @Override
    public View getView(int position, View convertView,
                               ViewGroup parent) {
        View view =convertView;
        // A row is inflated only when no recycled view is offered.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutRes, parent, false);
        }
        String item = items.get(position);
        if (item != null) {
            // Text and gravity are applied only when the row layout's root is a TextView;
            // otherwise the view is returned with just its background set.
            if(view instanceof TextView){
                TextView itemView=(TextView)view;
                // The content description is "item" plus the position, e.g. item2 for the third
                // row.
                itemView.setContentDescription("item"+position);
                itemView.setText(item);
                ViewStyleHelper.setTextGravity(itemView, flags);
            }
        }
        // The background state drawable is set on every call, recycled views included.
        ViewUtils.setBackgroundDrawable(view, ViewFactory.createColorStateDrawable(0, 0xFFD4D4D4, true));
        return view;
    }

    /**
     * A null newItems keeps the previous full set for filtering but still clears the display, so
     * the dropdown stays empty until a later filter pass finds matches. The new match mode applies
     * either way.
     */
    public void updateItems(List<String> newItems, byte matchMode) {
        this.matchMode=matchMode;
        if(newItems!=null){
            allItems=new ArrayList<>(newItems);
        }
        clear();
        if(newItems!=null && items!=null){
            addItems(allItems);
        }
        notifyDataSetChanged();
    }

    public byte getMatchMode(){
        return matchMode;
    }
}
