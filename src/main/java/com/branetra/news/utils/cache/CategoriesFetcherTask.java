/*
 * Fetches the category list from the server on a background thread, merges it with the locally
 * stored configuration, saves the merged list through CategoriesSettings and hands it to the
 * callback on the UI thread. doInBackground calls the REST client, then generateNewCategories,
 * which adds the action tiles and the special category and, once a local configuration exists,
 * orders the result with sortRessorts. If any step throws, the task returns the stored
 * configuration instead. createSpecialRessort is static so other code can build the same special
 * entry outside the task.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.reporter.ReporterActivity;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Asynchronous task for fetching categories from server. This task also saves the new configuration via CategoriesSettings
 */
public class CategoriesFetcherTask extends AsyncTask<String, Void, List<Ressort>> {

    private static final String TAG = "CategoriesFetcherTask";

    Context mContext;
    Callback mCallback;
    Cache mCache;

    public CategoriesFetcherTask(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected List<Ressort> doInBackground(String... params) {

        // The cache singleton is looked up on the worker thread the first time the task runs, not
        // in the constructor.
        if (mCache == null) {
            mCache = Cache.getInstance(mContext);
        }

        // Starts as an empty list so that the catch block has a list to fill from the stored
        // settings.
        List<Ressort> newConfiguration = new ArrayList<Ressort>();
        CategoriesSettings settings = CategoriesSettings.getInstance(mContext);
        try {
            // A failure in the request, in the merge or in saving falls through to the catch block
            // below.
            List<Ressort> availableCategoriesFromServer = NewsCloudRESTClient.getInstance().getAvailableCategories();
            List<Ressort> localCategories = settings.getConfiguration();
            newConfiguration = generateNewCategories(availableCategoriesFromServer, localCategories);
            settings.saveConfiguration(newConfiguration);

        } catch (Exception e) {
            Log.w(TAG, "sync categories failed, use local categories now", e);//TODO:handle fail better
            // The fallback result is whatever the settings hold at this moment, so the callback
            // still gets a list.
            newConfiguration.addAll(settings.getConfiguration());
        }
        return newConfiguration;
    }


    /**
     * Works in two modes. With no local configuration, the server categories are taken in server
     * order, each active unless it is optional, followed by the action tiles and the special
     * category, unsorted. Otherwise the local list is merged with the server list and sorted. It
     * changes its inputs: it adds missing action tiles to localCategories and sets the active flag
     * on server Ressort objects.
     */
    private List<Ressort> generateNewCategories(List<Ressort> availableCategories, List<Ressort> localCategories) {
        List<Ressort> newConfig = new ArrayList<Ressort>();

        List<Ressort> actionTiles = createActionTiles();
        Ressort specialRessort = createSpecialRessort(mContext);
        // First run: if the server sends [News, Sport(optional)], the result is [News active,
        // Sport inactive, tiles..., special].
        if (localCategories.isEmpty()) {
            for (Ressort categorie : availableCategories) {
                categorie.setActive(!categorie.getOptional());
                newConfig.add(categorie);
            }
            newConfig.addAll(actionTiles);
            newConfig.add(specialRessort);

        } else {


            //append action Tiles
            for (Ressort actionTile : actionTiles) {
                // Tiles are matched by title only. A stored tile keeps its stored active state,
                // and a tile that is missing is appended as newly built, which means active.
                boolean hasActionTile = false;
                for (Ressort category : localCategories) {
                    if (category.getRessortTitle().equals(actionTile.getRessortTitle())) {
                        hasActionTile = true;
                        break;
                    }
                }
                if (!hasActionTile) {
                    localCategories.add(actionTile);
                }
            }

            for (Ressort category : localCategories) {

                // Local entries are kept when the server still lists them, or when they are topics
                // or action tiles. A stored special category is swapped for a freshly built one
                // that carries over only its active flag. Any other local entry the server no
                // longer lists is dropped.
                if (!availableCategories.contains(category) && !category.isTopic() && !category.isActionTile()) {
                    if (category.isSpecialRessort()) {
                        specialRessort.setActive(category.isActiveRessort());
                        newConfig.add(specialRessort);//TODO: maybe also process keywords here
                    }
                    //Category from local config does not exist on server
                } else {
                    newConfig.add(category);
                }
            }

            // Server categories not yet known locally are appended. Each is active unless it is
            // marked optional.
            for (Ressort category : availableCategories) {

                if (!localCategories.contains(category)) {
                    //New Category
                    category.setActive(!category.getOptional());
                    newConfig.add(category);
                }
            }

            newConfig = sortRessorts(newConfig,availableCategories,actionTiles);
        }


        return newConfig;
    }

    /**
     * Builds the order: all active entries in their current order, then inactive server categories
     * in server order, then inactive action tiles in tile order, then an inactive special
     * category, then inactive topics. Example: conf [A on, B off, Tile off, C on] with server
     * order [C, B, A] gives [A, C, B, Tile]. Inactive entries that fit none of these groups are
     * left out.
     */
    private List<Ressort> sortRessorts(List<Ressort> conf, List<Ressort> available,List<Ressort> actionTiles) {
        ArrayList<Ressort> ret = new ArrayList<>();

        Ressort specialRessort = null;
        //Take active ressorts first and remember an inactive special ressort
        for(Ressort actual : conf) {
            if(actual.isActiveRessort()) {
                ret.add(actual);
            }else if(actual.isSpecialRessort()) {
                specialRessort = actual;
            }
        }

        //append inactive categories in server order
        for(Ressort cat : available) {
            // indexOf returns the first element of conf that equals the server entry, or -1 if
            // there is none.
            int i = conf.indexOf(cat);
            if(i != -1) {
                Ressort actual = conf.get(i);
                if(!actual.isActiveRessort()) {
                    ret.add(actual);
                }
            }
        }

        //append action tiles
        for(Ressort cat : actionTiles) {
            for(Ressort actual : conf) {
                if(actual.isActionTile() && !actual.isActiveRessort() && actual.getRessortTitle().equals(cat.getRessortTitle())) {
                    ret.add(actual);
                    break;
                }
            }
        }

        if(specialRessort != null)
            ret.add(specialRessort);

        for(Ressort actual : conf) {
            if(actual.isTopic() && !actual.isActiveRessort()) {
                ret.add(actual);
            }
        }
        return ret;
    }

    /**
     * Returns an empty list when the actionTilesEnabled resource is false. Otherwise it returns
     * two active tiles, in this order: one whose action uses the regenRadarUrl string, and one
     * whose action carries an Intent for ReporterActivity.
     */
    private List<Ressort> createActionTiles() {
        List<Ressort> actionTiles;
        if (!mContext.getResources().getBoolean(R.bool.actionTilesEnabled)) {
            actionTiles = new ArrayList<Ressort>();
        } else {


            actionTiles = new ArrayList<Ressort>();
            Ressort regenRadarRessort = new Ressort();
            regenRadarRessort.setActionTile(true);
            regenRadarRessort.setActive(true);
            regenRadarRessort.setRessortTitle(mContext.getResources().getString(R.string.regenRadarTitle));
            regenRadarRessort.setAction(true, mContext.getResources().getString(R.string.regenRadarUrl), false, null);
            regenRadarRessort.setActionBackgroundId(R.drawable.actiontile_regen_radar);

            Ressort leserreporter = new Ressort();
            Intent lesereporterIntent = new Intent(mContext, ReporterActivity.class);
            leserreporter.setActionTile(true);
            leserreporter.setActive(true);
            leserreporter.setRessortTitle(mContext.getResources().getString(R.string.lesereporterTitle));
            leserreporter.setAction(false, null, true, lesereporterIntent);
            leserreporter.setActionBackgroundId(R.drawable.actiontile_lesereporter);

            actionTiles.add(regenRadarRessort);
            actionTiles.add(leserreporter);

        }
        return actionTiles;
    }

    /**
     * Resolves the title by resource name at runtime. getIdentifier returns 0 when the app has no
     * string of that name, and in that case the fixed default title is used. The entry always has
     * the path "specialressort" and starts active.
     */
    public static Ressort createSpecialRessort(Context context) {
        Ressort ressort = new Ressort();
        ressort.setRessortPath("specialressort");

        Resources res = context.getResources();
        int resId = res.getIdentifier("spcial_ressort_name", "string", context.getPackageName());
        String title = "Spezialressort";
        if(resId != 0) {
            title = res.getString(resId);
        }

        ressort.setRessortTitle(title);
        ressort.setActive(true);

        return ressort;
    }

    @Override
    protected void onPostExecute(List<Ressort> configuration) {
        super.onPostExecute(configuration);
        // Runs on the UI thread. doInBackground always returns a list, never null.
        mCallback.fetched(configuration);
    }

    public static interface Callback {
        public void fetched(List<Ressort> configuration);//TODO handle null
    }
}
