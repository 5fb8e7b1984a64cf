/*
 * Gives each purchase stage a base number, and code(id) adds id to it and returns the sum as text;
 * for example, ERROR_STATE_PURCHASE_DONE.code(5) yields "135".
 */
package com.branetra.auth.erasmo;

public enum ErrorCode {
    ERROR_STATE_PURCHASE_INIT(110),
    ERROR_STATE_PURCHASE_STARTED(120),
    ERROR_STATE_PURCHASE_DONE(130),
    ERROR_STATE_PURCHASE_PASS_CHECK_IN(140),
    ERROR_STATE_PURCHASE_CONSUME(150),
    ERROR_STATE_PURCHASE_TRACK(160);

    private final int completeState;
    ErrorCode(int completeState) {
        this.completeState = completeState;
    }

    /**
     * Bases are 10 apart, so an id of 10 or more lands in the next stage's range:
     * ERROR_STATE_PURCHASE_INIT.code(10) gives "120", the same as
     * ERROR_STATE_PURCHASE_STARTED.code(0).
     */
    public String code(int id) {
            return Integer.toString(completeState + id);
    }
}
