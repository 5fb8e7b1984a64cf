/*
 * Main screen of the news app: it hosts the navigation drawer and the start page fragment, and
 * turns each drawer choice into a screen. Apart from the start page and an externally opened
 * e-paper, every drawer choice goes through an authorization check first. Only an allowed choice
 * reaches onSelectionAllowed, which either swaps the start fragment or starts another activity.
 * Article URLs from intents wait in shouldOpenPushedArticle and pushedArticleUrl until
 * openPushedArticle runs. Info pages are fetched by a background job whose result event is matched
 * by ID before the article screen opens.
 */
package com.branetra.news;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.epaper.activities.BooksOverview;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.categories.CategoriesActivity;
import com.branetra.news.modules.download.DownloadsActivity;
import com.branetra.news.modules.epaper.ExternalEpaper;
import com.branetra.news.modules.favourites.FavouritesActivity;
import com.branetra.news.modules.font.FontActivity;
import com.branetra.news.modules.media.MediaCenterActivity;
import com.branetra.news.modules.navigation.NavigationDrawerFragment;
import com.branetra.news.modules.push.GCMActivity;
import com.branetra.news.modules.push.GCMIntentService;
import com.branetra.news.modules.reporter.ReporterActivity;
import com.branetra.news.modules.ressort.flip.RessortFlipActivity;
import com.branetra.news.modules.ressort.list.RessortListActivity;
import com.branetra.news.modules.search.SearchActivity;
import com.branetra.news.modules.start.event.OnChangeToFlipEvent;
import com.branetra.news.modules.start.event.OnChangeToListEvent;
import com.branetra.news.modules.start.event.OnNextTopTeaserSelectedEvent;
import com.branetra.news.modules.start.event.OnPreviousTopTeaserSelectedEvent;
import com.branetra.news.modules.start.flip.StartFlipFragment;
import com.branetra.news.modules.start.list.StartListFragment;
import com.branetra.news.modules.tracking.NewscloudTracker;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.branetra.news.modules.weather.WeatherActivity;
import com.branetra.news.services.DeletionService;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.ArticleFetcherJob;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherTask;
import com.branetra.news.utils.debug.ViewServer;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MainActivity extends DialogActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
		NavigationItems {

	/**
	 * Intent payload key to provide the related ressort as {@link Ressort} object
	 */
	public static final String ARG_RESSORT = "ARG_RESSORT";

	/**
	 * Intent payload key to provide the ressort path
	 */
	public static final String ARG_RESSORT_PATH = "ARG_RESSORT_PATH";

	/**
	 * Used if a fragment is opened on an activity ({@link RessortFlipActivity} or {@link RessortListActivity}), so that the new title can be set
	 */
	public static final String ARG_ACTIONBAR_TITLE = "ARG_ACTIONBAR_TITLE";

	/**
	 * Job id given to every ArticleFetcherJob queued by openArticle; the fetched-article handler
	 * ignores events carrying any other id, so fetches started elsewhere open no screen here.
	 */
	public static final int ID = -2;

	/**
	 * How old may the top teaser be until a auto-refresh is done
	 */
	public static final int MAX_AGE_BEFORE_AUTO_REFRESH_IN_MINUTES = 15;

	/**
	 * Bundle key for mSection; onSaveInstanceState writes it and onCreate reads it back before the
	 * drawer is set up.
	 */
	private static final String STATE_SECTION = "STATE_SECTION";

	private static final String TAG = "MainActivity";

	/**
	 * Set together with pushedArticleUrl from the EXTRA_ARTICLE_URL intent extra;
	 * openPushedArticle acts only when both are set and clears both after starting the article
	 * screen.
	 */
	public boolean shouldOpenPushedArticle = false;

	public String pushedArticleUrl = null;

	private GlobalSettings mSettings;

	private String infoAbout, mInfoAGB, mInfoDataPrivacy, mInfoImpress, mInfoHelp;

	private NavigationDrawerFragment mNavigationDrawerFragment;

	private CharSequence mTitle;

	/**
	 * Section currently shown; onSectionAttached updates it, and onBackPressed and onKeyDown read
	 * it to decide how keys behave.
	 */
	private int mSection = SECTION_START;

	/** The last selected navigation position. */
	private int mPosition;
	
	/** Used to be called, when the section the user selected before has been allowed. */
	private Authenticator.OnAuthenticationFinished mCallback;

	/**
	 * Kept so onPause can collapse the search action view.
	 */
	private MenuItem mSearchItem;

	/** Our jobmanager used for article fetching. */
	private JobManager mJobManager;

	/**
	 * The saved section is read before the drawer is set up, so the drawer receives it on
	 * recreation instead of SECTION_START.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mJobManager = CustomApplication.getInstance().getJobManager();

		mTitle = getTitle();

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(
				R.id.navigation_drawer);
		// Only the section and the flag are read back here; pushedArticleUrl starts as null again.
		if (savedInstanceState != null) {
			mSection = savedInstanceState.getInt(STATE_SECTION);
			shouldOpenPushedArticle = savedInstanceState.getBoolean("shouldOpenPushedArticle");
		}
		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout),
				mSection);

		// load settings
		mSettings = GlobalSettings.getInstance(this);

		// infos for navigation drawer
		infoAbout = getString(R.string.infoAbout);
		mInfoAGB = getString(R.string.infoAGB);
		mInfoDataPrivacy = getString(R.string.infoDataPrivacy);
		mInfoImpress = getString(R.string.infoImpressum);
		mInfoHelp = getString(R.string.infoHelp);
		
		// Register the window with the debug view server
		ViewServer.get(this).addWindow(this);
		// Activate the default push channels
		GCMIntentService.startActionActivateDefaultChannels(this);

		// Start the deletion service
		DeletionService.setServiceAlarm(this, true);

		// Only on a fresh start is the launching intent checked; a missing or empty extra leaves
		// both pushed-article fields unchanged.
		if (savedInstanceState == null) {
			String articleURL = getIntent().getStringExtra("EXTRA_ARTICLE_URL");
			if (!TextUtils.isEmpty(articleURL)) {
				shouldOpenPushedArticle = true;
				pushedArticleUrl = articleURL;
			}
		}
	}

	/**
	 * Runs when the already running activity gets a new intent; a non-empty URL replaces any
	 * pending one, so only the latest pushed article is kept.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String articleURL = intent.getStringExtra("EXTRA_ARTICLE_URL");
		if (!TextUtils.isEmpty(articleURL)) {
			shouldOpenPushedArticle = true;
			pushedArticleUrl = articleURL;

			// Make sure the start page gets updated
			((CustomApplication) getApplication()).mStartPageLastUpdated = 0;
		}
	}

	/**
	 * Opens the pending pushed article after checking access to SECTION_ARTICLE. When access is
	 * refused, the universal auth screen is opened with -1, the same value as SECTION_ARTICLE, and
	 * is handed this same callback.
	 */
	public void openPushedArticle() {
		if (shouldOpenPushedArticle && pushedArticleUrl != null) {
			Authenticator.OnAuthenticationFinished authCallback = new Authenticator.OnAuthenticationFinished() {
				@Override
				public void onNotAllowed() {
					AuthActivity.openUniversalScreen(MainActivity.this, -1, this);
				}

				@Override
				public void onAllowed(Context context) {
					// The URL is checked again because the fields are shared and cleared after a
					// successful open, so a repeated onAllowed does nothing.
					if (pushedArticleUrl != null) {
						Intent intent = new Intent(MainActivity.this, ArticlePagerActivity.class);
						intent.putExtra("EXTRA_ARTICLE_URL", pushedArticleUrl);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						MainActivity.this.startActivity(intent);
						shouldOpenPushedArticle = false;
						pushedArticleUrl = null;
					}
				}
			};
			Authenticator.getInstance(this).checkSection(SECTION_ARTICLE, authCallback);
		}
	}

	/**
	 * Each drawer choice first empties the back stack, then builds a callback bound to the chosen
	 * position and fragment manager, and only that callback's onAllowed shows the screen.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getSupportFragmentManager();

		// make sure that all fragments are popped
		while (fragmentManager.getBackStackEntryCount() > 0) {
			// Immediate pops run synchronously, so the entry count drops on each pass and the loop
			// ends once the stack is empty.
			fragmentManager.popBackStackImmediate();
		}

		mPosition = position;

		// this callback will be called, if the section can be shown
		final int section = mPosition;
		final FragmentManager fm = fragmentManager;
		// Kept in a field as well, because the subscription branch of onSelectionAllowed passes it
		// on to openMyAboScreen.
		mCallback = new Authenticator.OnAuthenticationFinished() {
			@Override
			public void onNotAllowed() {
				AuthActivity.openUniversalScreen(MainActivity.this, section, this);
			}

			@Override
			public void onAllowed(Context context) {
				onSelectionAllowed(section, fm);
			}
		};

		if (mPosition == SECTION_START) {
			// Start page is allowed by default
			mCallback.onAllowed(getApplicationContext());
		} else {
			// Check if the e-paper has to be opened externally
			boolean openedExternally = false;
			// When ExternalEpaper.open returns true, no access check runs, so BooksOverview is not
			// started for this choice.
			if (mPosition == SECTION_E_PAPER) {
				openedExternally = ExternalEpaper.open(this);
			}
			// In any other case, check if the menu item can be
			// accessed by user.
			if (!openedExternally) {
				Authenticator.getInstance(this).checkSection(mPosition, mCallback);
			}
		}
	}

	/**
	 * Called if the user pressed one option, and the access to the selected screen has been allowed.
	 * 
	 * @param position
	 *            The index of the selected option (usually from NavigationDrawerFragment#onNavigationDrawerItemSelected()).
	 * @param fm
	 *            The {@link FragmentManager} object.
	 */
	private void onSelectionAllowed(int position, FragmentManager fm) {

		// Maps an allowed section to its screen: SECTION_START swaps the start fragment, several
		// ids start an activity directly and some record a tracking view. SECTION_LIST,
		// SECTION_ARTICLE and unknown ids do nothing.
		switch (position) {
		case SECTION_E_PAPER:
			Intent intent = new Intent(this, BooksOverview.class);
			startActivity(intent);
			TrackingUtils.getTracker(this).trackView(R.string.tracking_view_epaper_booksoverview);
			break;
		case SECTION_WEATHER:
			startActivity(new Intent(this, WeatherActivity.class));
			TrackingUtils.getTracker(this).trackView(R.string.weather);
			break;
		case SECTION_MEDIA:
			TrackingUtils.getTracker(this).trackView(R.string.mediaCenter);
			Intent mediaIntent = new Intent(this, MediaCenterActivity.class);
			startActivity(mediaIntent);
			break;
		case SECTION_START:
			// Find existing fragment, even after rotations etc.
			if (GlobalSettings.getInstance(this).isStartListEnabled()) {
				Fragment fragment = fm.findFragmentByTag("startList");
				if (fragment == null) {
					fragment = StartListFragment.newInstance(position);
				}
				fm.beginTransaction().replace(R.id.fragmentContainer, fragment, "startList").commit();
			} else {
				Fragment fragment = fm.findFragmentByTag("startFlip");
				if (fragment == null) {
					fragment = StartFlipFragment.newInstance(position);
				}
				fm.beginTransaction().replace(R.id.fragmentContainer, fragment, "startFlip").commit();
			}
			break;
		case SECTION_CATEGORIES:
			Intent i = new Intent(this, CategoriesActivity.class);
			startActivity(i);
			break;
		case SECTION_FAVOURITES:
			Intent j = new Intent(this, FavouritesActivity.class);
			startActivity(j);
			TrackingUtils.getTracker(this).trackView(R.string.favourites);
			break;
		case SECTION_LIST:
			break;
		case SECTION_ABO:
			// The subscription screen needs a connection; offline, only an info dialog is shown
			// and mCallback is not used.
			if (NetworkUtils.getInstance(this).isOnline()) {
				AuthActivity.openMyAboScreen(this, mCallback);
			} else {
				openAlertDialog(R.string.info, R.string.device_is_offline);
			}
			break;
		case SECTION_ARTICLE:
			break;
		case SECTION_GASTRO:
			final String gastroPath = getString(R.string.gastroJSONFile);
			String gastroRessort = getString(R.string.gastroRessort);
			// In list mode the gastro ressort opens straight from its path; in flip mode its tile
			// is fetched first, and only a successful fetch opens RessortFlipActivity.
			if (GlobalSettings.getInstance(MainActivity.this).isStartListEnabled()) {
				RessortListActivity.openRessort(gastroPath).withActionBarTitle(getString(R.string.gastroHints))
						.now(MainActivity.this);
			} else {
				new RessortFetcherTask(this, new RessortFetcherTask.Callback() {
					@Override
					public void oneFetched(Ressort startTile) {
						// A null tile means the fetch failed; the dialog detail says the device is
						// offline or stays empty, chosen by the connection state when the result
						// arrives.
						if (startTile == null) {
							if (NetworkUtils.getInstance(MainActivity.this).isOnline()) {
								openAlertDialog(R.string.title_info, R.string.downloadFailed,
										R.string.message_gastro, R.string.empty);
							} else {
								openAlertDialog(R.string.title_info, R.string.downloadFailed,
										R.string.message_gastro, R.string.device_is_offline);
							}
						} else {
							// The path is set on the fetched tile so RessortFlipActivity receives
							// it with the ressort.
							startTile.setRessortPath(gastroPath);

							Intent intent = new Intent(MainActivity.this, RessortFlipActivity.class);
							intent.putExtra(ARG_RESSORT, startTile);
							intent.putExtra(ARG_ACTIONBAR_TITLE, getString(R.string.gastroHints));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							MainActivity.this.startActivity(intent);
						}
					}

					@Override
					public void allFetched(List<Ressort> startTiles) {
						// Method not needed at the moment
					}
				}, false).execute(gastroPath);
			}
			break;
		case SECTION_AGB:
			// Info pages open as articles: the first string is passed as the article URL and the
			// menu label as its title, and the page appears only once the job's event arrives.
			openArticle(getString(R.string.infoAGB), getString(R.string.menuItemAGB));
			break;
		case SECTION_DATA_PRIVACY:
			openArticle(getString(R.string.infoDataPrivacy), getString(R.string.menuItemDataPrivacy));
			break;
		case SECTION_HELP:
			openArticle(getString(R.string.infoHelp), getString(R.string.menuItemHelp));
			break;
		case SECTION_ABOUT:
			openArticle(getString(R.string.infoAbout), getString(R.string.menuItemAbout));
			break;
		case SECTION_IMPRESS:
			openArticle(getString(R.string.infoImpressum), getString(R.string.menuItemImpress));
			break;
		case SECTION_OFFLINE:
			Intent offlineIntent = new Intent(this, DownloadsActivity.class);
			startActivity(offlineIntent);
			TrackingUtils.getTracker(this).trackView(R.string.menuItemDownloads);
			break;
		case SECTION_PUSH:
			Intent pushIntent = new Intent(this, GCMActivity.class);
			startActivity(pushIntent);
			TrackingUtils.getTracker(this).trackView(R.string.push);
			break;
		case SECTION_REPORTER:
			startActivity(new Intent(this, ReporterActivity.class));
			TrackingUtils.getTracker(this).trackView(R.string.reporter);
			break;
		case SECTION_FONT:
			startActivity(new Intent(this, FontActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Records the shown section and sets the action bar title for it. Ids without a case, such as
	 * SECTION_FAVOURITES (2) or SECTION_FONT (12), fall to default and get the app name, as
	 * SECTION_START does.
	 */
	public void onSectionAttached(int number) {
		mSection = number;
		switch (number) {
		case SECTION_START:
			mTitle = getString(R.string.app_name);
			break;
		case SECTION_CATEGORIES:
			mTitle = getString(R.string.menuItemSettings);
			break;
		case SECTION_ABO:
			mTitle = getString(R.string.my_abo_title);
			break;
		case SECTION_GASTRO:
			mTitle = getString(R.string.gastroHints);
			break;
		case SECTION_WEATHER:
			mTitle = getString(R.string.weather);
			break;
		case SECTION_AGB:
			mTitle = getString(R.string.menuItemAGB);
			break;
		case SECTION_DATA_PRIVACY:
			mTitle = getString(R.string.menuItemDataPrivacy);
			break;
		case SECTION_HELP:
			mTitle = getString(R.string.help);
			break;
		case SECTION_ABOUT:
			mTitle = getString(R.string.menuItemAbout);
			break;
		case SECTION_MEDIA:
			mTitle = getString(R.string.mediaCenter);
			break;
		case SECTION_IMPRESS:
			mTitle = getString(R.string.menuItemImpress);
			break;
		case SECTION_OFFLINE:
			mTitle = getString(R.string.menuItemDownloads);
			break;
		case SECTION_REPORTER:
			mTitle = getString(R.string.reporter);
			break;
		case SECTION_E_PAPER:
			mTitle = getString(R.string.menuItemEPaper);
			break;
		default:
			mTitle = getString(R.string.app_name);
			break;
		}

		// Set compat title
		ActionBar actionBar = getSupportActionBar();
		// Without an action bar the title is only kept in mTitle, which restoreActionBar applies
		// later.
		if (actionBar != null) {
			actionBar.setTitle(mTitle);
		}
	}

	/**
	 * Switches the action bar to standard navigation and shows mTitle, the title last set by
	 * onSectionAttached or taken from the activity in onCreate.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	/**
	 * Binds the search view to the searchable configuration of SearchActivity, so queries
	 * submitted there are sent to that activity. With the drawer closed the action bar title is
	 * restored and true is returned; with it open the result comes from the superclass.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);

		// Set up the search view
		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		mSearchItem = menu.findItem(R.id.menu_item_search);
		SearchView searchView = (SearchView) mSearchItem.getActionView();
		ComponentName cn = new ComponentName(this, SearchActivity.class);
		SearchableInfo searchableInfo = searchManager.getSearchableInfo(cn);

		searchView.setSearchableInfo(searchableInfo);
		searchView.setIconifiedByDefault(false);

		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Check tracking heuristics only if the tutorial was shown
		TutorialSettings tutorialSettings = TutorialSettings.getInstance(this);
		// Once opt-in is off and tracking is not yet initialized, the settings are marked
		// initialized and shown, so the automatic switch-on happens a single time. Afterwards
		// either the tracking dialog opens, or the offline check is scheduled after 100 ms and the
		// start view is tracked.
		if (tutorialSettings.didShowTutorial(MiscUtils.TUTORIAL_HOME)) {
			GlobalSettings settings = GlobalSettings.getInstance(this);
			NewscloudTracker tracker = TrackingUtils.getTracker(this);
			if (!getResources().getBoolean(R.bool.trackingOptInEnabled) && !settings.isTrackingInitialized()) {
				// Tracking should be enabled automatically if the opt-in is
				// disabled.
				tracker.toggleTracking(true);
				settings.trackingDialogDisplayed(true);
				settings.setTrackingInitialized(true);
			}
			if (settings.needsToDisplayTrackingDialog()) {
				createAdvancedTrackingDialog();
			} else {
				// No tracking dialog has to be displayed, so this is the best time to check the connection.
				openOfflineDialogIfOffline(100);
				tracker.trackView(R.string.tracking_view_start);
			}
		}

		// Runs on every resume, so the options menu, and with it the action bar title, is rebuilt.
		invalidateOptionsMenu();
	}
	
	/**
	 * On the start section (SECTION_START is 0) a flip start fragment that leaves edit mode
	 * consumes the back press. Otherwise normal back handling runs, and the home button is
	 * disabled when the back stack count is zero.
	 */
	@Override
	public void onBackPressed() {
		
		// Specific start page section handling
		if (mSection == 0) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("startFlip");
			if (fragment != null && fragment instanceof StartFlipFragment) {
				if (((StartFlipFragment) fragment).exitEditMode()) {
					return;
				}
			}
		}
		
		super.onBackPressed();
		
		// Remove the home button if all fragments are removed from home screen
		if (this.getFragmentManager().getBackStackEntryCount() == 0) {
			this.getSupportActionBar().setHomeButtonEnabled(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In SECTION_ARTICLE the menu key does not toggle the drawer. The key is still passed on
		// in every case.
		if (mSection != SECTION_ARTICLE) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				mNavigationDrawerFragment.toggle();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Writes the same keys that onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_SECTION, mSection);
		outState.putBoolean("shouldOpenPushedArticle", shouldOpenPushedArticle);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		ViewServer.get(this).removeWindow(this);

		super.onDestroy();
	}

	/**
	 * Collapses the search action view before pausing, so the search field is closed when the
	 * screen is shown again.
	 */
	@Override
	protected void onPause() {
		if (mSearchItem != null) {
			mSearchItem.collapseActionView();
		}
		super.onPause();
	}

	/**
	 * Posts the event on the default EventBus; the teaser change is left to whatever subscribes to
	 * it, and nothing here waits for a result.
	 */
	public void onNextClicked(View view) {
		EventBus.getDefault().post(new OnNextTopTeaserSelectedEvent());
	}

	/**
	 * Same as onNextClicked, but for the previous teaser.
	 */
	public void onPreviousClicked(View view) {
		EventBus.getDefault().post(new OnPreviousTopTeaserSelectedEvent());
	}

	public void onItemSelected(View view) {

	}

	/**
	 * Reads the article URL and text from views under the clicked view's root and checks access to
	 * SECTION_ARTICLE. The breaking-news teaser and content are hidden right away, whatever the
	 * check returns. The application's mConfigurationChanged flag is then set to true.
	 */
	public void onBreakingNewsClicked(View view) {
		final View rootView = view.getRootView();
		final TextView urlText = (TextView) rootView.findViewById(R.id.articleURL);
		final TextView contentText = (TextView) rootView.findViewById(R.id.breakingNewsText);

		Authenticator.getInstance(this).checkSection(SECTION_ARTICLE,
				new Authenticator.OnAuthenticationFinished() {
					@Override
					public void onNotAllowed() {
						AuthActivity.openUniversalScreen(MainActivity.this, SECTION_ARTICLE, this);
					}

					@Override
					public void onAllowed(Context context) {
						// The texts are read when the callback runs, not at click time. The opened
						// text is stored as the last opened breaking news.
						CharSequence articleURL = urlText.getText();
						CharSequence articleTitle = contentText.getText();
						openArticle(articleURL.toString(), articleTitle.toString());
						mSettings.setLastOpenedBreakingNews(contentText.getText().toString());
					}
				});

		View titleContainer = rootView.findViewById(R.id.breakingsNewsTeaser);
		titleContainer.setVisibility(View.GONE);

		View contentContainer = rootView.findViewById(R.id.breakingNewsContent);
		contentContainer.setVisibility(View.GONE);

		((CustomApplication) getApplication()).mConfigurationChanged.set(true);
	}

	/**
	 * Handles articles fetched by {@link #openArticle(String, String)}.
	 * 
	 * @param event
	 *            Fired by {@link ArticleFetcherJob}; if ID is -2, the fetched article is opened, or an error dialog is shown
	 */
	public void onEventMainThread(ArticleFetcherJob.OnArticleFetchedEvent event) {
		// A null article means the download failed, and the dialog detail is chosen by the
		// connection state. Without a title from the job, the ressort title parts are joined with
		// spaces for the action bar.
		if (event.getId() == ID) {
			if (event.getArticle() != null) {
				Intent intent = new Intent(this, ArticlePagerActivity.class);
				intent.putExtra("EXTRA_ARTICLE", event.getArticle());
				intent.putExtra("EXTRA_ACTIONBAR_TITLE",
						event.getTitle() == null ? MiscUtils.joiner(" ", event.getArticle().getFormattedRessortTitle(false)) : event.getTitle());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				// No connection (download failed)
				if (!NetworkUtils.getInstance(this).isOnline()) {
					openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_article,
							R.string.device_is_offline);
				} else {
					openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_article,
							R.string.empty);
				}
			}
		}
	}

	/**
	 * Opens the specified article using the specified title.
	 * @param articleUrl the url of the article to open.
	 * @param articleTitle the title to use.
	 */
	private void openArticle(String articleUrl, String articleTitle) {
		// Fetch the article in the background
		ArticleFetcherJob job = new ArticleFetcherJob(articleUrl, Priority.MID, ID, this);
		// The result comes back asynchronously as an OnArticleFetchedEvent with this ID.
		job.setTitle(articleTitle);
		// Queued without blocking the caller; mJobManager is set in onCreate, so this relies on
		// onCreate having run.
		mJobManager.addJobInBackground(job);
	}

	/**
	 * Switches the start page to the flip layout by replacing the container content with the
	 * fragment tagged startFlip.
	 */
	public void onEventMainThread(OnChangeToFlipEvent event) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag("startFlip");
		if (fragment == null) {
			// An existing fragment is reused so its state survives the switch.
			fragment = StartFlipFragment.newInstance(SECTION_START);
		}
		fm.beginTransaction().replace(R.id.fragmentContainer, fragment, "startFlip").commit();
	}

	/**
	 * Switches the start page to the list layout, reusing the fragment tagged startList when one
	 * exists.
	 */
	public void onEventMainThread(OnChangeToListEvent event) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag("startList");
		if (fragment == null) {
			fragment = StartListFragment.newInstance(SECTION_START);
		}
		fm.beginTransaction().replace(R.id.fragmentContainer, fragment, "startList").commit();
	}

	/**
	 * After the tracking dialog closes, the offline check waits 1500 ms, not the 100 ms onResume
	 * uses when no dialog is due.
	 */
	@Override
	protected void onAfterTrackingDialog() {
		super.onAfterTrackingDialog();
		openOfflineDialogIfOffline(1500);
	}

	/**
	 * The connection is checked when the runnable fires, not when it is posted; new Handler() uses
	 * the looper of the calling thread, so the dialog opens there.
	 */
	private void openOfflineDialogIfOffline(int delayMs) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (!NetworkUtils.getInstance(MainActivity.this).isOnline()) {
					openOfflineDialog(R.string.device_is_offline_complete, false);
				}
			}
		};
		new Handler().postDelayed(runnable, delayMs);
	}

}
