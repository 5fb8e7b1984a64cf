/*
 * Stand-in for the hit field names of Google Analytics v3 (com.google.analytics.tracking.android),
 * which no registry serves. The keys are the parameter names of the analytics measurement protocol,
 * each with the "&" prefix of a hit parameter.
 */
package com.google.analytics.tracking.android;

public final class Fields {

    public static final String HIT_TYPE = "&t";
    public static final String TRACKING_ID = "&tid";
    public static final String SCREEN_NAME = "&cd";

    public static final String EVENT_CATEGORY = "&ec";
    public static final String EVENT_ACTION = "&ea";
    public static final String EVENT_LABEL = "&el";
    public static final String EVENT_VALUE = "&ev";

    public static final String TRANSACTION_ID = "&ti";
    public static final String TRANSACTION_AFFILIATION = "&ta";
    public static final String TRANSACTION_REVENUE = "&tr";
    public static final String TRANSACTION_TAX = "&tt";
    public static final String TRANSACTION_SHIPPING = "&ts";
    public static final String CURRENCY_CODE = "&cu";

    public static final String ITEM_NAME = "&in";
    public static final String ITEM_SKU = "&ic";
    public static final String ITEM_CATEGORY = "&iv";
    public static final String ITEM_PRICE = "&ip";
    public static final String ITEM_QUANTITY = "&iq";

    public static final String EX_DESCRIPTION = "&exd";
    public static final String EX_FATAL = "&exf";

    private Fields() {
    }

    /** Key of the custom dimension with the given index (1 or more). */
    public static String customDimension(int index) {
        if (index < 1) {
            throw new IllegalArgumentException("custom dimension index must be 1 or more: " + index);
        }
        return "&cd" + index;
    }
}
