// Stand-in for the cardslib library (no registry serves it): a view that renders a card's header and rows.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import it.gmariotti.cardslib.library.a.i;
import it.gmariotti.cardslib.library.prototypes.a_2;

public class CardViewNative extends LinearLayout {
    private a_2 card;

    public CardViewNative(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setCard(a_2 card) {
        this.card = card;
        render();
    }

    public a_2 getCard() {
        return card;
    }

    public void a(a_2 card) {
        setCard(card);
    }

    private void render() {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        i header = card.getCardHeader();
        View headerView = inflater.inflate(header.getInnerLayout(), this, false);
        header.a(headerView);
        addView(headerView);
        for (a_2.c row : card.getRows()) {
            View view = inflater.inflate(card.d(), this, false);
            card.a(row, view);
            if (row instanceof a_2.a_3 && ((a_2.a_3) row).getOnItemClickListener() != null) {
                a_2.d listener = ((a_2.a_3) row).getOnItemClickListener();
                view.setOnClickListener(v -> listener.a(row));
            }
            addView(view);
        }
    }
}
