// Stand-in for the cardslib library (no registry serves it): a card.
package it.gmariotti.cardslib.library.a;

import android.content.Context;

public class b_2 {
    protected Context context;

    public b_2(Context context) {
        this.context = context;
    }

    public Context m() {
        return context;
    }
}
