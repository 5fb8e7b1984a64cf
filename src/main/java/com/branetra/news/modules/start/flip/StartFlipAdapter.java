/*
 * Builds the pages of a flip view from a list of StartPage entries: each page is a vertical
 * LinearLayout with an optional top-teaser fragment above a TilesLayout of ressort tiles. getView
 * sizes both areas by weight, then setupTopTeaserAdapter and setupTilesAdapter fill them, and
 * addTile picks an add-more, action or ressort tile. A long click turns on edit mode and starts a
 * drag; drag-over listeners animate neighbouring tiles, and a drop or delete saves the
 * CategoriesSettings configuration and rebuilds mStartPages through recreateDataSet before
 * notifyDataSetChanged. Edit mode, the drag fields, the drag-over lock and the used-title list are
 * shared by all these paths.
 */
package com.branetra.news.modules.start.flip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.basic.views.DragContainer;
import com.branetra.news.basic.views.DragDropLayout;
import com.branetra.news.basic.views.TilesLayout;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.StartPage;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.categories.CategoriesActivity;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.ressort.flip.RessortFlipActivity;
import com.branetra.news.modules.start.event.OnNewTopTeasersAvailableEvent;
import com.branetra.news.modules.start.event.OnTopTeaserItemClickedEvent;
import com.branetra.news.modules.start.flip.topteaser.TopTeaserFragment;
import com.branetra.news.modules.webview.WebViewActivity;
import com.branetra.news.utils.DisplayUtils;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.text.Filter;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.flipview.FlipView;

public class StartFlipAdapter extends ArrayAdapter implements IFlipAdapterExtension {
	
	private static final String TAG = "StartFlipAdapter";
	/**
	 * Top-teaser ressort of the page most recently bound with teasers; onEventBackgroundThread
	 * opens articles from it.
	 */
	Ressort mTopTeasers;
	
	/**
	 * Duration in milliseconds for the edit-mode, delete and tile-move animations.
	 */
	private static final long ANIM_DURATION = 250;	
	
	/**
	 * Titles of articles already used for tile images. The constructor stores the caller's list
	 * reference, so additions made here are visible to the caller.
	 */
	private List<String> mUsedArticleTitles = new ArrayList<String>();
	/**
	 * Same list object that is passed to the ArrayAdapter constructor, so refilling it in
	 * recreateDataSet changes what the adapter reports.
	 */
	ArrayList<StartPage> mStartPages;
	Fragment mFragment;	
	
