/*
 * Shows the push categories in a list under a fixed-height header so the user can toggle them. On
 * creation it restores any saved category list, builds the adapter, starts a backend sync through
 * GCMChannelClient and initializes GCM. The sync callbacks replace the adapter's contents with the
 * returned list, and on success they also write the enabled flags back to GlobalSettings. The GCM
 * result is kept in an atomic flag that the adapter reads through GcmRegistrationCallback. A
 * failed registration shows either the Play services resolution dialog or an app alert.
 */
package com.branetra.news.modules.push;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.PushCategory;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This fragment lets the user manage the push categories.
 */
public class GCMFragment extends ListFragment {
    private static final String TAG = "GCMFragment";

    private static final String SAVE_STATE_CATEGORIES = "SAVE_STATE_CATEGORIES";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * The list the adapter shows. It is saved to and restored from the instance state bundle, and
     * it is replaced whenever a sync returns.
     */
    private ArrayList<PushCategory> mCategories = new ArrayList<>();

    private PushCategoryAdapter mAdapter;
    private View mHeader;
    /**
     * Written by the GCM registration callbacks and read by the adapter through isRegistered; it
     * stays false until registration succeeds.
     */
    private AtomicBoolean mGcmRegistrationFinished = new AtomicBoolean(false);

    public static ListFragment newInstance() {
        GCMFragment fragment = new GCMFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sync all categories with backend.
     */
    public void syncChannels() {
        GCMChannelClient.getInstance(getActivity()).getPushCategories(mOnPushChannelsSynchronized);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the list saved in onSaveInstanceState, so the adapter starts with it before
            // the sync answers.
            mCategories = savedInstanceState.getParcelableArrayList(SAVE_STATE_CATEGORIES);
        }

        mAdapter = new PushCategoryAdapter(this, mCategories, mGcmRegistrationCallback);

        // Sync and GCM init both start here. If no token exists yet, the sync falls back to the
        // stored categories.
        GCMChannelClient.getInstance(getActivity()).getPushCategories(mOnPushChannelsSynchronized);

        // Initialize GoogleCloudMessaging to ensure we have a token for registration
        GCMUtils.getInstance(getActivity()).handleGCMInit(onGCMRegistrationFinished);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(SAVE_STATE_CATEGORIES, mCategories);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.push, container, false);
        mHeader = inflater.inflate(R.layout.push_header, container, false);
        
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.push_header_height));
        
        mHeader.setLayoutParams(layoutParams);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The header must be added before setListAdapter, because on older Android versions
        // calling addHeaderView after setAdapter throws.
        getListView().addHeaderView(mHeader);

        setListAdapter(mAdapter);

    }

    @Override
    public void onPause() {
        if (mAdapter != null) {
            // Hides any toast the adapter is showing when the fragment leaves the screen.
            mAdapter.cancelToast();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Stores each category's name and enabled flag in the app settings.
     */
    void updateAppSettings(List<PushCategory> categories) {
        GlobalSettings globalSettings = GlobalSettings.getInstance(getActivity());

        Map<String, Boolean> categoriesToStore = new HashMap<>();

        for (PushCategory category : categories) {
            categoriesToStore.put(category.getName(), category.isEnabled());
        }

        globalSettings.storePushSettings(categoriesToStore);
    }
    
    GCMUtils.OnGCMRegistrationFinished onGCMRegistrationFinished =
            new GCMUtils.OnGCMRegistrationFinished() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "Device registration for gcm succeed");

                    mGcmRegistrationFinished.set(true);
                }

                @Override
                public void onFailure(int resultCode) {
                    Log.d(TAG, "Device registration for gcm failed");

                    mGcmRegistrationFinished.set(false);
                    // The callback can arrive after the fragment is detached, and without an
                    // activity no dialog can be shown.
                    if (getActivity() == null) {
                        return;
                    }

                    // Recoverable Play services problems get the platform resolution dialog;
                    // anything else gets the app's own alert.
                    if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                        GooglePlayServicesUtil.getErrorDialog(resultCode,
                                getActivity(),
                                PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    } else {
                        Log.d(TAG, "This device is not supported.");
                        ((DialogActionBarActivity) getActivity()).openAlertDialog(
                                R.string.title_info,
                                R.string.downloadFailedPlural,
                                R.string.message_push, R.string.push_not_available);

                    }
                }
            };
    private PushCategoryAdapter.GcmRegistrationCallback mGcmRegistrationCallback =
            new PushCategoryAdapter.GcmRegistrationCallback() {
                @Override
                public boolean isRegistered() {
                    return mGcmRegistrationFinished.get();
                }
            };

    GCMChannelClient.OnPushChannelsSynchronized mOnPushChannelsSynchronized =
            new GCMChannelClient.OnPushChannelsSynchronized() {
        @Override
        public void onSuccess(ArrayList<PushCategory> categories) {
            mCategories = categories;

            // The adapter is refilled in place: it is cleared, given the new list, then told to
            // redraw.
            mAdapter.clear();
            mAdapter.addAll(mCategories);
            mAdapter.notifyDataSetChanged();

            // Settings are written only while the fragment is attached, because updateAppSettings
            // uses the activity as its context.
            if (getActivity() != null) {
                updateAppSettings(categories);
            }
        }

        @Override
        public void onFailure(ArrayList<PushCategory> localCategories, Throwable throwable) {
            mCategories = localCategories;

            mAdapter.clear();
            mAdapter.addAll(mCategories);
            mAdapter.notifyDataSetChanged();

            if (getActivity() != null) {
                // On failure the stored categories are still shown, and the toast only tells the
                // user that the sync did not happen.
                Toast.makeText(getActivity(), "Die Push-Kan\u00e4le konnten nicht synchronisiert werden",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };
}
