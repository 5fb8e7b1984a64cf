/*
 * Binds recommendation items to article_list_item rows for PlistaFragment's list, reusing recycled
 * rows through a ViewHolder kept in the view tag. An article recommendation renders as a white row
 * with its kicker above its title. Every other recommendation renders as an advertisement row with
 * the ad icon, the ad background colour and only its text. Images load through ImageLab with a
 * centre crop whenever a URL is present.
 */
package com.branetra.news.modules.article.plista;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.model.PlistaRecommendation;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.text.Filter;

import java.util.List;

public class PlistaAdapter extends ArrayAdapter<PlistaRecommendation> {
    private final LayoutInflater mInflater;
    private PlistaFragment mFragment;

    public PlistaAdapter(PlistaFragment fragment, List<PlistaRecommendation> plistaRecommendations) {
        // The resource id is 0 because getView inflates its own layout and never uses
        // ArrayAdapter's default views. The list passed in is the one the adapter displays.
        super(fragment.getActivity(), 0, plistaRecommendations);
        this.mInflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null convertView means there is no recycled row, so the layout is inflated once and
        // its four child views are cached in the tag. Otherwise the cached views are fetched back
        // without calling findViewById.
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.article_list_item, parent, false);
            assert convertView != null;

            viewHolder = new ViewHolder();

            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.recommendationTitle = (TextView) convertView.findViewById(R.id.itemTitle);
            viewHolder.recommendationText = (TextView) convertView.findViewById(R.id.itemText);
            viewHolder.advertisementIcon = (ImageView) convertView.findViewById(R.id.advertise);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        PlistaRecommendation recommendation = getItem(position);

        String imageUrl = recommendation.getImage();
        // A null or empty URL skips the image load entirely.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLab.getInstance(mFragment.getActivity()).load(imageUrl)
                    .centerCrop()
                    .into(viewHolder.imageView);
        }

        // Each branch sets the background and the title visibility explicitly, because a recycled
        // row may previously have shown the other kind of item.
        if (recommendation.isArticle()) {
            convertView.setBackgroundColor(mFragment.getResources().getColor(android.R.color.white));
            viewHolder.recommendationTitle.setVisibility(View.VISIBLE);
            viewHolder.recommendationTitle.setText(Filter.filterString(recommendation.getKicker()));
            viewHolder.recommendationText.setText(Filter.filterString(recommendation.getTitle()));
        } else {
            viewHolder.advertisementIcon.setVisibility(View.VISIBLE);
            convertView.setBackgroundColor(mFragment.getResources().getColor(R.color.advertisementBackground));
            viewHolder.recommendationTitle.setVisibility(View.GONE);
            viewHolder.recommendationText.setText(Filter.filterString(recommendation.getText()));
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView imageView;
        TextView recommendationTitle;
        TextView recommendationText;
        ImageView advertisementIcon;
    }
}
