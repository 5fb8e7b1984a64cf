/*
 * Integer section ids that MainActivity switches on to pick the screen, title and authorization
 * check for a navigation choice. All ids are distinct, SECTION_START is 0 and three are negative.
 */
package com.branetra.news;

/**
 * This interface contains the section ids of the navigation items.
 */
public interface NavigationItems {

	/**
	 * While this is the current section, the menu key does not toggle the drawer; article opens
	 * are checked against it.
	 */
	public static final int SECTION_ARTICLE = -1;

	public static final int SECTION_WEATHER = -2;

	public static final int SECTION_GASTRO = -7;

	public static final int SECTION_START = 0;

	public static final int SECTION_CATEGORIES = 1;

	public static final int SECTION_FAVOURITES = 2;

	public static final int SECTION_ABO = 3;

	public static final int SECTION_HELP = 4;

	public static final int SECTION_E_PAPER = 6;

	public static final int SECTION_MEDIA = 7;

	public static final int SECTION_REPORTER = 8;

	public static final int SECTION_LIST = 13;
	
	public static final int SECTION_OFFLINE = 10;

	public static final int SECTION_FONT = 12;

	public static final int SECTION_PUSH = 11;

	public static final int SECTION_IMPRESS = 16;

	public static final int SECTION_AGB = 17;

	public static final int SECTION_DATA_PRIVACY = 18;

	public static final int SECTION_ABOUT = 19;

}
