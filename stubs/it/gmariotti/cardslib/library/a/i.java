// Stand-in for the cardslib library (no registry serves it): a card header.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

public class i {
    protected Context context;
    protected int innerLayout;
    protected String A;

    public i(Context context, int innerLayout) {
        this.context = context;
        this.innerLayout = innerLayout;
    }

    public void a(String title) {
        A = title;
    }

    public void a(View view) {
    }

    public int getInnerLayout() {
        return innerLayout;
    }
}
