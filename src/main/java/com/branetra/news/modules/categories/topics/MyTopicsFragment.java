/*
 * Shows the user's hand-added topics, lets them add one from a text field and toggle or delete
 * existing ones, and saves each change into both the topic list and the full category
 * configuration. onCreate starts TopicFetchr, which loads both lists in the background and
 * installs the adapter; until that finishes, done() in the text field does nothing. Each change
 * copies mTopics into mTmpTopics and the configuration into mTmpConfiguration, edits the live
 * lists, then runs TopicSaver, which puts the copies back if saving fails. When the stored
 * configuration was empty, each change first fetches the categories through CategoriesFetcherTask
 * and goes on in its callback.
 */
package com.branetra.news.modules.categories.topics;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.BaseClearableEditText;
import com.branetra.news.basic.TopicsEditText;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.categories.MyTopicSettings;
import com.branetra.news.utils.cache.CategoriesFetcherTask;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * This fragment displays the topics a user can follow. These topics
 * are interesting terms a user adds by hand.
 */
public class MyTopicsFragment extends ListFragment {
    private static final String TAG = "MyTopicsFragment";
    //list construction stuff
    private List<Ressort> mTopics;
    // topics restored when saving fails
    private List<Ressort> mTmpTopics;
    /**
     * Copy of mCompleteConfiguration taken in addRemoveTopicToCategories just before an edit;
     * TopicSaver restores it when saving fails.
     */
    private ArrayList<Ressort> mTmpConfiguration;
    private MyTopicSettings mMyTopicSettings;
    private CategoriesSettings mCategoriesSettings;
    //separators shown while the list has topics
    private View mTopSeparator;
    private View mBottomSeparator;
    private TopicsEditText mTopicField;
    //complete category configuration the topics are added to or removed from
    private ArrayList<Ressort> mCompleteConfiguration;
    //set when the stored configuration was empty; the categories are then fetched before a topic is attached
    private AtomicBoolean mLoadCompleteConfigFromServer = new AtomicBoolean(false);
    //topic passed in via intent extra
    private String mNewTopic;
    //guards against a second delete while one is being saved
    private boolean isDeleting = false;
    /**
     * Set while a TopicSaver runs, from its background work until onPostExecute; atomic because it
     * is written off the main thread and read by onBackPressed.
     */
    private AtomicBoolean mSavingInProgress = new AtomicBoolean(false);
    private CategoriesFetcherTask mCategoriesFetcherTask;

    public static Fragment newInstance() {
        return new MyTopicsFragment();
    }

