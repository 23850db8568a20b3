/*
 * Inflates a two-line list row with a coloured circle behind a one-character indicator. Both
 * constructors store the context and then call init(), which inflates the layout and looks up the
 * public child views. The second constructor fills those views with the two texts and the
 * character, and sets the circle's fill to the tag colour. Any later change to the views must come
 * after init() has run, since the fields are null until then.
 */
package com.evvelia.goons.widget;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvelia.goons.R;

public class TwoLinerListItemView extends RelativeLayout {
    public TextView detailPrimary;
    public TextView detailSecondary;
    public TextView indicator;
    public CircleView indicatorBackground;
    public RelativeLayout root;
    /**
     * Stored before init() in both constructors, because init() inflates the layout with it.
     */
    Context context;

    public TwoLinerListItemView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TwoLinerListItemView(Context context, String detailPrimary, String detailSecondary, char indicatorChar, int tagColor) {
        super(context);
        this.context = context;
        init();
        this.detailPrimary.setText(detailPrimary);
        this.detailSecondary.setText(detailSecondary);
        // As a String: a char would widen to int and be taken for a string resource id.
        this.indicator.setText(String.valueOf(indicatorChar));
        this.indicatorBackground.setFill(tagColor);
    }

    /**
     * Binds the fields by id, so each id must exist in two_liner_list_item with the matching view
     * type, or the cast fails.
     */
    void init() {
        inflate(context, R.layout.two_liner_list_item, this);
        root = (RelativeLayout) findViewById(R.id.two_linear_root);
        detailPrimary = (TextView) findViewById(R.id.two_liner_detail_primary);
        detailSecondary = (TextView) findViewById(R.id.two_liner_detail_secondary);
        indicator = (TextView) findViewById(R.id.two_llner_indicator);
        indicatorBackground = (CircleView) findViewById(R.id.two_liner_indicator_background);
    }
}
