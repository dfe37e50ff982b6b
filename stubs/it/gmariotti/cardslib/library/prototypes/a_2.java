// Stand-in for the cardslib library (no registry serves it): a card with a header and a list of rows.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;
import java.util.List;

public abstract class a_2 extends b_2 {
    protected i header;
    protected List<c> rows;
    protected boolean useEmptyView;

    public a_2(Context context) {
        super(context);
    }

    protected abstract i a();

    protected abstract void b();

    protected abstract List<c> c();

    public abstract View a(c row, View view);

    public abstract int d();

    public void A() {
        b();
        header = a();
        rows = c();
    }

    protected void a(boolean useEmptyView) {
        this.useEmptyView = useEmptyView;
    }

    public i getCardHeader() {
        return header;
    }

    public List<c> getRows() {
        return rows;
    }

    public interface c {
    }

    public interface d {
        void a(c row);
    }

    public static class a_3 implements c {
        protected b_2 parentCard;
        protected d listener;

        public a_3(b_2 parentCard) {
            this.parentCard = parentCard;
        }

        public void a(d listener) {
            this.listener = listener;
        }

        public d getOnItemClickListener() {
            return listener;
        }
    }
}
