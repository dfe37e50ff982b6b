// Stand-in for the cardslib library (no registry serves it): a view that renders a card's header and rows.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

/**
 * Vertical LinearLayout that, on each setCard or replaceCard, clears itself, inflates the card's
 * header layout and one child layout per row, and wires each DefaultListObject's listener as its
 * click handler.
 */
public class CardViewNative extends LinearLayout {
    private CardWithList card;

    public CardViewNative(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setCard(CardWithList card) {
        this.card = card;
        render();
    }

    public CardWithList getCard() {
        return card;
    }

    public void replaceCard(CardWithList card) {
        setCard(card);
    }

    private void render() {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = card.getCardHeader();
        View headerView = inflater.inflate(header.getInnerLayout(), this, false);
        header.setupInnerViewElements(headerView);
        addView(headerView);
        for (CardWithList.ListObject row : card.getRows()) {
            View view = inflater.inflate(card.getChildLayoutId(), this, false);
            card.setupChildView(row, view);
            if (row instanceof CardWithList.DefaultListObject && ((CardWithList.DefaultListObject) row).getOnItemClickListener() != null) {
                CardWithList.OnItemClickListener listener = ((CardWithList.DefaultListObject) row).getOnItemClickListener();
                view.setOnClickListener(v -> listener.onItemClick(row));
            }
            addView(view);
        }
    }
}
