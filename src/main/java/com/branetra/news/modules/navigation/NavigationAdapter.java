/*
 * Builds the navigation drawer list from the navigation_drawer_items string array, where each
 * entry is a pipe-separated spec. The constructor parses these specs once into category headers,
 * HTML messages, switch rows and plain menu rows, each keyed by its array position. getView checks
 * which map holds a position to pick a layout, and nextItemIs looks at the following position to
 * choose a full or half bottom divider. The switch row writes the start-list setting, reports the
 * change through OnConfigurationUpdatedCallback and invalidates the list so rows are rebuilt.
 * modIndexes marks target positions that are drawn in the inactive color while the start list is
 * enabled.
 */
package com.branetra.news.modules.navigation;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jraf.android.backport.switchwidget.Switch;

public class NavigationAdapter extends BaseAdapter {
    private static final String TAG = "NavigationAdapter";

    /**
     * Plain row titles by position. Category, message and switch rows get null here, as does every
     * slot after an empty entry; getView renders those slots as hidden views.
     */
    private String[] mNavItems;
    /**
     * Drawable resource names by position, resolved in loadImage; null means the icon is hidden.
     */
    private String[] mIcon;
    private Context mContext;
    GlobalSettings mSettings;

    /**
     * Switch rows by position: element 0 is the label, and element 1, when present, is the numeric
     * target index passed to the callback.
     */
    private Map<Integer, List<String>> mCustomFields;
    private SparseArray mCategories;
    private SparseArray mMessages;

    private LayoutInflater mInflater;
    /**
     * Maps a target position to the start-list flag read at construction, and a listed position is
     * drawn in the inactive color. A switch spec whose index fails to parse adds the key -1.
     */
    private Map<Integer, Boolean> modIndexes;
    OnConfigurationUpdatedCallback mCallback;

    private static final int CATEGORY_ENTRY = 0;
    private static final int MESSAGE_ENTRY = 1;
    private static final int MENU_ENTRY = 2;
    private static final int CUSTOM_ENTRY = 3;

