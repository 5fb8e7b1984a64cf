/*
 * Binds Article items to recycled article_list_item rows using the view-holder pattern. The first
 * inflation of a row looks up its child views once and keeps them in the row's tag, and every
 * later bind reads them back from there. Images load through ImageLab, using the fragment's
 * activity as the context.
 */
package com.branetra.news.modules.search;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.utils.image.ImageLab;

import java.util.List;

/**
 * Rows of the search results: the article's picture, its subtitle as kicker and its title.
 */
public class SearchAdapter extends ArrayAdapter<Article> {
    private final LayoutInflater mInflater;
    private SearchFragment mFragment;

    public SearchAdapter(SearchFragment fragment, List<Article> articles) {
        // No layout resource is given, since getView inflates article_list_item itself.
        // ArrayAdapter keeps the list it is handed, so changes to it show after
        // notifyDataSetChanged.
        super(fragment.getActivity(), 0, articles);
        this.mInflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null convertView means no row is available for reuse. The new row is inflated with
        // attachToRoot false, so the ListView adds it itself.
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.article_list_item, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.picContainer = convertView.findViewById(R.id.picContainer);
            viewHolder.articleSubTitle = (TextView) convertView.findViewById(R.id.itemTitle);
            viewHolder.articleTitle = (TextView) convertView.findViewById(R.id.itemText);
            viewHolder.advertisementIcon = (ImageView) convertView.findViewById(R.id.advertise);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Article article = getItem(position);

        // Every field is set on each bind, because rows are recycled.
        String imageUrl = article.getImageURL();
        // An empty or null URL hides the whole picture container, so a recycled row never keeps
        // the previous article's image visible.
        if (!TextUtils.isEmpty(imageUrl)) {
            viewHolder.picContainer.setVisibility(View.VISIBLE);
            ImageLab.getInstance(mFragment.getActivity()).load(imageUrl)
                    .centerCrop()
                    .into(viewHolder.imageView);
        } else {
            viewHolder.picContainer.setVisibility(View.GONE);
        }

        // The advertisement icon is always hidden for search results.
        viewHolder.advertisementIcon.setVisibility(View.GONE);
        if (TextUtils.isEmpty(article.getSubTitle())) {
            viewHolder.articleSubTitle.setVisibility(View.GONE);
        } else {
            viewHolder.articleSubTitle.setVisibility(View.VISIBLE);
            // Subtitle and title may carry HTML markup, which Html.fromHtml turns into styled
            // text.
            viewHolder.articleSubTitle.setText(Html.fromHtml(article.getSubTitle()));
        }
        viewHolder.articleTitle.setText(Html.fromHtml(article.getTitle()));

        return convertView;
    }

    private class ViewHolder {
        ImageView imageView;
        View picContainer;
        TextView articleSubTitle;
        TextView articleTitle;
        ImageView advertisementIcon;
    }
}
