/*
 * Stand-in for the hit builder of Google Analytics v3 (com.google.analytics.tracking.android),
 * which no registry serves. Builds a hit as a map of field keys (see Fields) to values; a null
 * value leaves its field out.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mFields = new HashMap<String, String>();

    public MapBuilder() {
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set(Fields.HIT_TYPE, "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder()
                .set(Fields.HIT_TYPE, "event")
                .set(Fields.EVENT_CATEGORY, category)
                .set(Fields.EVENT_ACTION, action)
                .set(Fields.EVENT_LABEL, label)
                .set(Fields.EVENT_VALUE, value == null ? null : Long.toString(value));
    }

    public static MapBuilder createTransaction(String transactionId, String affiliation,
                                               Double revenue, Double tax, Double shipping,
                                               String currencyCode) {
        return new MapBuilder()
                .set(Fields.HIT_TYPE, "transaction")
                .set(Fields.TRANSACTION_ID, transactionId)
                .set(Fields.TRANSACTION_AFFILIATION, affiliation)
                .set(Fields.TRANSACTION_REVENUE, revenue == null ? null : Double.toString(revenue))
                .set(Fields.TRANSACTION_TAX, tax == null ? null : Double.toString(tax))
                .set(Fields.TRANSACTION_SHIPPING, shipping == null ? null : Double.toString(shipping))
                .set(Fields.CURRENCY_CODE, currencyCode);
    }

    public static MapBuilder createItem(String transactionId, String name, String sku,
                                        String category, Double price, Long quantity,
                                        String currencyCode) {
        return new MapBuilder()
                .set(Fields.HIT_TYPE, "item")
                .set(Fields.TRANSACTION_ID, transactionId)
                .set(Fields.ITEM_NAME, name)
                .set(Fields.ITEM_SKU, sku)
                .set(Fields.ITEM_CATEGORY, category)
                .set(Fields.ITEM_PRICE, price == null ? null : Double.toString(price))
                .set(Fields.ITEM_QUANTITY, quantity == null ? null : Long.toString(quantity))
                .set(Fields.CURRENCY_CODE, currencyCode);
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        return new MapBuilder()
                .set(Fields.HIT_TYPE, "exception")
                .set(Fields.EX_DESCRIPTION, description)
                .set(Fields.EX_FATAL, fatal == null ? null : (fatal ? "1" : "0"));
    }

    /** Sets a field; a null value removes it. */
    public MapBuilder set(String key, String value) {
        if (key != null) {
            if (value == null) {
                mFields.remove(key);
            } else {
                mFields.put(key, value);
            }
        }
        return this;
    }

    public String get(String key) {
        return mFields.get(key);
    }

    /** A copy of the fields set so far. */
    public Map<String, String> build() {
        return new HashMap<String, String>(mFields);
    }
}