	public StartFlipAdapter(Fragment context, ArrayList<StartPage> startPages, List<String> usedArticleNodeIds) {
		super(context.getActivity(), 0, startPages);
		mStartPages = startPages;
		mFragment = context;
		mUsedArticleTitles = usedArticleNodeIds;
		// Registers on the default bus so that onEventBackgroundThread receives
		// OnTopTeaserItemClickedEvent.
		EventBus.getDefault().register(this);
		
		// Two density-independent pixels in real pixels, e.g. 6 px at density 3.0; used as the gap
		// in animateFirstTileAway.
		twoDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		StartPage startPage = mStartPages.get(position);
		
		Holder holder;
		
		// View-holder pattern: a new page view keeps its two containers in the tag, and a recycled
		// view reads them back.
		if(convertView == null) {	
			holder = new Holder();
			
			// Create View/Parse layout
			convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.fragment_flip_start_page, parent, false);
			
			holder.topTeaser = (FrameLayout)convertView.findViewById(R.id.topTeaserFragmentContainer);
			holder.tilesLayout = (TilesLayout)convertView.findViewById(R.id.tilesLayout);
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		
		// Weights are set again on every bind because a recycled view may come from a page of the
		// other kind. With teasers and fewer than 4 rows the teaser gets 1/3 and the tiles 2/3;
		// with 4 or more rows they split evenly. Without teasers the teaser gets weight 0 and is
		// hidden. The cast requires the layout root to be a LinearLayout.
		if (startPage.hasTopTeasers()) {
			setupTopTeaserAdapter(position, startPage, holder.topTeaser);
			if (DisplayUtils.getFlipRowCount(mFragment.getActivity()) < 4) {
				((LinearLayout)convertView).setWeightSum(3f);
				holder.topTeaser.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
				holder.tilesLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2));
			} else {
				((LinearLayout)convertView).setWeightSum(2f);
				holder.topTeaser.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
				holder.tilesLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}
		} else {
			holder.topTeaser.setVisibility(View.GONE);
			((LinearLayout)convertView).setWeightSum(1f);
			holder.topTeaser.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
			holder.tilesLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		
		setupTilesAdapter(startPage, holder.tilesLayout, position);
		// A click on free page space only leaves edit mode (see interceptClick).
		convertView.setOnClickListener(pageClickListener);
		return convertView;
	}
	
	/**
	 * Fügt das TopTeaserFragment in den Container der Seite ein
	 */
	private void setupTopTeaserAdapter(int position, StartPage startPage, FrameLayout topTeaser) {		
		// Returns early when the fragment has no activity or the container is missing, leaving the
		// container as it was.
		if(mFragment.getActivity() == null || topTeaser == null)
			return;
		
		mTopTeasers = startPage.getTopTeasers();
		
		topTeaser.setVisibility(View.VISIBLE);

		FragmentManager fragmentManager = mFragment.getChildFragmentManager();
		
		// Tags are the 1-based page number plus "topTeaser", e.g. position 0 gives "1topTeaser".
		// An existing fragment with that tag is removed first, so each page holds one teaser
		// fragment.
		Fragment fragment = fragmentManager.findFragmentByTag((position + 1) + "topTeaser");
		
		// If the remove/add commits throw, a second try uses replace; if that also throws, a
		// warning is logged and binding continues.
		try {
			if (fragment != null) {
				fragmentManager.beginTransaction().remove(fragment).commit();
			}
			
			fragment = TopTeaserFragment.newInstance(startPage.getTopTeasers(), startPage.getBreakingNews());
			fragmentManager.beginTransaction().add(R.id.topTeaserFragmentContainer, fragment, (position + 1) + "topTeaser").commit();
		} catch (Exception e) {
			try {
				fragment = TopTeaserFragment.newInstance(startPage.getTopTeasers(), startPage.getBreakingNews());
				fragmentManager.beginTransaction().replace(R.id.topTeaserFragmentContainer, fragment, (position + 1) + "topTeaser").commit();
			} catch (Exception e2) {
				Log.w(TAG, "Error while adding topteaser fragment", e);
			}
		}
		
		// Announces this page's teasers after the fragment transaction has been committed.
		EventBus.getDefault().post(new OnNewTopTeasersAvailableEvent(startPage.getTopTeasers()));
	}
	
	/**
	 * Füllt das TilesLayout mit den Tiles der Seite
	 */
	private void setupTilesAdapter(StartPage startPage, TilesLayout tilesLayout, int position) {
		if(mFragment.getActivity() == null || tilesLayout == null)
			return;
		
		// Clears tiles left over from a recycled view before adding the new ones.
		tilesLayout.removeAllViews();

		if (startPage.hasTiles()) {
			tilesLayout.setVisibility(View.VISIBLE);
			ArrayList<Ressort> tiles = startPage.getTiles();
			// With teasers the row count is halved by integer division, e.g. 5 rows become 2.
			int maxRowsOfCurrentPage = DisplayUtils.getFlipRowCount(mFragment.getActivity());
			if (startPage.hasTopTeasers())
				maxRowsOfCurrentPage = maxRowsOfCurrentPage / 2;

			tilesLayout.setRowCount(maxRowsOfCurrentPage);
			for (Ressort ressort : tiles) {
				addTile(tilesLayout, ressort);
			}

			//add the first teaser of the next page as the last teaser
			if (position < (mStartPages.size() - 1)) {
				StartPage nextPage = mStartPages.get(position + 1);
				if (nextPage.hasTiles()) {
					ArrayList<Ressort> nextPageTiles = nextPage.getTiles();
					Ressort ressort = nextPageTiles.get(0);
					addTile(tilesLayout, ressort);
				}
			}
		} else {
			// INVISIBLE keeps the layout space that the weights assigned, unlike GONE.
			tilesLayout.setVisibility(View.INVISIBLE);
		}
		Log.d(TAG, "Tiles added");

	}

	/**
	 * Shows the add-topic frame inside the tile; a click opens CategoriesActivity unless it only
	 * ends edit mode.
	 */
	private void addMoreTile(FrameLayout container) {
		FrameLayout addTile = (FrameLayout) container.findViewById(R.id.addTopic);
		addTile.setVisibility(View.VISIBLE);

		//add the click listener
		addTile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!interceptClick(view)) {

					mFragment.startActivity(new Intent(getContext(), CategoriesActivity.class));
				}
			}
		});
	}

	@SuppressLint("NewApi")
	private void addActionTile(FrameLayout container, int action,final String urlToOpen,final Intent intentToCast, int background) {
		FrameLayout addTile = (FrameLayout) container.findViewById(R.id.actionTile);
		if (Build.VERSION.SDK_INT < 16)
		{
			Drawable backgroundImage = this.getContext().getResources().getDrawable(background);	
			addTile.setBackgroundDrawable(backgroundImage);

		} else
		{
			Drawable backgroundImage = this.getContext().getResources().getDrawable(background);	
			addTile.setBackground(backgroundImage);
		}
		addTile.setVisibility(View.VISIBLE);
		// 1: URL öffnen, 2: Intent starten
		if (action == 1) {
			addTile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!interceptClick(view)) {

						Intent webview = new Intent(getContext(), WebViewActivity.class);
						webview.putExtra("ARG_URL", urlToOpen);
						mFragment.startActivity(webview);
					}
				}
			});
		} else if (action == 2){
			addTile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!interceptClick(view)) {

						mFragment.startActivity(intentToCast);
					}
				}
			});
		}

	}

	/**
	 * Each tile gets the id tileContainer, which findViewsByIds and getParentViewById rely on, and
	 * holds its ressort under tileRessortTag for drag, drop and delete.
	 */
	private void addTile(TilesLayout tilesLayout, final Ressort ressort) {
		FrameLayout container = (FrameLayout)LayoutInflater.from(this.getContext()).inflate(R.layout.content_tile, tilesLayout, false);
		container.setId(R.id.tileContainer);
		tilesLayout.addView(container);
		
		// Drop and drag-over listeners are only attached when the inflated tile root is a
		// DragDropLayout.
		if (container instanceof DragDropLayout) {
			
			((DragDropLayout)container).setDropListener(tileDropListener);
			((DragDropLayout)container).setDragOverListener(tileDragOverListener);
		}

		container.setTag(R.id.tileRessortTag, ressort);

		//check if action tile
		if (ressort.isAddMoreTile()) {
			addMoreTile(container);
		} else {
			if (ressort.isActionTile()) {
				addActionTile(container, ressort.getActionFromActionTile(),ressort.getActionUrl(),ressort.getIntentToCast(), ressort.getActionBackgroundId());
			} else {
				addRessortTile(container, ressort);
			}
			// Long-click dragging is only wired when the dragReorderEnabled resource flag is true.
			if (this.getContext().getResources().getBoolean(R.bool.dragReorderEnabled)) {
				container.setOnLongClickListener(tileLongClickListener);
			}
			container.findViewById(R.id.tileDeleteImg).setOnClickListener(tileDeleteClickListener);
		}

	}

	/**
	 * Picks the first article whose title is not in mUsedArticleTitles; if all are used, the loop
	 * ends on the last article. Example: titles x, y with x used gives y; with both used it also
	 * gives y.
	 */
	private void addRessortTile(FrameLayout container,final Ressort ressort) {
		Article articleWithTitleImage = null;
		List<Article> articles = ressort.getArticles();
		// With no article list the method returns before any text, image or click listener is
		// bound.
		if (articles == null) return;


		for (Article a : articles) {
			articleWithTitleImage  = a;

			// Titel noch nicht verwendet: Artikel kann benutzt werden
			if (!mUsedArticleTitles.contains(a.getTitle())) {
				break;
			}
		}
		String imageUrl = "";
		// Recording the chosen title makes later tiles pick other articles; with no titled article
		// the URL stays empty and the no-image look is used.
		if(articleWithTitleImage != null && articleWithTitleImage.getTitle() != null) {
			mUsedArticleTitles.add(articleWithTitleImage.getTitle());
			imageUrl = getImageUrl(ressort, articleWithTitleImage);
		}

		final ImageView imageView = (ImageView)container.findViewById(R.id.tileImageView);
		final TextView tvTitle = (TextView) container.findViewById(R.id.articleTitle);

		// The same fallback runs when loading fails, from the onError callback.
		if(TextUtils.isEmpty(imageUrl)) {
			setNoImage(imageView, tvTitle);
			container.findViewById(R.id.tileTextContainer).setBackgroundResource(0);
		}
		else{
			ImageLab.getInstance(getContext())
					.load(imageUrl)
					.into(imageView, new ImageLab.Callback() {
						@Override
						public void onSuccess() {
							imageView.setVisibility(View.VISIBLE);

						}

						@Override
						public void onError() {
							setNoImage(imageView, tvTitle);
							container.findViewById(R.id.tileTextContainer).setBackgroundResource(0);
						}
					});
		}
		
		// Unless the click only ends edit mode, shows the tile's progress view and opens the
		// ressort; topics use their search item as the action bar title.
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!interceptClick(v)) {
					View loadingView = v.findViewById(R.id.progress);
					showLoadingView(loadingView);

					RessortFlipActivity.openRessort(ressort)
							.withActionBarTitle((ressort.isTopic() ? ressort.getSearchItem() : ressort.getRessortTitle()))
							.now(getContext());
				}
			}
		});
		
		Resources resources = getContext().getResources();
		TextView tvRessortTitle = (TextView) container.findViewById(R.id.ressortTitle);
		tvRessortTitle.setText(ressort.isTopic() ? ressort.getFormattedSearchName() : ressort.getFormatedRessortTitle());
		// Headline comes from the ressort's first article, which need not be the article chosen
		// for the image.
		tvTitle.setText(Filter.filterString(ressort.getFirstArticleHeadline1()));
		
		if (ressort.isTopic()) {
			ImageView iv = (ImageView)container.findViewById(R.id.topicIcon);
			iv.setVisibility(View.VISIBLE);
		}
	}

	private void setNoImage(ImageView image, TextView articleTitle) {
		Resources resources = getContext().getResources();
		image.setBackgroundColor(resources.getColor(R.color.tile_color_no_image));
		articleTitle.setTextColor(resources.getColor(android.R.color.black));
	}

	/**
	 * Wenn es kein RessortImage gibt, dann benutze das ArtikelImage.
	 */
	private String getImageUrl(Ressort ressort, Article article) {

		// Ressort image first, article image only when that is empty. Example: ressort "" and
		// article set returns the article URL; both empty returns the ressort value, which
		// TextUtils.isEmpty treats as no image even if null.
		String imageUrl = ressort.getRessortImage();
		
		if (TextUtils.isEmpty(imageUrl)) {
			String articleImageUrl = article.getArticleImage();
			if (!TextUtils.isEmpty(articleImageUrl))
				imageUrl = articleImageUrl;
		}
		
		return imageUrl;
	}
	
	/*
	 * Animation and interaction with elements on the tile page.
	 */
	protected void showLoadingView(final View loadingView) {
		// From API 14 a fade to full opacity is also started; in every case the view is set
		// visible right away.
		if (loadingView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				loadingView
						.animate()
						.alpha(1)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								loadingView.setVisibility(View.VISIBLE);
							}
						}).start();
			} else {
				loadingView.setVisibility(View.VISIBLE);
			}
			loadingView.setVisibility(View.VISIBLE);
		}
	}	

	/**
	 * Hides the loading indicators that tile clicks showed, once the start page is shown again.
	 */
	protected void hideLoadingViews() {
		// Searches the whole fragment view for progress views; with no fragment view
		// findViewsByIds returns an empty list and nothing happens.
		for (View loadingView : findViewsByIds((ViewGroup) mFragment.getView(), R.id.progress)) {
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Verarbeitet das 'TopTeaserItemClicked'-Event
	 */
	@SuppressWarnings("unused")
	public void onEventBackgroundThread(OnTopTeaserItemClickedEvent event) {
		// By EventBus naming this runs on a background thread. Ignored until some page with
		// teasers has been bound; the event position indexes into mTopTeasers.
		if (mTopTeasers != null) {
			ArticlePagerActivity.openArticle()
								.fromRessort(mTopTeasers)
								.atPosition(event.getPosition())
								.now(getContext());
		}
	}
	
	
	private class Holder 
	{
		FrameLayout topTeaser;
		TilesLayout tilesLayout;		
	}


	/**
	 * Turns off clipping so scaled and moved tiles may draw outside their parents, then applies
	 * the current edit mode with duration 0 so a page flipped into view matches it at once.
	 */
	@Override
	public void updateView(int position, View convertView) {
		enableViewClipping((ViewGroup)convertView, false);
		if (convertView.getTag() instanceof Holder) {
			Holder holder = (Holder)convertView.getTag();
			if (editModeOn ) {
				animateEditModeOn(holder.tilesLayout, 0).start();
			} else {
				animateEditModeOff(holder.tilesLayout, 0).start();
			}
			
		}
	}

	private static void enableViewClipping(ViewGroup parent, boolean enable) {
		if (parent == null)
			return;
		
		parent.setClipChildren(enable);
		parent.setClipToPadding(enable);
		int cc = parent.getChildCount();
		for(int i = 0; i < cc; i++) {
			View child = parent.getChildAt(i);
			
			// Tile containers and the teaser pager keep their own clipping; recursion stops at
			// them.
			if (	child.getId() != R.id.tileContainer && 
					child.getId() != R.id.viewpagerTopTeasers && 
					child instanceof ViewGroup) {
				enableViewClipping((ViewGroup)child, enable);
			}
		}
	}
	
	/*
	 * Drag and drop tile callbacks
	 */
	private boolean editModeOn = false;
	private Ressort dragRessort = null;
	private WeakReference<View> dragView = null;
	private int dragPage;
	
	/**
	 * Walks up the parents; returns null when the view is not inside a FlipView.
	 */
	private static FlipView getFlipView(View v) {
		ViewParent parent = v.getParent();
		while (parent != null) {
			if (parent instanceof FlipView) {
				return (FlipView)parent;
			} else {
				parent = parent.getParent();
			}
		}
		
		return null;
	}
	
	/**
	 * Checks only ancestors, not v itself, and returns the nearest one with the id, or null.
	 */
	private static View getParentViewById(View v, int id) {
		ViewParent parent = v.getParent();
		while (parent != null) {
			if (parent instanceof View && ((View)parent).getId() == id) {
				return (View)parent;
			} else {
				parent = parent.getParent();
			}
		}
		
		return null;
	}
	
	/**
	 * Depth-first search in child order; a matching view's children are not searched, and a null
	 * parent yields an empty list. Example: a TilesLayout with three tile containers returns those
	 * three in order.
	 */
	private static List<View> findViewsByIds(final ViewGroup parent, int...ids) {
		ArrayList<View> list = new ArrayList<View>();
		if (parent == null) return list;
		
		int cc = parent.getChildCount();
		for (int i=0; i<cc; i++) {
			View child = parent.getChildAt(i);
			int cid = child.getId();
			
			boolean found = false;
			for (int id : ids) {
				if (cid == id) {
					found = true;
					break;
				}
			}
			
			if( found) {
				list.add(child);
			} else if (child instanceof ViewGroup) {
				list.addAll(findViewsByIds((ViewGroup)child, ids));
			}
		}
		
		return list;
	}

	/*
	 * Logik für das Tile-Layout
	 */
		
	private void startDrag(View view) {
		// Records the dragged ressort, a weak reference to its view and the page shown at drag
		// start, which onDragOver compares with the current page. The cast assumes the host is a
		// StartFlipFragment, and the original tile is hidden while dragged.
		Ressort ressort = (Ressort)view.getTag(R.id.tileRessortTag);
		if (ressort != null) {
			dragRessort = ressort;
			dragView = new WeakReference<View>(view);
			dragPage = getFlipView(view).getCurrentPage();

			StartFlipFragment sf = (StartFlipFragment) mFragment;
			sf.startDrag(view);
			
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Flattens the tiles of all pages (the next-page tile appended in setupTilesAdapter exists
	 * only in views), removes the first equal ressort and repaginates.
	 */
	private void removeRessort(Ressort ressortToRemove) {
		ArrayList<Ressort> tiles = new ArrayList<Ressort>();
		// Erstelle Liste mit allen Ressorts
		for (StartPage sp : mStartPages) {
			if (sp.hasTiles())
				tiles.addAll(sp.getTiles());
		}
		
		// Entferne zu löschendes Ressort
		tiles.remove(ressortToRemove);
		
		recreateDataSet(tiles);
	}
	
	/**
	 * Expects both ressorts among the tiles. Example: a,b,c,d moving a onto c: src 0, after
	 * removal target 1, 0 <= 1 so insert at 2, giving b,c,a,d. Moving d onto b: src 3, target 1,
	 * insert at 1, giving a,d,b,c.
	 */
	private void moveRessort(Ressort srcRessort, Ressort targetRessort) {
		ArrayList<Ressort> tiles = new ArrayList<Ressort>();
		// Erstelle Liste mit allen Ressorts
		for (StartPage sp : mStartPages) {
			if (sp.hasTiles())
				tiles.addAll(sp.getTiles());
		}
		
		int srcIndex = tiles.indexOf(srcRessort);
		// Entferne das zu verschiebende Ressort
		Ressort src = tiles.remove(srcIndex);
		
		int targetIndex = tiles.indexOf(targetRessort);
		int newPos = targetIndex;
		if (srcIndex <= targetIndex) { // link vor rechts => nach rechts
			newPos = targetIndex+1;
		}
		
		tiles.add(newPos, src);
		
		recreateDataSet(tiles);
	}

	/**
	 * Works on a copy so the caller's list is untouched. Each page holds rows*2 tiles, the first
	 * page half of that when it has teasers and keeps its teasers and breaking news. Example: 4
	 * rows and 15 tiles give pages of 4, 8 and 3. A first page is always built, even with no
	 * tiles.
	 */
	private void recreateDataSet(List<Ressort> tiles0) {
		ArrayList<Ressort> tiles = new ArrayList<Ressort>(tiles0);
		StartPage firstPage = mStartPages.get(0);
		ArrayList<StartPage> newStartPages = new ArrayList<StartPage>();

		int numTiles = DisplayUtils.getFlipRowCount(mFragment.getActivity()) * 2; // 2 tiles pro zeile
		int maxTilesFirstPage = numTiles;
		if (firstPage.hasTopTeasers())
			maxTilesFirstPage = maxTilesFirstPage / 2;
		
		int i = 0;

		ArrayList<Ressort> newPageTiles = new ArrayList<Ressort>();
		for (i=0; i<maxTilesFirstPage && !tiles.isEmpty(); i++) {
			newPageTiles.add(tiles.remove(0));
		}
		StartPage newFirstPage = new StartPage(newPageTiles, firstPage.getTopTeasers(), firstPage.getBreakingNews());
		newStartPages.add(newFirstPage);

		while (!tiles.isEmpty()) {
			newPageTiles.clear();
			for (int j=0; j<numTiles && !tiles.isEmpty(); j++) {
				newPageTiles.add(tiles.remove(0));
			}
			StartPage newPage = new StartPage(newPageTiles);
			newStartPages.add(newPage);
		}
		
		// Die Titel der Teaser bleiben weiterhin auf Platz.
		if (firstPage.hasTopTeasers()) {
			for (Article article: firstPage.getTopTeasers().getArticles()) {
				mUsedArticleTitles.add(article.getTitle());
				Log.d(TAG, "Adding title from topteasers: " + article.getTitle());
			}
		}
		
		// Clear and addAll keep the list object shared with ArrayAdapter; callers follow with
		// notifyDataSetChanged.
		mStartPages.clear();
		mStartPages.addAll(newStartPages);
	}

	/**
	 * The first long click enables edit mode for the whole flip view; every long click starts a
	 * drag, and returning true consumes the event.
	 */
	private View.OnLongClickListener tileLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (!editModeOn) {
				editModeOn = true;
				animateEditModeOn(getFlipView(v), ANIM_DURATION).start();
			}
			startDrag(v);
			return true;
		}
	};
	
	private View.OnClickListener pageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			interceptClick(v);
		}
	};
	
	
	/**
	 * From the delete icon it finds the tile, shrinks it out and moves each later tile into the
	 * slot before it, e.g. deleting tile 1 of 5 moves 2, 3, 4 into slots 1, 2, 3. It then marks
	 * the ressort inactive in the saved configuration and repaginates.
	 */
	private View.OnClickListener tileDeleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View fromView = getParentViewById(v, R.id.tileContainer);
			if (fromView == null) return;
			
			Ressort ressortToDelete = (Ressort) fromView.getTag(R.id.tileRessortTag);
			if (ressortToDelete == null) return;

			List<Animator> animators = new ArrayList<Animator>();
			animators.add(animateDelete(fromView));
			
			ViewGroup tiles = (ViewGroup)getParentViewById(fromView, R.id.tilesLayout);
			final List<View> alltiles = findViewsByIds(tiles, R.id.tileContainer);
			final int sourceIndex = alltiles.indexOf(fromView);
			final int cc = alltiles.size();
			if (sourceIndex != -1 ) {
				View toView = fromView;
				for (int i=sourceIndex+1; i < cc; i++) {
					fromView = alltiles.get(i);
					animators.add(animateTranslateTileToTile(fromView, toView));
					toView = fromView;
				}
			}
			
			CategoriesSettings catSettings = CategoriesSettings.getInstance(mFragment.getActivity());
			ArrayList<Ressort> conf = new ArrayList<Ressort>();
			conf.addAll(catSettings.getConfiguration());
			
			// Matched by equals first; for action tiles the loop overrides this, and the last
			// entry with the same title wins.
			int deleteIndex = conf.indexOf(ressortToDelete);
			// Action tiles have neither path nor search item and are matched by title, as in
			// CategoriesFetcherTask.generateNewCategories.
			for (int i = 0; ressortToDelete.isActionTile() && i < conf.size(); i++) {
				if (conf.get(i).isActionTile() && conf.get(i).getRessortTitle().equals(ressortToDelete.getRessortTitle())) {
					deleteIndex = i;
				}
			}
			// When no entry matches, the configuration is saved unchanged.
			if (deleteIndex != -1) {
				Ressort r = conf.get(deleteIndex);
				r.setActive(false);
			}
			catSettings.saveConfiguration(conf);
			
			removeRessort(ressortToDelete);
			
			AnimatorSet set = new AnimatorSet();
			set.playTogether(animators);			
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// notifyDataSetChanged is posted to the message loop instead of running inside
					// the animation callback.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			});
			set.start();
		}
	};
	
	/**
	 * A drop on the add-more tile is handled as a miss, which redirects it to the last hovered
	 * tile if still alive. A drop on its own tile just shows it again or rebinds. Otherwise the
	 * configuration is reordered with the same index rule as moveRessort, saved, and the pages are
	 * moved. If either ressort is missing from the configuration nothing is saved, and the final
	 * notifyDataSetChanged rebuilds the views, which shows the hidden tile again.
	 */
	private DragDropLayout.DropListener tileDropListener = new DragDropLayout.DropListener() {
		@Override
		public void onDrop(View atView) {
			Ressort targetRessort = (Ressort) atView.getTag(R.id.tileRessortTag);
			if(targetRessort != null) {
				if (targetRessort.isAddMoreTile()) {
					dropMissListener.onDropMiss(null);
					return;
				}
				
				// Identity comparison, as in onDragOver.
				if (dragRessort == targetRessort) {
					if (dragView != null && dragView.get() != null) {
						dragView.get().setVisibility(View.VISIBLE);
					} else {
						notifyDataSetChanged();
					}
					return;
				}
				
				CategoriesSettings catSettings = CategoriesSettings.getInstance(mFragment.getActivity());
				ArrayList<Ressort> conf = new ArrayList<Ressort>();
				conf.addAll(catSettings.getConfiguration());

				int srcIndex = conf.indexOf(dragRessort);
				if (srcIndex != -1) {
					Ressort r = conf.remove(srcIndex);
					int targetIndex = conf.indexOf(targetRessort);
					if (targetIndex != -1) {
						if (srcIndex <= targetIndex) {
							targetIndex ++;
						}
						conf.add(targetIndex, r);
						catSettings.saveConfiguration(conf);
						moveRessort(dragRessort, targetRessort);
						dragRessort = null;
					}
				}
				
				
			}
			notifyDataSetChanged();
		}

	};
	
	/**
	 * A drop outside any tile counts as a drop on the last tile hovered while its view still
	 * exists; otherwise the pages are rebound. Add-more tiles never become lastDragOverView, so
	 * the redirect from tileDropListener can't loop.
	 */
	public DragContainer.DropMissListener dropMissListener = new DragContainer.DropMissListener() {
		@Override
		public void onDropMiss(View atView) {
			if (lastDragOverView != null) {
				View lastDragView = lastDragOverView.get();
				if (lastDragView != null) {
					tileDropListener.onDrop(lastDragView);
					return;
				}
			} 
			notifyDataSetChanged();
		}
	};
	
	/**
	 * dragOverLock is true while a drag-over animation runs; missedDragOverView keeps only the
	 * newest tile hovered meanwhile, replayed when the animation ends; lastDragOverView is the
	 * target for missed drops.
	 */
	boolean dragOverLock = false;
	WeakReference<View> missedDragOverView = null;
	WeakReference<View> lastDragOverView = null;
	
	/**
	 * Finds the hovered tile's index on the current page and looks up the dragged ressort on the
	 * same page by identity, then shifts tiles to show where the drop would land. Resetting a tile
	 * uses a move from here to here, which animates its translation back to 0.
	 */
	private DragDropLayout.DragOverListener tileDragOverListener = new DragDropLayout.DragOverListener() {
		@Override
		public void onDragOver(View overView) {
			FlipView flipView = getFlipView(overView);
			if (flipView == null) return;
			
			Ressort targetRessort = (Ressort) overView.getTag(R.id.tileRessortTag);
			if(targetRessort != null && !targetRessort.isAddMoreTile()) {
				if (dragOverLock) {
					missedDragOverView = new WeakReference<View>(overView);
				} else {
					int currentPage = flipView.getCurrentPage();
					
					ViewGroup tiles = (ViewGroup) getParentViewById(overView, R.id.tilesLayout);
					if (tiles == null) {
						return;
					}
					
					List<View> currentTiles = findViewsByIds(tiles, R.id.tileContainer);
					List<Animator> animators = new ArrayList<Animator>();
		
					if (targetRessort != dragRessort) {
						// Welcher Tile-Index?
						int targetIndex = currentTiles.indexOf(overView);
						if (targetIndex == -1) {
							return;
						}
						// Wo ist dragRessort?
						int sourceIndex = -1;
						int cc = currentTiles.size();
						for (int i=0; i<cc; i++) {
							View here = currentTiles.get(i);
							Ressort r = (Ressort)here.getTag(R.id.tileRessortTag);
							if (r != null && r == dragRessort) {
								// Gefunden
								sourceIndex = i;
								break;
							}
						}
		
						// Animiere alle Ressorts außer dem gezogenen
						for (int i=0; i<cc; i++) {
							if (i == sourceIndex) {
								continue; // Skip
							}
							
							View here = currentTiles.get(i);
							// Dragged from an earlier page: tiles up to the target move back one
							// slot and tile 0 moves away, the rest reset. Example: target 2 of 5
							// moves tile 0 away, tiles 1 and 2 into slots 0 and 1, and resets 3
							// and 4. From a later page, tiles from the target on move forward one
							// slot and the last tile gets no animation.
							if (sourceIndex == -1) { //Source page != current page
								// Ressorts rücken eins nach links oder rechts
								if ( dragPage < currentPage ) {
									// Das erste Tile (if any) wandert nach rechts (außer Slide View)
									if (i <= targetIndex) {
										if (i == 0) {
											animators.add(animateFirstTileAway(here));
										} else {
											View there = currentTiles.get(i-1); 
											animators.add(animateTranslateTileToTile(here, there));
										}
									} else {
										animators.add(animateTranslateTileToTile(here, here));
									}
		
								} else if ( dragPage > currentPage ) {
									// Das letzte Tile (if any) wandert nach links (außer Slide View)
									if (i >= targetIndex) {
										if (i+1 != cc) { // nicht das letze Tile bei Page Wechsel, 
											View there = currentTiles.get(i+1);
											animators.add(animateTranslateTileToTile(here, there));
										}
									} else {
										animators.add(animateTranslateTileToTile(here, here));
									}
								}

							} else { // Source auf aktiver Page, nur die Tiles zwischen Source und Target verschieben
								
								
								// Source < Target
								if (sourceIndex < targetIndex) {
									// Range (source, target] eins nach links
									if (i > sourceIndex && i <= targetIndex) {
										View there = currentTiles.get(i-1);
										animators.add(animateTranslateTileToTile(here, there));
									} else {
										animators.add(animateTranslateTileToTile(here, here));
									}
		
								} else if (sourceIndex > targetIndex) {
									// Range [target, source) eins nach rechts
									if (i >= targetIndex && i < sourceIndex) {
										View there = currentTiles.get(i+1);
										animators.add(animateTranslateTileToTile(here, there));
									} else {
										animators.add(animateTranslateTileToTile(here, here));
									}
								}
		
							}
						}
						
					} else {
						// Alles zurück
						for (View here:currentTiles) {
							animators.add(animateTranslateTileToTile(here, here));
						}
					}
					
					AnimatorSet set = new AnimatorSet();
					set.playTogether(animators);
					set.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							dragOverLock = false;
							if (missedDragOverView != null && missedDragOverView.get() != null) {
								View missedView = missedDragOverView.get();
								missedDragOverView = null;
								onDragOver(missedView);
							}
						}
					});
					// The lock is set before starting so hovers during the animation are queued;
					// the hovered view is remembered for missed drops.
					dragOverLock = true;
					set.start();
					lastDragOverView = new WeakReference<View>(overView);
				}
			}
		}
	};	
	
	private final float twoDp;
	
	/**
	 * Returns true only when edit mode was on and has been ended for every tile in the fragment
	 * view, so a caller can tell whether the call did anything.
	 */
	public boolean exitEditMode() {
		if (editModeOn) {
			editModeOn = false;
			animateEditModeOff((ViewGroup)mFragment.getView(), ANIM_DURATION).start();
			return true;
		} else
			return false;
	}
	
	/**
	 * Scales every tile except add-more to 90% and shows its delete icon at once; the icon itself
	 * is not animated. Returns an unstarted set, empty when no tiles are found.
	 */
	private AnimatorSet animateEditModeOn(ViewGroup tiles, long duration) {
		List<Animator> animators = new ArrayList<Animator>();
		final List<View> alltiles = findViewsByIds(tiles, R.id.tileContainer);

		
		for (View tile: alltiles) {
			Ressort r = (Ressort)tile.getTag(R.id.tileRessortTag);
			if (r != null && !r.isAddMoreTile()) {
				animators.add(animateScaleDown(tile, duration));
				(tile.findViewById(R.id.tileDeleteImg)).setVisibility(View.VISIBLE);
			}
		}
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animators);
		return set;
	}
	
	/**
	 * Reverse of animateEditModeOn: back to full size and delete icons gone.
	 */
	private AnimatorSet animateEditModeOff(ViewGroup tiles, long duration) {
		List<Animator> animators = new ArrayList<Animator>();
		final List<View> alltiles = findViewsByIds(tiles, R.id.tileContainer);

		for (View tile: alltiles) {
			Ressort r = (Ressort)tile.getTag(R.id.tileRessortTag);
			if (r != null && !r.isAddMoreTile()) {
				animators.add(animateScaleNormal(tile, duration));
				(tile.findViewById(R.id.tileDeleteImg)).setVisibility(View.GONE);
			}
		}
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animators);
		return set;
	}
	
	/**
	 * While edit mode is on, a click only ends it and returns true, so tile handlers skip their
	 * normal action.
	 */
	private boolean interceptClick(View v) {
		if (editModeOn) {
			editModeOn = false;
			animateEditModeOff(getFlipView(v), ANIM_DURATION).start();
			return true;
		} else
			return false;
	}
	
	/**
	 * With only an end value, ObjectAnimator starts from the current scale, so repeated calls
	 * don't compound.
	 */
	private static AnimatorSet animateScaleDown(View v, long duration) {
		AnimatorSet set = new AnimatorSet();
		
		set.playTogether(
				ObjectAnimator.ofFloat(v, "scaleX", 0.9f).setDuration(duration), 
				ObjectAnimator.ofFloat(v, "scaleY", 0.9f).setDuration(duration));
		return set;
	}
	
	private static AnimatorSet animateScaleNormal(View v, long duration) {
		AnimatorSet set = new AnimatorSet();
		
		set.playTogether(
				ObjectAnimator.ofFloat(v, "scaleX", 1f).setDuration(duration), 
				ObjectAnimator.ofFloat(v, "scaleY", 1f).setDuration(duration));
		return set;
	}	
	
	/**
	 * Scales to 110% from the current scale.
	 */
	private static AnimatorSet animateScaleUp(View v, long duration) {
		AnimatorSet set = new AnimatorSet();
		
		set.playTogether(
				ObjectAnimator.ofFloat(v, "scaleX", 1.1f).setDuration(duration), 
				ObjectAnimator.ofFloat(v, "scaleY", 1.1f).setDuration(duration));
		return set;
	}
	
	/**
	 * Shrinks to zero and fades out over ANIM_DURATION; the rebuilt page replaces the view
	 * afterwards.
	 */
	private static AnimatorSet animateDelete(View v) {
		AnimatorSet set = new AnimatorSet();
		
		set.playTogether(
				ObjectAnimator.ofFloat(v, "scaleX", 0f).setDuration(ANIM_DURATION), 
				ObjectAnimator.ofFloat(v, "scaleY", 0f).setDuration(ANIM_DURATION), 
				ObjectAnimator.ofFloat(v, "alpha", 0f).setDuration(ANIM_DURATION));
		return set;
	}	
	
	/**
	 * Translation is the difference of layout positions, so it targets an absolute slot no matter
	 * what translation the tile has now. Example: from at left 300 and to at left 0 gives
	 * translationX -300; the same view for both gives 0.
	 */
	private static AnimatorSet animateTranslateTileToTile(View from, View to) {
		AnimatorSet set = new AnimatorSet();
		
		int diffX = to.getLeft() - from.getLeft();
		int diffY = to.getTop() - from.getTop();
		
		set.playTogether(
				ObjectAnimator.ofFloat(from, "translationX", diffX).setDuration(ANIM_DURATION), 
				ObjectAnimator.ofFloat(from, "translationY", diffY).setDuration(ANIM_DURATION));
		return set;
	}
	
	/**
	 * Moves right by one tile width plus 2 dp and up by one tile height plus 2 dp, e.g. a 200 px
	 * tile with a 6 px gap moves 206 px right and 206 px up.
	 */
	private AnimatorSet animateFirstTileAway(View from) {
		AnimatorSet set = new AnimatorSet();
		
		float diffX = twoDp + from.getWidth(); 
		float diffY = -twoDp - from.getHeight();
		
		set.playTogether(
				ObjectAnimator.ofFloat(from, "translationX", diffX).setDuration(ANIM_DURATION), 
				ObjectAnimator.ofFloat(from, "translationY", diffY).setDuration(ANIM_DURATION));
		
		return set;
	}
	
}
