package com.branetra.news.modules.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.Tracker;
import com.branetra.epaper.activities.IssueOverview;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.ProductInfo;
import com.branetra.news.model.TransactionInfo;
import com.branetra.news.modules.article.ArticleFragment;
import com.branetra.news.modules.gallery.FullscreenGalleryFragment;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.log.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
* <p>Tracking of user activities with GoogleAnalytics. This class wraps the GoogleAnalytics
* service, configurates it and sends tracking information to the analytics portal.</p>
* 
* <p>The tracking state (enabled/disabled) is read from and stored in the {@link GlobalSettings}.</p>
* 
* <p>The different tracking volumes are described below</p>
* 
* <p><b>Article tracking:</b> article views are tracked with the article title in the view name,
* article events are tracked with the public article url as custom dimension.</p>
* 
* <p><b>Gallery tracking:</b> gallery views are tracked with the gallery title in the view name
* and the path as custom dimension.</p>
* 
* <p><b>E-Commerce tracking:</b> order informations (transaction info, products)
* are tracked as transaction and items.</p>
* 
* <p><b>E-Paper tracking:</b> issue overview and book views are tracked with their own
* custom dimensions, e-paper events are tracked with the book name as custom dimension.</p>
* 
* <p><b>Exception tracking:</b> every exception is tracked without a custom dimension.</p>
* 
*
* @see GlobalSettings
  * @see GAConstants
  * @see TrackingUtils
 */

public class GATracker implements NewscloudTracker, GAConstants {
	
	/**
	 * Custom dimension indexes. Each must match the index configured for the property in the
	 * analytics portal, because a hit carries only the number.
	 */
	public static final int INDEX_CUSTOM_DIMENSION_ARTICLE = 1;
	public static final int INDEX_CUSTOM_DIMENSION_GALLERY = 2;
	public static final int INDEX_CUSTOM_DIMENSION_SEARCH = 3;
	public static final int INDEX_CUSTOM_DIMENSION_RESSORT = 4;
	public static final int INDEX_CUSTOM_DIMENSION_ARTICLE_EVENT = 5;
	public static final int INDEX_CUSTOM_DIMENSION_VIDEO = 6;
	public static final int INDEX_CUSTOM_DIMENSION_EPAPER_ISSUE = 7;
	public static final int INDEX_CUSTOM_DIMENSION_EPAPER_BOOK = 8;
	public static final int INDEX_CUSTOM_DIMENSION_EPAPER_EVENT = 9;
	
	
	
	private static final String TAG = "GATracker";

	/**
	 * Queued hits are sent in batches at most every 10 seconds instead of one by one.
	 */
	private static final int DISPATCH = 10;// Seconds
	private final String TRACKING_ID;

	private Context mContext;
	private Tracker defaultTracker;
	private GlobalSettings settings;
	private AtomicBoolean mActive = new AtomicBoolean(false);


	/**
	 * Constructor to configurate the tracker, the tracking state is read from {@link GlobalSettings}
	 * 
	 * @param context Context for Logging and configurating the tracker.
	 */
	public GATracker(Context context){
		mContext = context;
		// The tracking id comes from resources, so each build can report to its own property.
		TRACKING_ID = mContext.getResources().getString(R.string.ga_tracking_id);
		settings = GlobalSettings.getInstance(context);
		// This is only the initial state. Later changes go through toggleTracking(boolean), which
		// updates both the settings and this flag.
		mActive.set(settings.isTrackingEnabled());
		// Runs after TRACKING_ID and mContext are set, because initTracker uses both.
		initTracker(context);
	}