    /**
     * Stays null until TopicFetchr finishes, and is replaced by a new adapter after every save.
     */
    MyTopicsAdapter mTopicsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("EXTRA_ADD_TOPIC")) {
            // This topic is only prefilled into the text field in onCreateView; the user still has
            // to confirm it to add it.
            mNewTopic = intent.getStringExtra("EXTRA_ADD_TOPIC");
        }
        mTopics = new ArrayList<Ressort>();
        mCategoriesSettings = CategoriesSettings.getInstance(getActivity());
        mMyTopicSettings = MyTopicSettings.getInstance(getActivity());
        mTopicFetchr = new TopicFetchr();
        // The load runs once per fragment creation, and its result is appended to the empty
        // mTopics list created just above.
        mTopicFetchr.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topics, container, false);
        mTopSeparator = view.findViewById(R.id.topSeparator);
        mBottomSeparator = view.findViewById(R.id.bottomSeparator);
        mTopicField = (TopicsEditText) view.findViewById(R.id.search_bar);
        mTopicField.setOnActionListener(new BaseClearableEditText.OnActionListener() {
            @Override
            public void done() {
                // The text is kept until the stored topics and configuration have loaded.
                if (mTopicsAdapter == null) {
                    return;
                }
                addTopic();
                mTopicField.clear();
            }

            @Override
            public void canceled(boolean keyboardClosed) {
                // A cancel that only closed the keyboard keeps the screen open; any other cancel
                // finishes the activity.
                if (!keyboardClosed && getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        if (!TextUtils.isEmpty(mNewTopic)) {
            mTopicField.setText(mNewTopic);
        }
        return view;
    }

    /**
     * Builds a topic from the field text, upper-casing the first character: "berlin" becomes
     * "Berlin" with path "Themen|||Berlin". Returns false once a new topic has been queued for
     * saving, and true when the text is empty or the topic is already listed.
     */
    private boolean addTopic() {
        String input = String.valueOf(mTopicField.getText());
        if (!TextUtils.isEmpty(input)) {
            char firstChar = Character.toUpperCase(input.charAt(0));
            input = firstChar + input.substring(1);
            final Ressort newTopic = new Ressort();
            newTopic.setActive(true);
            newTopic.setSearchItem(input);
            newTopic.setTopic(true);
            newTopic.setShowTopic(true);
            newTopic.setRessortPath("Themen|||" + input);
            // Duplicate detection uses Ressort.equals; on a match nothing is added or saved.
            if (!mTopics.contains(newTopic)) {
                mTmpTopics = new ArrayList<Ressort>(mTopics);
                mTopics.add(newTopic);
                // With no stored configuration, the full category list is fetched first, so the
                // topic is attached to that list instead of to an empty one.
                if (mLoadCompleteConfigFromServer.get()) {
                    mCategoriesFetcherTask = new CategoriesFetcherTask(getActivity(), new CategoriesFetcherTask.Callback() {
                        @Override
                        public void fetched(List<Ressort> ressorts) {
                            mCompleteConfiguration = new ArrayList<Ressort>(ressorts);
                            addRemoveTopicToCategories(true, newTopic);
                        }
                    });
                    mCategoriesFetcherTask.execute();
                } else {
                    addRemoveTopicToCategories(true, newTopic);
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returning false lets the list still scroll and handle clicks after the keyboard
                // is hidden.
                return false;
            }
        });
    }

    /**
     * Callers run only after TopicFetchr or a fetch callback has set mCompleteConfiguration. A
     * topic is added at most once because of the contains check; removal also uses equality. Each
     * call starts a new TopicSaver and overwrites mTopicSaver.
     */
    private void addRemoveTopicToCategories(boolean add, Ressort topic) {
        mTmpConfiguration = new ArrayList<Ressort>(mCompleteConfiguration);
        if (add) {
            if (!mCompleteConfiguration.contains(topic)) {
                mCompleteConfiguration.add(topic);
            }
        } else {
            mCompleteConfiguration.remove(topic);
        }
        mTopicSaver = new TopicSaver();
        mTopicSaver.execute();
    }

    /**
     * Running tasks are cancelled when the fragment is destroyed, so a pause drops no load or save.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) keeps AsyncTask from running onPostExecute, so a pending load or save does
        // not touch this fragment's views after it is destroyed.
        if (mCategoriesFetcherTask != null) {
            mCategoriesFetcherTask.cancel(true);
        }
        if (mTopicFetchr != null) {
            mTopicFetchr.cancel(true);
        }
        if (mTopicSaver != null) {
            mTopicSaver.cancel(true);
        }
    }

    /**
     * Receives the toggle and delete events from the rows of MyTopicsAdapter.
     */
    private MyTopicsAdapter.OnTopicChangedListener mOnTopicChangedListener = new MyTopicsAdapter.OnTopicChangedListener() {
        @Override
        public void onChanged(final Ressort topic, final boolean checked, final int position) {
            if (getActivity() != null && mTopics != null && !mTopics.isEmpty()) {
                mTmpTopics = new ArrayList<Ressort>(mTopics);
                // The adapter has already changed the topic's flags in place, so this set only
                // stores the same object at position. checked decides add or remove: unchecking
                // removes the topic from mCompleteConfiguration while it stays in mTopics.
                mTopics.set(position, topic);
                if (mLoadCompleteConfigFromServer.get()) {
                    mCategoriesFetcherTask = new CategoriesFetcherTask(getActivity(), new CategoriesFetcherTask.Callback() {
                        @Override
                        public void fetched(List<Ressort> ressorts) {
                            mCompleteConfiguration = new ArrayList<Ressort>(ressorts);
                            addRemoveTopicToCategories(checked, topic);
                        }
                    });
                    mCategoriesFetcherTask.execute();
                } else {
                    addRemoveTopicToCategories(checked, topic);
                }
            }
        }

        @Override
        public void onDeleted(final Ressort topic, int position) {
            if (getActivity() != null && mTopics != null && !mTopics.isEmpty()) {
                // Further delete taps are ignored until TopicSaver's onPostExecute clears the
                // flag.
                if (isDeleting) {
                    return;
                }
                isDeleting = true;
                mTmpTopics = new ArrayList<Ressort>(mTopics);
                // The topic is removed by equality, not by the row position.
                mTopics.remove(topic);
                if (mTopics.isEmpty()) {
                    mTopSeparator.setVisibility(View.GONE);
                    mBottomSeparator.setVisibility(View.GONE);
                }
                // The row disappears at once; if saving then fails, TopicSaver installs a new
                // adapter over the restored list.
                mTopicsAdapter.notifyDataSetChanged();
                if (mLoadCompleteConfigFromServer.get()) {
                    mCategoriesFetcherTask = new CategoriesFetcherTask(getActivity(), new CategoriesFetcherTask.Callback() {
                        @Override
                        public void fetched(List<Ressort> ressorts) {
                            mCompleteConfiguration = new ArrayList<Ressort>(ressorts);
                            addRemoveTopicToCategories(false, topic);
                        }
                    });
                    mCategoriesFetcherTask.execute();
                } else {
                    addRemoveTopicToCategories(false, topic);
                }
            }
        }
    };

    public boolean hideKeyboard() {
        // True only when the field exists and its hideKeyboard reports that it hid the keyboard.
        return mTopicField != null && mTopicField.hideKeyboard();
    }

    /**
     * While a save runs, a dialog's first listener starts another save, and its second finishes
     * the activity only when close is set and the keyboard was just hidden. With no save running,
     * the activity finishes when close is set and no keyboard had to be hidden, so a back press
     * with the keyboard open only closes the keyboard.
     */
    public void onBackPressed(final boolean close) {
        final boolean hidden = hideKeyboard();
        if (mSavingInProgress.get()) {
            ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.saving_in_progress, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mTopicSaver = new TopicSaver();
                    mTopicSaver.execute();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (hidden && close && getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        } else if (!hidden && close) {
            getActivity().finish();
        }
    }

    /*
    * Persists the configuration and the topics.
    * */
    private class TopicSaver extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            mSavingInProgress.set(true);
            try {
                // The configuration is written before the topics, so if saving the topics throws,
                // the configuration is already stored; onPostExecute then writes back only the
                // topics.
                mCategoriesSettings.saveConfiguration(mCompleteConfiguration);
                mMyTopicSettings.saveTopics(mTopics);
            } catch (Exception e) {
                // Any exception becomes false, which sends onPostExecute down the restore path.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                //everything ok, redisplay topics
                mTopicsAdapter = new MyTopicsAdapter(MyTopicsFragment.this, mTopics, mOnTopicChangedListener);
                setListAdapter(mTopicsAdapter);
                if (mTopics != null && !mTopics.isEmpty()) {
                    mTopSeparator.setVisibility(View.VISIBLE);
                    mBottomSeparator.setVisibility(View.VISIBLE);
                }
            } else {
                //restore the previous state and tell the user it did not work
                mTopics = mTmpTopics;
                mCompleteConfiguration = mTmpConfiguration;
                try {
                    mMyTopicSettings.saveTopics(mTopics);
                } catch (JSONException jc) {
                    Log.w(TAG, "topics reset failed", jc);
                }
                mTopicsAdapter = new MyTopicsAdapter(MyTopicsFragment.this, mTopics, mOnTopicChangedListener);
                setListAdapter(mTopicsAdapter);
                DialogActionBarActivity activity = (DialogActionBarActivity) getActivity();
                if (activity != null) {
                    activity.openAlertDialog(R.string.info, R.string.topic_saving_failed);
                }
            }
            // Both guards are cleared on success and on failure alike, which allows the next
            // delete and lets back close the screen.
            isDeleting = false;
            mSavingInProgress.set(false);
        }
    }


    /*
    * Loads the stored configuration and topics.
    * */
    private class TopicFetchr extends AsyncTask<Void, Void, ArrayList<Ressort>> {

        @Override
        protected ArrayList<Ressort> doInBackground(Void... params) {
            // An empty stored configuration sets the flag that makes every later change fetch the
            // categories first.
            mCompleteConfiguration = new ArrayList<Ressort>(CategoriesSettings.getInstance(getActivity()).getConfiguration());
            mLoadCompleteConfigFromServer.set(mCompleteConfiguration.isEmpty());
            // Returns null when there are no settings or no stored topics; onPostExecute then
            // leaves mTopics empty.
            return mMyTopicSettings != null && mMyTopicSettings.getTopics() != null ? new ArrayList<Ressort>(mMyTopicSettings.getTopics()) : null;
        }

        @Override
        protected void onPostExecute(ArrayList<Ressort> ressorts) {
            super.onPostExecute(ressorts);
            if (ressorts != null) {
                mTopics.addAll(ressorts);
            }
            isDeleting = false;
            mTopicsAdapter = new MyTopicsAdapter(MyTopicsFragment.this, mTopics, mOnTopicChangedListener);
            setListAdapter(mTopicsAdapter);
            // The separators appear only when at least one topic is loaded.
            if (!mTopics.isEmpty()) {
                mTopSeparator.setVisibility(View.VISIBLE);
                mBottomSeparator.setVisibility(View.VISIBLE);
            }
        }
    }

    private TopicFetchr mTopicFetchr;
    private TopicSaver mTopicSaver;
}
