/*
 * Binds push categories to checkbox rows and turns each user toggle into a subscribe or
 * unsubscribe request through GCMChannelClient. A toggle first updates the shared category list.
 * It then either sends the request or, when GCM is not registered or the device is offline, flips
 * the box back and shows a toast. The request reports back through onRegistered, which saves the
 * list through the hosting GCMFragment, or on failure rolls back the category or asks the fragment
 * to resync. The host activity's indeterminate progress bar is shown while a request is pending
 * and hidden when a result or rollback arrives.
 */
package com.branetra.news.modules.push;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.branetra.news.R;
import com.branetra.news.model.PushCategory;
import com.branetra.news.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class PushCategoryAdapter extends ArrayAdapter<PushCategory> {

    private final Fragment mFragment;
    private static final String TAG = "PushCategoryAdapter";
    private LayoutInflater mInflater = null;
    private Toast lastToast = null;

    /**
     * Holds the same list instance handed to ArrayAdapter, so edits through mList change what the
     * adapter displays.
     */
    private List<PushCategory> mList = new ArrayList<>();
    /**
     * Consulted before each toggle is sent; when null, the registration check is skipped.
     */
    public GcmRegistrationCallback mGcmRegistrationCallback;

    /**
     * Each callback returns early once the fragment has no activity or is detached, so it does not
     * touch a gone UI. Otherwise it assumes the fragment is a GCMFragment and the activity an
     * ActionBarActivity.
     */
    GCMChannelClient.OnPushChannelRegistrationChanged onRegistered = new GCMChannelClient.OnPushChannelRegistrationChanged() {

        @Override
        public void onAdded(String channelName) {
            if (mFragment.getActivity() == null || mFragment.isDetached()) {
                return;
            }
            ((GCMFragment) mFragment).updateAppSettings(mList);
            // The list already holds the new state from the toggle, so it is saved as is.
            showToast(R.string.category_added, Toast.LENGTH_SHORT);
            ((ActionBarActivity) mFragment.getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        }

        @Override
        public void onRemoved() {
            if (mFragment.getActivity() == null || mFragment.isDetached()) {
                return;
            }
            ((GCMFragment) mFragment).updateAppSettings(mList);
            showToast(R.string.category_removed, Toast.LENGTH_SHORT);
            ((ActionBarActivity) mFragment.getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        }

        @Override
        public void onFailure(Throwable throwable, boolean tryToAdd, String channelName) {
            if (mFragment.getActivity() == null || mFragment.isDetached()) {
                return;
            }
            // Without a channel name the failed category cannot be matched, so the fragment
            // resyncs the whole list.
            if (TextUtils.isEmpty(channelName)) {
                ((GCMFragment) mFragment).syncChannels();
            } else {
                for (PushCategory c : mList) {
                    // Example: enabling "sports" fails with tryToAdd true, so each category named
                    // "sports" is set back to disabled.
                    if (c.getName().equals(channelName)) {
                        //Rollback
                        c.setEnabled(!tryToAdd);
                    }
                }
                // Redraws the rows so the checkboxes show the rolled-back state.
                notifyDataSetChanged();
            }
            showToast(R.string.push_settings_could_not_saved, Toast.LENGTH_LONG);
            ((ActionBarActivity) mFragment.getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        }
    };

    public PushCategoryAdapter(Fragment fragment, List<PushCategory> mList,
                               GcmRegistrationCallback _registrationCallback) {
        super(fragment.getActivity(), R.layout.push_category_item, mList);
        this.mFragment = fragment;
        this.mInflater = LayoutInflater.from(fragment.getActivity());
        this.mGcmRegistrationCallback = _registrationCallback;
        this.mList = mList;
    }

    public void cancelToast() {
        if (lastToast != null) lastToast.cancel();
    }

    /**
     * Cancels the previous toast first so quick toggles do not queue a backlog of messages.
     */
    @SuppressLint("ShowToast")
    private void showToast(int stringResId, int length) {
        cancelToast();
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null || mFragment.isDetached()) return;
        lastToast = Toast.makeText(activity, stringResId, length);
        lastToast.show();
    }

    static class ViewHolder {

        protected TextView title;
        protected CheckBox checkbox;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // The category and position are final so the listener below updates the item this row was
        // bound with.
        final PushCategory category = mList.get(position);
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            // Inflated without a parent and without attaching; the list view attaches the returned
            // row.
            view = mInflater.inflate(R.layout.push_category_item, null, false);
            viewHolder.title = (TextView) view.findViewById(R.id.label);
            viewHolder.checkbox = (CheckBox) view.findViewById(R.id.check);
            viewHolder.checkbox.setOnCheckedChangeListener(null);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // initialized is false while the row is being bound, so any change event fired during
        // binding skips the network path. It is set back to true before returning.
        initialized = false;
        viewHolder.title.setText(category.getTitle());
        // The old listener is cleared before setChecked, so a recycled row does not report the new
        // item's state to the item it showed before.
        viewHolder.checkbox.setOnCheckedChangeListener(null);
        viewHolder.checkbox.setChecked(category.isEnabled());
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The model is updated even for binding-time events, which keeps the list and the
                // checkbox in agreement.
                category.setEnabled(buttonView.isChecked());
                mList.set(position, category);
                if (initialized) {
                    ((ActionBarActivity) mFragment.getActivity()).
                            setSupportProgressBarIndeterminateVisibility(true);
                    // When the host reports that GCM is not registered, the change is undone
                    // instead of sent.
                    if (mGcmRegistrationCallback != null
                            && !mGcmRegistrationCallback.isRegistered()) {
                        showToast(R.string.push_not_available, Toast.LENGTH_LONG);
                        reset(buttonView, isChecked);
                        return;
                    }
                    if (NetworkUtils.getInstance(mFragment.getActivity()).isOnline()) {
                        // isChecked chooses between subscribe and unsubscribe; the reply comes
                        // back through onRegistered.
                        GCMChannelClient.getInstance(mFragment.getActivity())
                                .handleRegistration(category.getName(), isChecked, onRegistered);
                    } else {
                        showToast(R.string.noNetworkDialogMessage, Toast.LENGTH_LONG);
                        reset(buttonView, isChecked);
                    }
                }
            }

            // Flips the box back, copies its state into the category and hides the progress bar
            // shown by the toggle.
            private void reset(CompoundButton buttonView, boolean isChecked) {
                buttonView.setChecked(!isChecked);
                category.setEnabled(buttonView.isChecked());
                mList.set(position, category);
                ((ActionBarActivity) mFragment.getActivity()).
                        setSupportProgressBarIndeterminateVisibility(false);
            }
        });
        initialized = true;
        return view;
    }
    /**
     * Static, so the flag is shared by every adapter instance.
     */
    private static boolean initialized = false;

    /**
     * Lets the host tell the adapter whether GCM registration exists before a toggle is sent.
     */
    public interface GcmRegistrationCallback {

        boolean isRegistered();
    }
}
