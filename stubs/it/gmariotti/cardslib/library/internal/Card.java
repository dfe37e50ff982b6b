// Stand-in for the cardslib library (no registry serves it): a card.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    protected Context context;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