    public NavigationAdapter(Context c, OnConfigurationUpdatedCallback callback) {
        mContext = c;
        mSettings = GlobalSettings.getInstance(mContext);
        mCallback = callback;

        String[] items = mContext.getResources().getStringArray(R.array.navigation_drawer_items);
        int navSize = items.length;
        mNavItems = new String[navSize];
        mIcon = new String[navSize];

        mCategories = new SparseArray<String>();
        mMessages = new SparseArray<String>();
        mCustomFields = new HashMap<Integer, List<String>>();

        modIndexes = new HashMap<Integer, Boolean>();

        for (int i = 0; i < navSize; i++) {

            // An empty entry ends parsing, but the arrays keep their full length, so later
            // positions stay null and still count in getCount.
            if (items[i].equals("")) {
                break;
            }

            // Splits on a literal pipe. For example, "B|Start list|menu_star|4" gives a switch row
            // labelled "Start list" with icon menu_star, and modIndexes gets 4 mapped to the
            // current start-list setting.
            List<String> itemConf = Arrays.asList(items[i].split("\\|"));
            String first = itemConf.get(0);

            // A "*" entry is a category header; "*" alone yields an empty title, and that header's
            // view hides the full divider.
            if (first.startsWith("*")) {
                if (itemConf.size() < 2)
                    mCategories.put(i, "");
                else
                    mCategories.put(i, itemConf.get(1));
                mNavItems[i] = null;
                mIcon[i] = null;
            } else if (first.startsWith("#")) {
                mMessages.put(i, itemConf.get(1));
                mNavItems[i] = null;
                mIcon[i] = null;
            } else if (first.startsWith("B")) {
                List<String> cnf = new ArrayList<String>();
                cnf.add(itemConf.get(1));

                if (itemConf.size() > 2) {
                    mIcon[i] = itemConf.get(2);
                    if (itemConf.size() > 3) {
                        // Stays -1 when the fourth field is not an integer. In that case the value
                        // is also left out of cnf, so getView reports -1 to the callback.
                        int index = -1;
                        try {
                            index = Integer.parseInt(itemConf.get(3));
                            cnf.add(itemConf.get(3));
                        } catch (Exception e) {
                        }
                        modIndexes.put(index, (mSettings.isStartListEnabled()));
                    }
                } else
                    mNavItems[i] = null;

                mCustomFields.put(i, cnf);

            } else {
                // Any other entry is a plain row titled by its first field. The second field is
                // used as an icon only if it starts with "menu_", as in "Home|menu_home".
                mNavItems[i] = itemConf.get(0);

                if (itemConf.size() >= 2 && itemConf.get(1).startsWith("menu_"))
                    mIcon[i] = itemConf.get(1);
                else
                    mIcon[i] = null;
            }
        }

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Counts every slot of the array, null ones included, so each configured position, whether
        // header or blank tail, produces one row.
        return mNavItems.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for headers, messages and switch rows.
        return mNavItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        // The row type comes from the map that holds the position, checked as category, message,
        // then switch; anything else is a plain row or a hidden blank.
        if (mCategories.indexOfKey(position) >= 0) {
            String title = (String) mCategories.get(position);
            view = mInflater.inflate(R.layout.fragment_navigation_drawer_category_item,
                    parent, false);
            TextView txtTitle = (TextView) view.findViewById(R.id.category);
            txtTitle.setText(title);

            // Uses the flag read at construction, so header, message and switch rows keep their
            // color until the adapter is rebuilt.
            if (modIndexes.containsKey(position) && modIndexes.get(position)) {
                txtTitle.setTextColor(mContext.getResources().getColor(R.color.inactiveMenuItem));
            }

            if (TextUtils.isEmpty(title)) {
                View fullLine = view.findViewById(R.id.menuItemLineBottomFull);
                fullLine.setVisibility(View.GONE);
            }

        } else if (mMessages.indexOfKey(position) >= 0) {
            String message = (String) mMessages.get(position);
            view = mInflater.inflate(R.layout.fragment_navigation_drawer_message_item,
                    parent, false);
            TextView txtTitle = (TextView) view.findViewById(R.id.message);
            txtTitle.setText(Html.fromHtml(message));

            if (modIndexes.containsKey(position) && modIndexes.get(position)) {
                txtTitle.setTextColor(mContext.getResources().getColor(R.color.inactiveMenuItem));
            }

        } else if (mCustomFields.containsKey(position)) {
            List<String> cnf = mCustomFields.get(position);
            String text = cnf.get(0);

            int index = -1;
            // A missing or non-numeric second element leaves the callback index at -1.
            if (cnf.size() > 1) try {
                index = Integer.parseInt(cnf.get(1));
            } catch (Exception e) {
            }

            final int finalIndex = index;

            view = mInflater.inflate(R.layout.fragment_navigation_drawer_menu_item_switch, parent,
                    false);
            TextView txtTitle = (TextView) view.findViewById(R.id.title);
            txtTitle.setText(Html.fromHtml(text));

            Switch switch_ = (Switch) view.findViewById(R.id.switchWidget);
            // The switch shows the live setting each time the row is built, not the value stored
            // in modIndexes.
            switch_.setChecked(mSettings.isStartListEnabled());
            switch_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The setting is saved first and the callback is told afterwards; disable is
                    // true when the switch is turned off. notifyDataSetInvalidated then makes the
                    // list rebuild its rows, so they read the new setting.
                    mSettings.setStartListEnabled(isChecked);
                    mCallback.onUpdated(finalIndex, !isChecked);

                    notifyDataSetInvalidated();
                }
            });

            if (modIndexes.containsKey(position) && modIndexes.get(position)) {
                txtTitle.setTextColor(mContext.getResources().getColor(R.color.inactiveMenuItem));
            }

            View fullLine = view.findViewById(R.id.menuItemLineBottomFull);
            View halfLine = view.findViewById(R.id.menuItemLineBottomHalf);

            // A full divider closes a run of rows when the next position starts a message or a
            // category; otherwise a half divider separates rows within the run.
            if ((nextItemIs(MESSAGE_ENTRY, position)) || (nextItemIs(CATEGORY_ENTRY, position))) {
                fullLine.setVisibility(View.VISIBLE);
                halfLine.setVisibility(View.GONE);
            } else {
                halfLine.setVisibility(View.VISIBLE);
                fullLine.setVisibility(View.GONE);
            }

            loadImage(position, view);

        } else {
            // Null titles come from the slots after an empty entry. They get an invisible
            // placeholder view so that the position still has a row.
            if (TextUtils.isEmpty(mNavItems[position])) {
                view = new View(mContext);
                view.setVisibility(View.GONE);

            } else {
                view = mInflater.inflate(R.layout.fragment_navigation_drawer_menu_item, parent,
                        false);
                TextView txtTitle = (TextView) view.findViewById(R.id.title);
                txtTitle.setText(mNavItems[position]);

                // Unlike the other row types, plain rows read the start-list setting live, so they
                // change color as soon as the list is rebuilt after a toggle.
                if (modIndexes.containsKey(position) && mSettings.isStartListEnabled()) {
                    txtTitle.setTextColor(
                            mContext.getResources().getColor(R.color.inactiveMenuItem));
                }

                View fullLine = view.findViewById(R.id.menuItemLineBottomFull);
                View halfLine = view.findViewById(R.id.menuItemLineBottomHalf);

                if ((nextItemIs(MESSAGE_ENTRY, position)) || (nextItemIs(CATEGORY_ENTRY, position))) {
                    fullLine.setVisibility(View.VISIBLE);
                    halfLine.setVisibility(View.GONE);
                } else {
                    halfLine.setVisibility(View.VISIBLE);
                    fullLine.setVisibility(View.GONE);
                }

                loadImage(position, view);

            }
        }

        return view;
    }

    private boolean nextItemIs(int type, int position) {
        // Starts as true, so an unknown type reports true. Each case looks only at position + 1,
        // and past the last row every map lookup misses.
        boolean result = true;
        switch (type) {
            case CATEGORY_ENTRY:
                result = mCategories.indexOfKey(position + 1) >= 0;
                break;
            case MESSAGE_ENTRY:
                result = mMessages.indexOfKey(position + 1) >= 0;
                break;
            case MENU_ENTRY:
                // A plain row is any position that is not a category, message or switch row,
                // hidden blanks included.
                result = (mCategories.indexOfKey(position + 1) < 0)
                        && (mMessages.indexOfKey(position + 1) < 0)
                        && (!mCustomFields.containsKey(position + 1));
                break;
            case CUSTOM_ENTRY:
                result = (mCustomFields.containsKey(position + 1));
        }
        return result;
    }

    private void loadImage(int position, View view) {
        ImageView imgIcon = (ImageView) view.findViewById(R.id.icon);
        try {
            // getIdentifier looks the name up among the app's drawables at run time.
            if (mIcon[position] != null) {
                int imageId = mContext.getResources()
                        .getIdentifier(mIcon[position], "drawable", mContext.getPackageName());
                imgIcon.setImageResource(imageId);
            } else {
                imgIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Switch rows have no entry in mNavItems, so their failures log the text "null" in
            // place of a title.
            Log.e(TAG, "Image loading for menu item " + mNavItems[position] + " failed");
        }
    }

    /**
     * Receives switch changes: index is the target parsed from the spec (-1 if absent), and
     * disable is true when the switch is off.
     */
    public interface OnConfigurationUpdatedCallback {
        void onUpdated(int index, boolean disable);

        void disableItem(int index);
    }
}
