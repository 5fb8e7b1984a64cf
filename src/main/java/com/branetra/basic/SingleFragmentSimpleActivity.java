/*
 * Hosts one fragment supplied by the subclass in a plain layout on top of DialogSimpleActivity,
 * with no action bar and no up handling.
 */
package com.branetra.basic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

/**
 * Activity without an action bar that hosts a single fragment. Subclasses return the fragment
 * from createFragment(); it is added once into R.id.fragmentContainer. After a re-creation the
 * fragment manager restores the old fragment and createFragment() is not called again.
 */
public abstract class SingleFragmentSimpleActivity extends DialogSimpleActivity
{
	private static final String TAG = "SingleFragmentSimpleActivity";

	/**
	 * @return the fragment shown by this activity
	 */
	public abstract Fragment createFragment();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_single_fragment );

		final FragmentManager fm = getSupportFragmentManager();
		// Runs after super.onCreate has restored saved fragments, which is what lets a restored
		// fragment be found here instead of being created twice.
		Fragment fragment = fm.findFragmentById( R.id.fragmentContainer );

		if ( fragment == null )
		{
			fragment = createFragment();

			if ( fragment != null )
			{
				// commit() is asynchronous, so the fragment is attached after onCreate returns,
				// not on this line.
				fm.beginTransaction().add( R.id.fragmentContainer, fragment ).commit();
			}
			else
			{
				Log.w( TAG, "createFragment() returned no fragment" );
			}
		}
	}
}
