// Stand-in for the cardslib library (no registry serves it): a card header.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {
    protected Context context;
    protected int innerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        this.context = context;
        this.innerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setupInnerViewElements(View view) {
    }

    public int getInnerLayout() {
        return innerLayout;
    }
}
