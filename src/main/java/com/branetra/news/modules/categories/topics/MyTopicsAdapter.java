/*
 * Binds a list of Ressort topics to rows that each hold a checkbox, a title and a delete icon, and
 * passes toggles and deletions to an OnTopicChangedListener. Rows reuse their child views through
 * a ViewHolder stored as the row's tag. The click and check listeners are bound again on every
 * getView call, so each one captures the current topic and position. The adapter reads the same
 * list object the caller passed in, so the caller's edits to it appear after notifyDataSetChanged.
 */
package com.branetra.news.modules.categories.topics;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.model.Ressort;

import java.util.List;

public class MyTopicsAdapter extends ArrayAdapter {

    List<Ressort> mTopics = null;
    Fragment mFragment = null;
    private final OnTopicChangedListener mListener;
    private final Animation mAnimationFadeOut;

    public MyTopicsAdapter(Fragment fragment, List<Ressort> items, final OnTopicChangedListener listener) {
        super(fragment.getActivity(), 0, items);
        mTopics = items;
        mFragment = fragment;
        mListener = listener;
        // Loaded once and shared by the delete click of every row.
        mAnimationFadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
    }

    @Override
    public int getCount() {
        // A null list gives an empty list view instead of an exception.
        return mTopics == null ? 0 : mTopics.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Ressort topic = mTopics.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_category_item, parent, false);
            holder = new ViewHolder();
            holder.checkmark = (CheckBox) convertView.findViewById(R.id.active);
            holder.name = (TextView) convertView.findViewById(R.id.categoryTitle);
            holder.deleteIcon = ((ImageView) convertView.findViewById(R.id.delete));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.deleteIcon.setVisibility(View.VISIBLE);
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(mAnimationFadeOut);
                mListener.onDeleted(topic, position);
            }
        });
        // The old listener is detached before setChecked, so a recycled row's previous listener
        // cannot fire for a different topic while the box is set to this topic's stored state.
        holder.checkmark.setOnCheckedChangeListener(null);
        holder.checkmark.setChecked(topic.isShowTopic());
        holder.checkmark.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // active follows the toggled visibility
                boolean show = !topic.isShowTopic();
                topic.setShowTopic(show);
                topic.setActive(show);
                // The listener gets the topic with its flags already flipped in place, together
                // with the checkbox's new state.
                mListener.onChanged(topic, isChecked, position);
            }
        });
        // Only the topic's search text is shown as the row title.
        holder.name.setText(topic.getSearchItem());
        return convertView;
    }

    public interface OnTopicChangedListener {
        void onChanged(Ressort topic, boolean checked, int position);
        void onDeleted(Ressort topic, int position);
    }

    private class ViewHolder {
        CheckBox checkmark;
        TextView name;
        ImageView deleteIcon;
    }
}