	private void initTracker(Context context) {

		// Set the interval at which the dispatcher will wake up to dispatch
		// pending hits in a battery-saving way
		GAServiceManager.getInstance().setLocalDispatchPeriod(DISPATCH);

		// Init the tracker
		GoogleAnalytics ga = GoogleAnalytics.getInstance(context.getApplicationContext());
		// With dry run off, hits are really sent to the portal.
		ga.setDryRun(false);
		//very very verbose logging
		ga.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		Log.d(TAG, "Tracking-ID: "+TRACKING_ID);

		Tracker defaultTracker = ga.getTracker(TRACKING_ID);
		// Set on the tracker, "&aip" applies to every hit it sends and asks the service to
		// anonymize the IP address.
		defaultTracker.set("&aip", "true");
		ga.setDefaultTracker(defaultTracker);
		// The library opt-out stays off. Disabled tracking is handled by mActive in each method
		// instead.
		ga.setAppOptOut(false);
		// Read back so that this field and the library default are the same tracker.
		this.defaultTracker = ga.getDefaultTracker();

		// setup exception parsing
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		final Thread.UncaughtExceptionHandler reporter = new ExceptionReporter(
				this.defaultTracker, // Currently used Tracker.
				GAServiceManager.getInstance(), // Current dispatcher.
				previousHandler,// Current default uncaught exception handler.
				mContext); // Context of the application.
		// Crashes are reported only while tracking is active; otherwise the previous handler runs.
		Thread.UncaughtExceptionHandler myHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				if (mActive.get()) {
					reporter.uncaughtException(thread, ex);
				} else if (previousHandler != null) {
					previousHandler.uncaughtException(thread, ex);
				}
			}
		};
		// The previous default handler is chained, so it still runs after the crash is reported.
		// Each construction wraps the handler once more, and TrackingUtils keeps a single
		// instance.
		Thread.setDefaultUncaughtExceptionHandler(myHandler);
	}

	/**
	 * Tracking the view name: 
	 * Google portal uses the view name for view tracking. 
	 * 
	 * The custom dimension index is chosen by the view name,
	 * the path is tracked as value of this custom dimension.
	 * 
	 * @param viewName name of the view in the GA Portal
	 * @param path url/path, as loaded in the webview 
	 * @param title the title of the view/activity/appViewName
	 * @throws IllegalArgumentException
	 * 
	 */
	@Override
	public void trackView(String viewName, String path, String title) throws IllegalArgumentException {
		
		// This method does not check mActive; the four-argument overload does. The article-gallery
		// check uses contains() and comes first, so any name containing that string gets the
		// gallery dimension. Unmatched names fall back to the article dimension.
		if (viewName.contains(mContext.getString(R.string.tracking_view_article_gallery))) {
			trackView(viewName, path, title, INDEX_CUSTOM_DIMENSION_GALLERY);
		} else if (viewName.equals(mContext.getString(R.string.tracking_view_gallery))) {
			trackView(viewName, path, title, INDEX_CUSTOM_DIMENSION_GALLERY);
		} else if (viewName.equals(mContext.getString(R.string.tracking_view_ressort))) {
			trackView(viewName, path, title, INDEX_CUSTOM_DIMENSION_RESSORT);
		} else if (viewName.equals(mContext.getString(R.string.tracking_view_video))) {
			trackView(viewName, path, title, INDEX_CUSTOM_DIMENSION_VIDEO);
		} else if (viewName.equals(mContext.getString(R.string.tracking_view_search))) { 
			trackView(viewName, path, title, INDEX_CUSTOM_DIMENSION_SEARCH);
		} else if (viewName.equals(mContext.getString(R.string.tracking_view_epaper_issueoverview))) { 
			// Issue list and book share one view name. A path containing "Ausgabenauswahl" selects
			// the issue dimension, any other path the book dimension. path must not be null.
			if (path.contains("Ausgabenauswahl")) {
				trackView(viewName, path, title, INDEX_CUSTOM_DIMENSION_EPAPER_ISSUE);
			} else {
				trackView(viewName, path, title, INDEX_CUSTOM_DIMENSION_EPAPER_BOOK);
			}
		} else {
			trackView(viewName, path, title, INDEX_CUSTOM_DIMENSION_ARTICLE);
		}
	}
	
	/**
	 * Tracking the view name: 
	 * Google portal uses the view name for view tracking. 
	 * 
	 * 
	 * @param viewNameResourceId Id of the viewname in the GA Portal
	 * @param path url/path of the view
	 * @throws IllegalArgumentException
	 * 
	 */
	@Override
	public void trackView(int viewNameResourceId, String path) throws IllegalArgumentException {
		String viewName = mContext.getString(viewNameResourceId);
		
		trackView(viewName, path, null);
	}
	
	/**
	 * Tracking the view name with custom dimension. 
	 * In the Google portal the desired custom dimension
	 * must be to the dimension-parameter
	 * @param viewNameResourceId Name of the viewname in the GA Portal
	 * @param path
	 * @param indexCustomDimension as configured in the GA-Portal 
	 */
	@Override
	 public void trackView(int viewNameResourceId, String path, int indexCustomDimension)
			 throws IllegalArgumentException {
		 trackView(mContext.getString(viewNameResourceId), path, null, indexCustomDimension);
	 }
	
	/**
	 * Tracking the view name with custom dimension. 
	 * In the Google portal the desired custom dimension
	 * must be to the dimension-parameter
	 * 
	 * @param viewNameResourceId
	 * @param indexCustomDimension
	 * @param value
	 * @throws IllegalArgumentException
	 */
	@Override
	 public void trackView(int viewNameResourceId, int indexCustomDimension, String value)
			 throws IllegalArgumentException {
		 // The tracking_view_tracking view is sent even while tracking is disabled. Every other
		 // view is sent only while active.
		 if (mActive.get() || viewNameResourceId==R.string.tracking_view_tracking) {
				defaultTracker.send(MapBuilder.createAppView()
							.set(Fields.SCREEN_NAME, mContext.getString(viewNameResourceId))
							.set(Fields.customDimension(indexCustomDimension), value)
							.build());
		 }
	 }
	
	/**
	 * Tracking the view name with custom dimension. 
	 * In the Google portal the desired custom dimension
	 * must be to the dimension-parameter
	 * 
	 * @param viewName view name as provided to tracker, e.g. from activities
	 * @param path
	 * @param indexCustomDimension as configured in the GA-Portal 
	 */
	 public void trackView(String viewName, String path, String title, int indexCustomDimension)
			 throws IllegalArgumentException {
		 // Nothing happens while disabled. An empty view name is logged and dropped, not thrown.
		 if (mActive.get()) {
			 
			 try {
				 MiscUtils.checkArgument(!TextUtils.isEmpty(viewName), "Argument was %s but expected was not-empty", viewName);
			 } catch (IllegalArgumentException e) {
				 Log.e(TAG, "not trackking view", e);
				 return;
			 }
			 
			 // path must not be null. Paths containing this host are logged and not sent.
			 if (path.contains("publisher.example")) {
				 Log.w(TAG,"Do not track app interna...");
			 } else {
				MapBuilder mapBuilder = MapBuilder.createAppView();
				// The first matching contains() wins, so this order decides the screen name when
				// one resource string contains another.
				if (viewName.contains(mContext.getString(R.string.tracking_view_article))) {
					mapBuilder.set(Fields.SCREEN_NAME, title == null ? viewName : getArticleViewName(viewName, title));
				} else if (viewName.contains(mContext.getString(R.string.tracking_view_gallery))) {
					// Gallery screen names use the static gallery title, not the title argument.
					title = getGalleryViewName(viewName, FullscreenGalleryFragment.GALLERY_TITLE);
					mapBuilder.set(Fields.SCREEN_NAME, title);
				} else if (viewName.contains(mContext.getString(R.string.tracking_view_article_gallery))) {
					title = getGalleryViewName(viewName, FullscreenGalleryFragment.GALLERY_TITLE);
					mapBuilder.set(Fields.SCREEN_NAME, title);
				} else if (viewName.contains(mContext.getString(R.string.tracking_view_search))) {
					// The screen name is the view name plus the decoded path, e.g. "Search" and
					// "a%20b" give "Search/a b".
					title = getSearchViewName(viewName, path);
					mapBuilder.set(Fields.SCREEN_NAME, title);
				} else {
					mapBuilder.set(Fields.SCREEN_NAME, viewName);
				}
				Log.w(TAG,"view tracked:"+viewName);
				
				// The dimension carries the decoded path, not the raw one.
				path = encodePath(path);
				defaultTracker.send(mapBuilder
						.set(Fields.customDimension(indexCustomDimension), path)
						.build());
				Log.d(TAG, "trackView() tracked: " + viewName + "/" + path);
			 }
		 }
	 }

	/**
	 * Replaces encoded separators and decodes the path.
	 * 
	 * @param path
	 * @return decoded path
	 */
	private String encodePath(String path) {
		// This decodes: "%7C%7C%7C" becomes "/" and "%26" becomes "&" ("\\&" is a literal "&" in a
		// replaceAll replacement). URLDecoder then turns "+" into a space. Example:
		// "a%7C%7C%7Cb%26c+d" gives "a/b&c d". A stray "%" makes URLDecoder throw
		// IllegalArgumentException, which reaches the caller.
		path = path.replaceAll("%26", "\\&");
		path = path.replaceAll("%7C%7C%7C", "/");
		path = path.replaceAll("%20", " ");
		try {
			// UTF-8 is always supported, so the catch only satisfies the checked exception.
			path = URLDecoder.decode(path,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "decoding failed: ", e);
		}
		return path;
	}
	
	/**
	 * Creates the view name for the Google Analytics view action tracking id.
	 * Take the viewname, add the view name with id and 
	 * return the complete package.
	 * 
	 * @param galleryTitle
	 * @param title
	 * @return
	 */
	private String getGalleryViewName(String galleryTitle, String title) {
		// If the name contains the article-gallery string, only that string is kept as the prefix.
		// Other gallery names are kept whole. The result is prefix + "/" + decoded title.
		String galleryViewTrackingPrefix = mContext.getString((R.string.tracking_view_article_gallery));
		boolean articleGallery = galleryTitle.contains(galleryViewTrackingPrefix);

		StringBuilder mapBuilder = new StringBuilder();
		
		if (articleGallery) {
			mapBuilder.append(galleryViewTrackingPrefix);
		} else {
			mapBuilder.append(galleryTitle);
		}
		mapBuilder.append("/");
		try {
			title = URLDecoder.decode(title,"UTF-8");
			mapBuilder.append(title);
		} catch (UnsupportedEncodingException e) {
			mapBuilder.append(title);
		}
		
		return   mapBuilder.toString();
	}
	
	/**
	 * Creates the view name for the Google Analytics
	 * @param articleTitle
	 * @param viewName
	 * @return
	 */
	private String getArticleViewName(String articleTitle, String viewName) {
		// The result is the first argument, "/", then the URL-decoded second, e.g. ("Article",
		// "A%20B") gives "Article/A B".
		StringBuilder sb = new StringBuilder();
		sb.append(articleTitle);
		sb.append("/");
		try {
			sb.append(URLDecoder.decode(viewName,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			sb.append(viewName);
		}
		
		return  sb.toString();
	}

	/**
	 * Creates the view name for the Google Analytics
	 * @param searchTitle
	 * @param viewName
	 * @return
	 */
	private String getSearchViewName(String searchTitle, String viewName) {
		// Same shape as the article name: first argument, "/", then the URL-decoded second.
		StringBuilder sb = new StringBuilder();
		sb.append(searchTitle);
		sb.append("/");
		try {
			sb.append(URLDecoder.decode(viewName,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			sb.append(viewName);
		}
		
		return  sb.toString();
	}

	
	/**
	 * Tracking the view name: 
	 * Google portal uses the view name for view tracking. 
	 * 
	 * @param viewNameResourceId actual viewName, e.g. from activities, (e.g. {@link R.string.tracking_view_ressort})
	 * 
	 */
	@Override
	public void trackView(int viewNameResourceId) throws IllegalArgumentException {
		// Sends the screen name only, with no custom dimension.
		if (mActive.get()) {
			defaultTracker.send(MapBuilder.createAppView()
					.set(Fields.SCREEN_NAME, mContext.getString(viewNameResourceId))
					.build());
			Log.d(TAG, "trackView() tracked: " + mContext.getString(viewNameResourceId));
		}
	}

	
	/**
	* Tracking a event to google analytics with 3 informations.
	* 
	* @param categoryResourceId main category tracked, id
	* @param actionResourceId tracking allocation, id
	* @param labelResourceId tracked action (description), id
	*/
	@Override
	public void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId)
			throws IllegalArgumentException {
		// Events whose label is given by resource id are sent with value 0.
		trackEvent(categoryResourceId, actionResourceId, labelResourceId, 0l);
	}
	
	/**
	* Tracking a event to google analytics with 3 informations.
	* 
	* @param categoryResourceId main category tracked, id
	* @param actionResourceId tracking allocation, id
	* @param label custom String instead of an resource id of strings, must not be empty, e.g. article name
	* @throws IllegalArgumentException if an argument is empty
	*/
	@Override
	public void trackEvent(int categoryResourceId, int actionResourceId, String label)
			throws IllegalArgumentException {
		trackEvent(categoryResourceId, actionResourceId, label, 0l);
	}
	
	/**
	* Tracking a event to google analytics with 4 informations.
	* 
	* @param categoryResourceId main category tracked, id
	* @param actionResourceId tracking allocation, id
	* @param labelResourceId tracked action (description), id
	* @param value count of category: gallery opened, article bought e.g.
	*/
	@Override
	public void trackEvent(int categoryResourceId, int actionResourceId, int labelResourceId, Long value)
			throws IllegalArgumentException {
		// Only resolves the label. All checks happen in the String overload.
		trackEvent(categoryResourceId, actionResourceId, mContext.getString(labelResourceId), value);
	}
	
	/**
	 * Tracking a event to google analytics with 4 informations.
	 * Article events get the public article url, e-paper events the book name
	 * as custom dimension.
	 * 
	 * @param categoryResourceId main category tracked, id
	 * @param actionResourceId tracking allocation, id
	 * @param label
	 * @param value
	 * @throws IllegalArgumentException
	 */
	public void trackEvent(int categoryResourceId, int actionResourceId, String label, Long value)
			throws IllegalArgumentException {
		String category, action;
		if (mActive.get()) {
			category = mContext.getString(categoryResourceId);
			action = mContext.getString(actionResourceId);
	
			// Unlike the view methods, a null or empty label throws. This only happens while
			// tracking is active. getString never returns null for a valid id.
			if (category == null || action == null || TextUtils.isEmpty(label)) {
				throw new IllegalArgumentException("Argument missing: category="
						+ category + ", action="
						+ action + ", label="
						+ label);
			}
	
			// A null value is sent as 0.
			MapBuilder mapBuilder = MapBuilder.createEvent(category,
					action,
					label, value != null ? value : 0);
			
			// The dimension is chosen by category resource id. Article events carry
			// ARTICLE_PUBLIC_URL only when it is set; otherwise they are sent without a dimension.
			if (categoryResourceId == R.string.tracking_event_category_article) {
	
				if (!TextUtils.isEmpty(ArticleFragment.ARTICLE_PUBLIC_URL)) {
					String url = ArticleFragment.ARTICLE_PUBLIC_URL;
					mapBuilder.set(Fields.customDimension(INDEX_CUSTOM_DIMENSION_ARTICLE_EVENT),
							url);
				}
			} else if (categoryResourceId == R.string.tracking_event_category_epaper) {
					// An e-paper event without a book name is dropped, not sent. The name is
					// cleared after use, so it is attached to one event only.
					if (TextUtils.isEmpty(IssueOverview.BOOK_ISSUE)) {
						Log.w(TAG, "(E-Paper) books name must not be empty!");
						return;
					}
					String bookDimensionValue = IssueOverview.BOOK_ISSUE; 
					mapBuilder.set(Fields.customDimension(INDEX_CUSTOM_DIMENSION_EPAPER_EVENT),
							bookDimensionValue);
					IssueOverview.BOOK_ISSUE = "";
			}
	
			defaultTracker.send(mapBuilder.build());
			Log.d(TAG, "trackEvent() tracked: category:" + category
					+ ", action:" + action
					+ ", label:" + label
					+ ", value:" + value);
		}

	}

	/**
	* Tracking a ecommerce bought transaction. Only tracked if transaction info
	* is complete
	* 
	* @param transInfo order info with products (created by user), tax, currency...
		* @see TransactionInfo
	*/
	@Override
	public void trackEcommerceEvent(TransactionInfo transInfo) throws IllegalArgumentException {
		// A failed transaction check is logged and dropped. A bad product throws after the
		// transaction hit and any earlier items are already sent.
		if (mActive.get()) {
			Log.d(TAG,"Transaction: "+transInfo);
			try {
				MiscUtils.checkArgument(transInfo != null, "Transaction Info can not be null");
				MiscUtils.checkArgument(transInfo.getTransId() != null, "Trans ID can not be null");
				MiscUtils.checkArgument(transInfo.getAffiliation() != null, "Affiliation can not be null");
				MiscUtils.checkArgument(transInfo.getOrderTotal() > 0.0D, "Order Total can not be zero or negative");
				MiscUtils.checkArgument(transInfo.getTaxTotal() > 0.0D, "Tax Total can not be zero or negative");
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "not tracking ecommerce event", e);
				return;
			}
			
			// Shipping is fixed at 0 and the currency at EUR.
			defaultTracker.send(MapBuilder.createTransaction(transInfo.getTransId(), transInfo.getAffiliation(), transInfo.getOrderTotal(), transInfo.getTaxTotal(), 0.0D, "EUR").build());
			
			for (ProductInfo product: transInfo.getProducts())
			{
				if (product.getSku() == null || product.getName() == null
						|| product.getCategory() == null)
					throw new IllegalArgumentException("Argument wrong: productSKU="
							+ product.getSku() + ", productName="
							+ product.getName());
				if (product.getTaxFreePrice() <= 0.0D)
					throw new IllegalArgumentException("Argument wrong: productTaxFreePrice="
							+ product.getTaxFreePrice());
	
				// Each product is sent with quantity 1.
				defaultTracker.send(MapBuilder.createItem(transInfo.getTransId(), product.getName(), product.getSku(), product.getCategory(), product.getTaxFreePrice(), 1L, "EUR").build());
			}
			Log.d(TAG, "trackEcommerceEvent() tracked: " + transInfo);
		}
	}

	
	@Override
	public void toggleTracking() {
		// Flips the persisted state, not mActive.
		boolean isActive = settings.isTrackingEnabled();
		isActive = !isActive;
		toggleTracking(isActive);
	}
	
	@Override
	public void toggleTracking(boolean activate) {
		// Stores the state first, so a later construction reads the same value as the flag.
		settings.storeTrackingState(activate);
		mActive.set(activate);
	}
	

	/**
	* Tracking exceptions for usecases.
	* 
	* @param e Throwable, provided by caller (try - catch)
	*/
	@Override
	public void trackException(Throwable e) {
		if (mActive.get()) {
			// The description names the calling thread, not necessarily the thread that failed.
			defaultTracker.send(MapBuilder.createException(new StandardExceptionParser(mContext, null)
					.getDescription(Thread.currentThread().getName(), e),
					false).build());
			Log.w(TAG, "Exception tracked: " + e.getMessage());
		}
	}
	
}
