/*
 * Base activity that inflates a one-container layout and puts the subclass's fragment into it. It
 * also offers optional up navigation, which simply finishes the activity.
 */
package com.branetra.basic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

/**
 * Activity with an action bar that hosts a single fragment. Subclasses return the fragment from
 * createFragment(); it is added once into R.id.fragmentContainer. After a re-creation the
 * fragment manager restores the old fragment and createFragment() is not called again. Up, where a
 * host shows it with showUpButton(), closes the screen.
 */
public abstract class SingleFragmentActionBarActivity extends DialogActionBarActivity {
	private static final String TAG = "SingleFragmentActionBarActivity";

	/**
	 * @return the fragment shown by this activity
	 */
	public abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_single_fragment);

		FragmentManager fm = getSupportFragmentManager();
		// Looked up after super.onCreate, which restores saved fragments, so a restored fragment
		// is found here and no second copy is added on rotation.
		Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

		if (fragment == null) {
			// A null fragment leaves the container empty, and only a warning is logged.
			fragment = createFragment();

			if (fragment != null) {
				fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
			} else {
				Log.w(TAG, "createFragment() returned no fragment");
			}
		}
	}

	/**
	 * Shows the up button in the action bar; up closes this screen.
	 */
	protected void showUpButton() {
		// Call only where the theme provides an action bar, since the result of
		// getSupportActionBar() is used directly.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// finish() goes back to whatever screen lies below in the task, not to a declared
			// parent.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
