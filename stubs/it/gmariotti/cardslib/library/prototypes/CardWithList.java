// Stand-in for the cardslib library (no registry serves it): a card with a header and a list of rows.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import java.util.List;

/**
 * Abstract card: init() calls initCard, then stores what initCardHeader and initChildren return,
 * which getCardHeader and getRows then give out; DefaultListObject rows only hold a click
 * listener.
 */
public abstract class CardWithList extends Card {
    protected CardHeader header;
    protected List<ListObject> rows;
    protected boolean useEmptyView;

    public CardWithList(Context context) {
        super(context);
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(ListObject row, View view);

    public abstract int getChildLayoutId();

    public void init() {
        initCard();
        header = initCardHeader();
        rows = initChildren();
    }

    protected void setUseEmptyView(boolean useEmptyView) {
        this.useEmptyView = useEmptyView;
    }

    public CardHeader getCardHeader() {
        return header;
    }

    public List<ListObject> getRows() {
        return rows;
    }

    public interface ListObject {
    }

    public interface OnItemClickListener {
        void onItemClick(ListObject row);
    }

    public static class DefaultListObject implements ListObject {
        protected Card parentCard;
        protected OnItemClickListener listener;

        public DefaultListObject(Card parentCard) {
            this.parentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }
}
