/*
 * Stand-in for the over-flip mode enum of the outside flip view library (se.emilsjolander.flipview),
 * which no registry serves. Written from the app's callers, which only use GLOW: pulling past the
 * first or last page draws the platform's edge glow (android.widget.EdgeEffect).
 */
package se.emilsjolander.flipview;

public enum OverFlipMode {
    /**
     * Only GLOW here, unlike the library's enum, which also has RUBBER_BAND.
     */
    GLOW
}
