package app.analytics;

import com.galsatro.callerid.R;

/**
 * Attribute sets read with obtainStyledAttributes.
 */
public class StyleAttrs {
    /**
     * The compound drawables of SupportVectorDrawablesButton: bottom, end, start, top (indices 0 to 3).
     */
    public static int[] attrIdsSecondary = R.styleable.SupportVectorDrawablesButton;
}
