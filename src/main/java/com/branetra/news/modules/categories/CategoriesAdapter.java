/*
 * Binds the category settings list: position 0 becomes a header with an HTML message and a link to
 * MyTopicsActivity, and each later position becomes a row with a checkbox, a drag handle and a
 * title for one Ressort, styled as a topic or a category. Stable ids come from each Ressort's
 * index when the adapter is built, so a row keeps its id when the backing list is reordered.
 * Checkbox changes go to the ItemChangeListener with the row's position. setDraggedItem tells
 * getView which row is being dragged so that it keeps the other rows visible.
 */
package com.branetra.news.modules.categories;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.topics.MyTopicsActivity;

import java.util.HashMap;
import java.util.List;

public class CategoriesAdapter extends ArrayAdapter<Ressort> {

    /**
     * Returned by getItemId for positions outside the id map.
     */
    final int INVALID_ID = -1;

    /**
     * Maps each Ressort to its index in the list given to the constructor. Lookups use Ressort's
     * equals and hashCode, and if two entries are equal the later index wins.
     */
    HashMap<Ressort, Integer> mIdMap;
    /**
     * View currently being dragged, set from outside; it stays null until setDraggedItem is
     * called.
     */
    private View mDraggedItem;
    private final ItemChangeListener mListener;

    public interface ItemChangeListener {
        public void onActiveStateChanged(Ressort item, boolean state, int position);
    }

    private class Holder {
        CheckBox checkmark;
        ImageView topicIcon;
        ImageView dragNdrop;
        TextView title;
    }

    /**
     * Ids are assigned once here and stay with the objects after reordering: for [header, A, B]
     * the map holds header→0, A→1 and B→2.
     */
    public CategoriesAdapter(Context context, List<Ressort> objects, ItemChangeListener listener) {
        super(context, 0, objects);
        mIdMap = new HashMap<Ressort, Integer>();
        mListener = listener;
        for (int i = 0; i < objects.size(); ++i) {
            final Ressort ressort = objects.get(i);
            mIdMap.put(ressort, i);
        }
    }

    public void setDraggedItem(View draggedItem){
        mDraggedItem = draggedItem;
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        Ressort item = getItem(position);
        // Looks up the Ressort now at this position, so after A and B swap places, position 1
        // reports id 2.
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        // True because ids follow the Ressort rather than the position, which lets the ListView
        // match rows across data changes.
        return true;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup parent ) {
        final Ressort ressort = getItem(i);
        View newView = null;

        // The header is inflated anew on each call and never reuses convertView, so it carries no
        // Holder tag.
        if (i == 0) {
            newView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_categories_header, parent, false);
            TextView border = (TextView) newView.findViewById(R.id.message);
            Spanned styledText = Html.fromHtml(getContext().getString(R.string.categories_message));
            Spannable spanText = new SpannableString(styledText);
            border.setText(spanText);

            TextView myTopics = (TextView) newView.findViewById(R.id.myTopics);
            myTopics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(new Intent(getContext(), MyTopicsActivity.class));
                }
            });
        } else {
            // Position 1 always inflates a fresh row instead of reusing a recycled view.
            if (i == 1) {
                convertView = null;
            }
            Holder holder;

            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_category_item, parent, false);
                holder = getHolder(convertView);
                convertView.setTag(holder);
            }  else {
                holder = (Holder) convertView.getTag();
                // A recycled view without a Holder tag, such as the header view, is not a row
                // layout, so it is replaced.
                if (holder == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_category_item, parent, false);
                    holder = getHolder(convertView);
                    convertView.setTag(holder);
                }
            }
            if (holder == null) return convertView;

            holder.dragNdrop.setVisibility(View.VISIBLE);
            if (ressort.isShowTopic()) {
                // topic
                holder.topicIcon.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(Color.parseColor("#F3F3F3"));
                holder.title.setText(ressort.getSearchItem());
            } else {
                // category
                holder.title.setText(ressort.getRessortTitle());
                holder.topicIcon.setVisibility(View.GONE);
                convertView.setBackgroundColor(Color.WHITE);
            }

            // The old listener is removed before setChecked so that binding a recycled row does
            // not report a change for the Ressort it showed before.
            holder.checkmark.setOnCheckedChangeListener(null);
            holder.checkmark.setChecked(ressort.isActiveRessort());
            holder.checkmark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position counts the header at 0, which matches the fragment's
                    // configuration list, since that list also holds a placeholder at index 0.
                    mListener.onActiveStateChanged(ressort, isChecked, i);
                }
            });

            // Keep items other than the dragged one visible
            if (mDraggedItem != null && convertView.getId() != mDraggedItem.getId()) {
                // Rows whose view id differs from the dragged view's are forced visible; when
                // nothing is being dragged, visibility is left as it is.
                convertView.setVisibility(View.VISIBLE);
            }
            newView = convertView;
        }
        return newView;
    }

    /**
     * Looks up the four child views of a row once, so rebinding a recycled row needs no further
     * findViewById calls.
     */
    private Holder getHolder(View convertView) {
        Holder holder;
        holder = new Holder();
        holder.checkmark = (CheckBox) convertView.findViewById(R.id.active);
        holder.topicIcon = (ImageView) convertView.findViewById(R.id.topic);
        holder.dragNdrop = (ImageView) convertView.findViewById(R.id.edit);
        holder.title = (TextView) convertView.findViewById(R.id.categoryTitle);
        return holder;
    }
}
