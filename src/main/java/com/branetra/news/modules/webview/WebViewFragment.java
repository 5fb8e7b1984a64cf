/*
 * Shows an external URL in a CustomWebView inside a retained, portrait-locked fragment. onCreate
 * takes the URL from saved state after recreation or, on first creation, from the host activity's
 * intent extra ARG_URL. onCreateView then loads it and shows the host's loading overlay.
 * onViewCreated hides the overlay, marks the activity as loaded and runs the inherited
 * template-state handling. onResume reloads the current page, and onSaveInstanceState stores the
 * URL for the next onCreate.
 */
package com.branetra.news.modules.webview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;

public class WebViewFragment extends WebFragment {
    private static final String TAG = "WebViewFragment";

    	public static final String ARG_URL = "ARG_URL";
    	private String mWebViewURL;
    	
    	public static Fragment newInstance(String externalLink) {
                WebViewFragment f = new WebViewFragment();
                Bundle args = new Bundle();
                // An empty link leaves ARG_URL out of the arguments, while a null link is still
                // stored, because "".equals(null) is false.
                if (!"".equals(externalLink)) {
             		args.putString(ARG_URL, externalLink);
                }
         	 f.setArguments(args);
    	 	 return f;
        }

        
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

         		// A saved state means recreation, so the saved URL is used and the failure flag is
         		// reset.
         		if (savedInstanceState != null) {
         			mWebViewURL = savedInstanceState.getString(ARG_URL);
         			mLoadingFailed = false;
        		} else {
         			// The URL is read from the host activity's intent; if that intent lacks
         			// ARG_URL, mWebViewURL stays unset.
         			Intent intent = getActivity().getIntent();
         			if (intent.hasExtra(ARG_URL)) {
         				mWebViewURL = intent.getStringExtra(ARG_URL);
         			}
         		}
        		// A retained instance keeps mWebViewURL and the other fields across configuration
        		// changes instead of rebuilding the fragment.
        		setRetainInstance(true);
                // Choice 1 maps to SCREEN_ORIENTATION_PORTRAIT in lockScreenRotation.
                lockScreenRotation(1);
                
        }
        
        @Override
        public void onResume() {
                super.onResume();
                // mWebView is assigned in onCreateView, which runs before onResume; getUrl is null
                // if no page has been loaded yet, so the page is reloaded instead.
                String url = mWebView.getUrl();
                if(url!=null) {
                    mWebView.loadUrl(url);
                } else {
                    mWebView.reload();
                }
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                   
            View rootView = inflater.inflate(R.layout.fragment_media, container, false);
        		mWebView = (CustomWebView) rootView.findViewById(R.id.webview);
            	initWebView();
            	mWebView.loadUrl(mWebViewURL);
                ((DialogActionBarActivity)getActivity()).showLoadingOverlay();
            return rootView;
        }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag is set before handleTemplateState so that the inherited check sees the activity
        // as ready.
        this.mActivityLoaded = true;
        ((DialogActionBarActivity)getActivity()).hideLoadingOverlay();
        handleTemplateState();
    }


    	@Override
        public void onSaveInstanceState(Bundle outState) {
    		// Saved here so the next onCreate can restore the page after recreation.
    		outState.putString(ARG_URL, mWebViewURL);
            super.onSaveInstanceState(outState);
        }
    	@Override
    	protected void initWebView() {
    		super.initWebView();
    	}

    	/**
    	 * Landscape hides the action bar and portrait shows it; any other orientation value leaves
    	 * it as it is.
    	 */
    	@Override
        public void onConfigurationChanged(Configuration newConfig) {
    	    super.onConfigurationChanged(newConfig);

    	    // Checks the orientation of the screen
    		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
    			((ActionBarActivity)getActivity()).getSupportActionBar().hide();
    		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
    			((ActionBarActivity)getActivity()).getSupportActionBar().show();
    		}
    	}

    /**
     * Choices 1 and 2 both lock to portrait; any other value, for example 0, clears the lock with
     * UNSPECIFIED.
     */
    private void lockScreenRotation(int choice) {
                switch (choice) {
                        case 1:
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                        case 2:
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                        default:
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                break;
                }

        }
}
