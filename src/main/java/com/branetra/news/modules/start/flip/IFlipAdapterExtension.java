/*
 * One callback per shown page, given the page's position and its view.
 */
package com.branetra.news.modules.start.flip;

import android.view.View;

/**
 * Implemented by adapters of a FlipView that need to touch a page each time it is shown.
 */
public interface IFlipAdapterExtension {

	void updateView(int position, View convertView);
}
