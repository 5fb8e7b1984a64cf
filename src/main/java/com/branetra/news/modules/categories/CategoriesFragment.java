/*
 * Hosts the reorderable category list and saves every change made to it. Each onResume starts a
 * CategoriesFetcherTask. Its callback copies the result, puts a blank Ressort at index 0 for the
 * header row and rebuilds the adapter on the UI thread. Checkbox toggles and finished drags each
 * save the list without that placeholder through SettingsService, and a finished drag also sets
 * the application's mConfigurationChanged flag. The list, placeholder included, survives
 * recreation through the saved instance state, and onDestroy unregisters from EventBus and cancels
 * the latest fetch.
 */
package com.branetra.news.modules.categories;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.cache.CategoriesFetcherTask;
import com.branetra.news.utils.cache.SettingsService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends Fragment {

	private static final String ARG_CONFIGURATION = "ARG_CONFIGURATION";

	private CategoriesAdapter mAdapter;
	private DynamicListView mListView;
	private CategoriesFetcherTask mCategoriesFetcherTask;
	private ArrayList<Ressort> mConfiguration;

	/**
	 * Runs when a row's checkbox changes. The position indexes mConfiguration directly because
	 * both the adapter and the list hold the header at 0, and the change is ignored once the
	 * fragment is detached.
	 */
	private CategoriesAdapter.ItemChangeListener mItemChangeListener = new CategoriesAdapter.ItemChangeListener() {
		@Override
		public void onActiveStateChanged(Ressort item, boolean state, int position) {
			if (getActivity() != null) {
				item.setActive(state);
				mConfiguration.set(position, item);
				saveCleanConfiguration();
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Builds a new list instead of using the fetched one, so the header placeholder is never
	 * inserted into the fetcher's list.
	 */
	private CategoriesFetcherTask.Callback mOnCategoriesFetched = new CategoriesFetcherTask.Callback() {
		@Override
		public void fetched(List<Ressort> completeConfiguration) {
			mConfiguration = new ArrayList<Ressort>();
			mConfiguration.addAll(completeConfiguration);

			// blank placeholder ressort for the header row
			mConfiguration.add(0, new Ressort());
			// True forces a new adapter even if one exists, so freshly fetched data replaces
			// whatever was restored.
			setupAdapter(true);
		}
	};

	public static Fragment newInstance() {
		Fragment fragment = new CategoriesFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration lasts until onDestroy, which holds the matching unregister.
		EventBus.getDefault().register(this);
		if (savedInstanceState != null) {
			// The restored list still holds the header placeholder at index 0, so it can feed the
			// adapter unchanged.
			mConfiguration = savedInstanceState.getParcelableArrayList(ARG_CONFIGURATION);
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putParcelableArrayList(ARG_CONFIGURATION, mConfiguration);
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Requires the host activity to be an ActionBarActivity, because the cast fails otherwise.
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getString(R.string.menuItemSettings));
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new task starts on every resume, so returning to the screen always refetches and
		// rebuilds the adapter, and only the latest task is kept for cancelling.
		mCategoriesFetcherTask = new CategoriesFetcherTask(getActivity(), mOnCategoriesFetched);
		mCategoriesFetcherTask.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_categories_list, container, false);
		mListView = (DynamicListView) view.findViewById(R.id.categoriesList);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Builds the adapter at once only when a configuration was restored from saved state;
		// otherwise it waits for the fetch.
		setupAdapter(false);
	}

	private void setupAdapter(final boolean forceRecreate) {
		// Without an activity or a list view there is nothing to bind to, so the call is dropped.
		if (getActivity() == null || mListView == null) return;

		// Posting to the UI thread lets the fetch callback call this method while all view work
		// still runs on the thread Android requires.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// When forceRecreate is false, an existing adapter is kept.
				if (mConfiguration != null && (forceRecreate || mAdapter == null)) {
					mAdapter = new CategoriesAdapter(getActivity(), mConfiguration, mItemChangeListener);
					mListView.setAdapter(mAdapter);
					mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					mListView.setCategories(mConfiguration);
					// The drag handle is the ImageView with id edit in each row.
					mListView.setDragHandler(R.id.edit);
					mListView.setCallback(new DynamicListView.ChangeListener() {

						@Override
						public void onListChangingStopped(ArrayList<Ressort> configuration) {
							// subList(1, size) drops the header placeholder: [header, A, B] is
							// cached as [A, B], and a list holding only the header caches an empty
							// list.
							final ArrayList<Ressort> newConfiguration = new ArrayList<>(configuration.subList(1, configuration.size()));
							SettingsService.startActionCacheConfiguration(getActivity().getApplicationContext(), newConfiguration);
							// Keeps the reordered list, header included, as the source for later
							// saves and for the saved state.
							mConfiguration = configuration;
							((CustomApplication)getActivity().getApplication()).mConfigurationChanged.set(true);
						}

						@Override
						public void onListChangingStarted() {}
					});
				}
			}
		});
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		if (mCategoriesFetcherTask != null) {
			mCategoriesFetcherTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * EventBus calls this on the main thread for each posted OnDragNDropEvent, choosing it by its
	 * method name.
	 */
	public void onEventMainThread(OnDragNDropEvent event) {
		switch (event.getState()) {
			case 1:

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {

						}
					}
				}).start();
				break;
		}
	}

	/**
	 * Makes the same header-stripping copy as after a drag but does not set the changed flag. The
	 * fragment must still be attached to an activity when this runs.
	 */
	private void saveCleanConfiguration() {
		final ArrayList<Ressort> newConfiguration = new ArrayList<>(mConfiguration.subList(1, mConfiguration.size()));
		SettingsService.startActionCacheConfiguration(getActivity().getApplicationContext(), newConfiguration);
	}
}
