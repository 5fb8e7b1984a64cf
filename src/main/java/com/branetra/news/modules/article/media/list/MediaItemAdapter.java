/*
 * Renders the merged gallery and video items as rows of article_list_item, each with a
 * centre-cropped thumbnail, a title and a photo or video badge. It caches each row's child views
 * in a ViewHolder stored as the row's tag, so recycled rows skip findViewById.
 */
package com.branetra.news.modules.article.media.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.model.MediaItem;
import com.branetra.news.utils.image.ImageLab;

import java.util.ArrayList;

public class MediaItemAdapter extends ArrayAdapter<MediaItem> {

    public MediaItemAdapter(ArrayList<MediaItem>  items, Context context) {
        // Resource id 0 is passed because getView inflates its own row layout and never relies on
        // ArrayAdapter's default view creation.
        super(context, 0, items);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder view;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.article_list_item, parent, false);
            view = new ViewHolder();
            view.contentImage = (ImageView) convertView.findViewById(R.id.imageView);
            view.recommendationTitle = (TextView) convertView.findViewById(R.id.itemText);
            view.advertisementIcon = (ImageView) convertView.findViewById(R.id.advertise);
            view.videoIcon = (ImageView) convertView.findViewById(R.id.imageVideo);
            view.photoIcon = (ImageView) convertView.findViewById(R.id.imagePhoto);
            view.picContainer = convertView.findViewById(R.id.picContainer);
        } else {
            // A recycled row already carries its holder, which setTag below stored on its first
            // pass.
            view = (ViewHolder) convertView.getTag();
        }
        MediaItem mediaItem = getItem(position);
        String imageUrl = mediaItem.getImageUrl();
        ImageLab.getInstance(getContext()).load(imageUrl).centerCrop().into(view.contentImage);
        view.recommendationTitle.setText(mediaItem.getTitle());

        // Every visibility is set on each call because a recycled row may still show the previous
        // item's icons.
        view.advertisementIcon.setVisibility(View.GONE);
        view.picContainer.setVisibility(View.VISIBLE);

        // type 0 shows the photo icon, everything else the video icon
        if (mediaItem.isTypeOf(0)) {
            view.photoIcon.setVisibility(View.VISIBLE);
            view.videoIcon.setVisibility(View.INVISIBLE);
        } else {
            view.videoIcon.setVisibility(View.VISIBLE);
            view.photoIcon.setVisibility(View.INVISIBLE);
        }


        // Storing the tag is required for newly inflated rows and harmless for recycled ones.
        convertView.setTag(view);
        return convertView;
    }

    /**
     * Caches a row's child views so binding needs no lookups.
     */
    private class ViewHolder {
        ImageView contentImage;
        TextView recommendationTitle;
        ImageView advertisementIcon;
        ImageView videoIcon;
        ImageView photoIcon;
        View picContainer;
    }
}
