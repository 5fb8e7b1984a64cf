/*
 * Lets the user pick one of three font sizes with checkboxes that behave like radio buttons.
 * onCreate reads the available zoom values and the current one from GlobalSettings, and
 * onCreateView sets the initial check and attaches one listener per box. When a listener sees a
 * newly checked, different size, it unchecks the other two boxes, hands the new value to
 * SettingsService, sends a tracking event and records that size as active. An uncheck that would
 * leave no box checked is undone.
 */
package com.branetra.news.modules.font;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.cache.SettingsService;

import java.util.List;

public class FontFragment extends Fragment {
    private static final String TAG = "FontFragment";
    GlobalSettings mSettings;
    private List<String> mAvailableZooms;
    private String mActiveFontSize;

    public FontFragment() {

    }

    public static Fragment newInstance() {
        FontFragment fragment = new FontFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettings = GlobalSettings.getInstance(getActivity());
        // The list must hold at least three entries: indices 0, 1 and 2 map to the small, medium
        // and large rows.
        mAvailableZooms = mSettings.getAvailableZooms();
        mActiveFontSize = mSettings.getCurrentZoom();

        // Needed so that onCreateOptionsMenu runs and can set the action bar title.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The hosting activity must be an ActionBarActivity, or the cast throws.
        ActionBar actionbar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionbar.setTitle(getString(R.string.fonts));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_font, container, false);
        assert rootView != null;
        final LinearLayout smallContainer = (LinearLayout) rootView.findViewById(R.id.smallContainer);
        final LinearLayout mediumContainer = (LinearLayout) rootView.findViewById(R.id.mediumContainer);
        final LinearLayout largeContainer = (LinearLayout) rootView.findViewById(R.id.largeContainer);

        final CheckBox smallIcon = (CheckBox) smallContainer.findViewById(R.id.active);
        final CheckBox mediumIcon = (CheckBox) mediumContainer.findViewById(R.id.active);
        final CheckBox largeIcon = (CheckBox) largeContainer.findViewById(R.id.active);

        final ImageView smallMove = (ImageView) smallContainer.findViewById(R.id.edit);
        final ImageView mediumMove = (ImageView) mediumContainer.findViewById(R.id.edit);
        final ImageView largeMove = (ImageView) largeContainer.findViewById(R.id.edit);

        final TextView smallText = (TextView) smallContainer.findViewById(R.id.categoryTitle);
        final TextView mediumText = (TextView) mediumContainer.findViewById(R.id.categoryTitle);
        final TextView largeText = (TextView) largeContainer.findViewById(R.id.categoryTitle);

        smallText.setText("Klein");
        mediumText.setText("Mittel");
        largeText.setText("Groß");

        // The shared row layout includes an edit icon, which this screen hides.
        smallMove.setVisibility(View.GONE);
        mediumMove.setVisibility(View.GONE);
        largeMove.setVisibility(View.GONE);

        // The initial state is set before any listener is attached, so it triggers no service call
        // or tracking. A current zoom matching neither index 0 nor index 1, even one absent from
        // the list, checks the large row.
        if (mActiveFontSize.equals(mAvailableZooms.get(0))) {
            smallIcon.setChecked(true);
            mediumIcon.setChecked(false);
            largeIcon.setChecked(false);
        } else if (mActiveFontSize.equals(mAvailableZooms.get(1))) {
            smallIcon.setChecked(false);
            mediumIcon.setChecked(true);
            largeIcon.setChecked(false);
        } else {
            smallIcon.setChecked(false);
            mediumIcon.setChecked(false);
            largeIcon.setChecked(true);
        }

        smallIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the other boxes runs their listeners with isChecked false; they land
                // in their else branch, see this box checked and do nothing. mActiveFontSize is
                // updated last, so the tracked value is the previous size, and zoom strings must
                // parse as long or Long.parseLong throws.
                if (isChecked && !mActiveFontSize.equals(mAvailableZooms.get(0))) {
                    mediumIcon.setChecked(false);
                    largeIcon.setChecked(false);
                    SettingsService.startActionSetCurrentFontSize(getActivity(), mAvailableZooms.get(0));
                    TrackingUtils.getTracker(getActivity()).trackEvent(
                            R.string.tracking_event_category_article,
                            R.string.tracking_event_action_menu_article,
                            R.string.tracking_event_label_dec,
                            Long.parseLong(mActiveFontSize));
                    mActiveFontSize = mAvailableZooms.get(0);
                } else {
                    if (!mediumIcon.isChecked() && !(largeIcon.isChecked())) {
                        buttonView.setChecked(true);
                    }
                }
            }
        });

        mediumIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !mActiveFontSize.equals(mAvailableZooms.get(1))) {
                    smallIcon.setChecked(false);
                    largeIcon.setChecked(false);
                    SettingsService.startActionSetCurrentFontSize(getActivity(), mAvailableZooms.get(1));
                    // The label depends on direction: coming from the large size counts as a
                    // decrease, anything else as an increase. For example, moving from index 2 to
                    // 1 tracks the decrease label with the old size value.
                    TrackingUtils.getTracker(getActivity()).trackEvent(
                            R.string.tracking_event_category_article,
                            R.string.tracking_event_action_menu_article,
                            mActiveFontSize.equals(mAvailableZooms.get(2)) ? R.string.tracking_event_label_dec : R.string.tracking_event_label_inc,
                            Long.parseLong(mActiveFontSize));
                    mActiveFontSize = mAvailableZooms.get(1);
                } else {
                    if (!smallIcon.isChecked() && !(largeIcon.isChecked())) {
                        buttonView.setChecked(true);
                    }
                }
            }
        });

        largeIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !mActiveFontSize.equals(mAvailableZooms.get(2))) {
                    smallIcon.setChecked(false);
                    mediumIcon.setChecked(false);
                    SettingsService.startActionSetCurrentFontSize(getActivity(), mAvailableZooms.get(2));
                    // Moving to the large size is always tracked as an increase, and the value
                    // sent here is the large size itself.
                    TrackingUtils.getTracker(getActivity()).trackEvent(
                            R.string.tracking_event_category_article,
                            R.string.tracking_event_action_menu_article,
                            R.string.tracking_event_label_inc,
                            Long.parseLong(mAvailableZooms.get(2)));
                    mActiveFontSize = mAvailableZooms.get(2);
                } else {
                    if (!smallIcon.isChecked() && !(mediumIcon.isChecked())) {
                        buttonView.setChecked(true);
                    }
                }
            }
        });

        return rootView;
    }
}
