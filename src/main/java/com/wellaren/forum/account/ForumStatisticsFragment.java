/*
 * Shows the statistics of one forum session as a themed card list, loaded through a
 * BackgroundTask. The fragment reads the session id from its arguments and fetches the cached
 * session. It hides both the card and the empty view, then starts a StatisticsLoadTask. The
 * refresh menu item and an activity result with request code 111 start another task. The task's
 * result handler turns each non-null count into a formatted label/value pair, builds a
 * StatisticsCard from those pairs and shows either the card or the empty view, then fades out the
 * progress bar.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.LabelValue;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.helper.ColorUtils;
import com.wellaren.core.ErrorLogger;
import com.wellaren.manager.ForumCache;
import com.wellaren.util.BackgroundTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.socialblade.youtube.real.time.R;

import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

    /** Argument key for module id. */
    protected static final String ARG_MODULE_ID = "ARG_MODULE_ID";

    /** Application context. */
    protected ApplicationContext appContext;

    /**
     * Current module id.
     */
    protected long moduleId;

    /**
     * Looked up from forumCache before the first task runs; fetchStatistics reads its config, so
     * it must be set before any task is executed.
     */
    private ForumSession module;
    /**
     * Whether this view already holds a card decides between setCard and replaceCard in
     * onTaskResult.
     */
    private CardViewNative statisticsCard;
    private TextView emptyView;
    /**
     * The most recently started task; the refresh handler checks its status so that a new load
     * starts only after the previous one finished.
     */
    private StatisticsLoadTask statisticsTask;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the refresh item does not appear.
        setHasOptionsMenu(true);

        // The application object must be an ApplicationContext, or this cast throws
        // ClassCastException.
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Only the exact string "DARK" selects the dark layout; any other value falls to the light
        // one, while a null color value throws NullPointerException here.
        if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        }
        return inflater.inflate(R.layout.forum_statistics_light, null);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The id is read before the session lookup and the task start below, both of which depend
        // on it.
        this.moduleId = getArguments().getLong(ARG_MODULE_ID);
        this.module = this.appContext.forumCache.getSession(this.moduleId);

        // Views are found through the activity's hierarchy, so these ids must be unique within the
        // whole activity.
        this.statisticsCard = getActivity().findViewById(R.id.card_statistics_stats);
        // Both views stay hidden until onTaskResult decides which one to show.
        this.statisticsCard.setVisibility(View.GONE);
        this.emptyView = getActivity().findViewById(R.id.empty);
        this.emptyView.setVisibility(View.GONE);

        this.statisticsTask = new StatisticsLoadTask();
        this.statisticsTask.execute(new Void[0]);
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        // Color.parseColor throws on an unparseable color string; the exception is logged and the
        // item keeps the icon from the menu resource.
        try {
            final MenuItem item = menu.findItem(R.id.menu_refresh);
            int iconColor = ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor));
            // Only an exact white contrast color gets the white icon; every other result uses the
            // black one.
            if (iconColor == Color.WHITE) {
                item.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                item.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A task that is still pending or running blocks a new one, so repeated taps
                // during a load are ignored.
                if (this.statisticsTask == null || this.statisticsTask.status == BackgroundTask.TaskStatus.FINISHED) {
                    this.statisticsTask = new StatisticsLoadTask();
                    this.statisticsTask.execute(new Void[0]);
                }
                break;
        }
        // Every item, refresh included, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This reload ignores resultCode and does not check whether a task is already running.
        if (requestCode == 111) {
            this.statisticsTask = new StatisticsLoadTask();
            this.statisticsTask.execute(new Void[0]);
        }
    }

    /**
     * Statistics card.
     */
    public final class StatisticsCard extends CardWithList {

        /**
         * Must be assigned before init(), because initChildren iterates it and a null list would
         * throw.
         */
        List<LabelValue> statistics;
        private List<CardWithList.ListObject> rows;

        public StatisticsCard(final Context context) {
            super(context);
        }

        @Override
        protected it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            final StatisticsCardHeader header = new StatisticsCardHeader(this.getContext());
            header.setTitle(ForumStatisticsFragment.this.getString(R.string.statistics));
            return header;
        }

        @Override
        protected void initCard() {
            // The fragment only builds this card when at least one statistic exists, so the card
            // needs no empty view of its own.
            this.setUseEmptyView(false);
        }

        @Override
        protected List<CardWithList.ListObject> initChildren() {
            this.rows = new ArrayList<CardWithList.ListObject>();
            // One row per pair, in list order, each with the same list icon.
            for (LabelValue s : this.statistics) {
                final StatisticsRow row = new StatisticsRow(this);
                row.label = s.label;
                row.value = s.value;
                row.iconRes = R.drawable.ic_view_list_grey600_18dp;
                this.rows.add(row);
            }

            return this.rows;
        }

        @Override
        public View setupChildView(final CardWithList.ListObject cardRow, final View convertView) {
            final TextView labelView = convertView.findViewById(R.id.row_label);
            final TextView valueView = convertView.findViewById(R.id.row_value);
            final ImageView icon = convertView.findViewById(R.id.icon);
            final StatisticsRow row = (StatisticsRow) cardRow;

            labelView.setText(row.label);
            // Long values are cut for the row. A 25-character value shows as its first 19
            // characters plus "...", 22 characters in all. A value of exactly 20 characters is
            // shown whole. Clicking the row toasts the full value.
            if (row.value.length() > 20)
            {
                valueView.setText(row.value.substring(0, 19) + "...");
            }
            else
            {
                valueView.setText(row.value);
            }
            icon.setImageResource(row.iconRes);
            // Every icon gets the same tint, at alpha 200 out of 255.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        public int getChildLayoutId() {
            // Row layouts follow the same theme test as the fragment layout.
            if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        /**
         * Statistics card row.
         */
        public final class StatisticsRow extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRow(final it.gmariotti.cardslib.library.internal.Card parent) {
                super(parent);
                // The toast shows row.value untruncated, so a value shortened in setupChildView
                // can still be read in full.
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(final CardWithList.ListObject cardRow) {
                        final StatisticsRow row = (StatisticsRow) cardRow;
                        Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        /**
         * Custom header for {@link StatisticsCard}.
         */
        public final class StatisticsCardHeader extends it.gmariotti.cardslib.library.internal.CardHeader {
            public String imageUrl;

            public StatisticsCardHeader(final Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(final View view) {
                if (view != null) {
                    // load thumbnail
                    final SimpleDraweeView thumbnail = view.findViewById(R.id.card_header_ico);
                    if (thumbnail != null) {
                        // A null or empty URL hides the thumbnail rather than leaving an empty
                        // image slot.
                        if (TextUtils.isEmpty(this.imageUrl)) {
                            thumbnail.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it; animated images
                                // do not start on their own. A failure is logged and leaves the
                                // thumbnail as it was.
                                thumbnail.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.imageUrl)).build())
                                        .setOldController(thumbnail.getController())
                                        .setAutoPlayAnimations(false).build());
                            } catch (final Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    // set title text
                    final TextView tvTitle = view.findViewById(R.id.card_header_title);
                    if (tvTitle != null) {
                        // mTitle holds the string set in initCardHeader.
                        tvTitle.setText(this.mTitle);

                        if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                            tvTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            tvTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

    /**
     * Statistics load task.
     */
    private final class StatisticsLoadTask extends BackgroundTask {
        @Override
        protected Object runInBackground() {
            return fetchStatistics();
        }

        @Override
        protected void onTaskResult(final Object param) {
            // Unchecked cast of runInBackground's result; null is possible because fetchStatistics
            // returns null when it catches an exception.
            final ForumCache.Result<ForumStatistics> loaderData = (ForumCache.Result<ForumStatistics>) param;

            // A detached fragment can no longer call getString or safely touch its views, so the
            // result is dropped.
            if (!isAdded()) {
                return;
            }

            // Success needs a non-null result, its success flag and non-null data; anything else
            // takes the failure branch below.
            if (loaderData != null && loaderData.success && loaderData.data != null) {
                // Uses the default locale's pattern with grouping, so in an English locale 1234567
                // becomes "1,234,567".
                final DecimalFormat df = new DecimalFormat();
                final List<LabelValue> statistics = new ArrayList<LabelValue>();
                // Each of the six counts is optional; null ones are skipped, and the rest keep
                // this fixed order on the card.
                if (loaderData.data.totalThreads != null) {
                    final LabelValue s = new LabelValue();
                    s.label = getString(R.string.total_threads);
                    s.value = df.format(loaderData.data.totalThreads);
                    statistics.add(s);
                }
                if (loaderData.data.totalPosts != null) {
                    final LabelValue s = new LabelValue();
                    s.label = getString(R.string.total_posts);
                    s.value = df.format(loaderData.data.totalPosts);
                    statistics.add(s);
                }
                if (loaderData.data.totalMembers != null) {
                    final LabelValue s = new LabelValue();
                    s.label = getString(R.string.total_members);
                    s.value = df.format(loaderData.data.totalMembers);
                    statistics.add(s);
                }
                if (loaderData.data.activeMembers != null) {
                    final LabelValue s = new LabelValue();
                    s.label = getString(R.string.active_members);
                    s.value = df.format(loaderData.data.activeMembers);
                    statistics.add(s);
                }
                if (loaderData.data.totalOnline != null) {
                    final LabelValue s = new LabelValue();
                    s.label = getString(R.string.total_online);
                    s.value = df.format(loaderData.data.totalOnline);
                    statistics.add(s);
                }
                if (loaderData.data.guestOnline != null) {
                    final LabelValue s = new LabelValue();
                    s.label = getString(R.string.guest_online);
                    s.value = df.format(loaderData.data.guestOnline);
                    statistics.add(s);
                }

                // Data that arrived but held no counts at all shows the empty view, the same as a
                // failure but without a toast.
                if (statistics.size() > 0) {
                    final StatisticsCard card = new StatisticsCard(appContext);
                    card.statistics = statistics;
                    card.init();

                    // The first load attaches the card with setCard; once the view holds a card,
                    // later loads go through replaceCard instead.
                    if (ForumStatisticsFragment.this.statisticsCard.getCard() == null) {
                        ForumStatisticsFragment.this.statisticsCard.setCard(card);
                    } else {
                        ForumStatisticsFragment.this.statisticsCard.replaceCard(card);
                    }
                    ForumStatisticsFragment.this.statisticsCard.setVisibility(View.VISIBLE);
                    ForumStatisticsFragment.this.emptyView.setVisibility(View.GONE);
                } else {
                    ForumStatisticsFragment.this.statisticsCard.setVisibility(View.GONE);
                    ForumStatisticsFragment.this.emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // On failure the card is hidden even if an earlier load had filled it; a toast
                // appears only for a non-empty message.
                ForumStatisticsFragment.this.statisticsCard.setVisibility(View.GONE);
                ForumStatisticsFragment.this.emptyView.setVisibility(View.VISIBLE);
                if (loaderData != null && loaderData.message != null && loaderData.message.length() > 0) {
                    Toast.makeText(getActivity(), loaderData.message, Toast.LENGTH_LONG).show();
                }
            }

            // animate and hide progressbar
            try {
                // Without a view there is nothing to animate, and the progress bar is left as it
                // was.
                if (getView() != null) {
                    final ProgressBar progress = getView().findViewById(R.id.progress);
                    final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    // The listener sets the bar to GONE when the fade ends; a view animation alone
                    // does not change visibility, so the bar would show again afterwards.
                    animation.setAnimationListener(new ProgressAnimationListener(progress));
                    progress.startAnimation(animation);
                }
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Returns the cache's statistics result for moduleId, or null if loading the config or the
         * statistics throws.
         */
        private ForumCache.Result<ForumStatistics> fetchStatistics() {
            try {
                // A session without config has it loaded here first, on the background thread. Any
                // exception is logged and null returned, which onTaskResult treats as a failure.
                if (ForumStatisticsFragment.this.module.config == null) {
                    ForumStatisticsFragment.this.appContext.forumCache.loadConfig(ForumStatisticsFragment.this.moduleId);
                }
                return ForumStatisticsFragment.this.appContext.forumCache.getStatistics(ForumStatisticsFragment.this.moduleId);
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        protected void showLoading() {
            try {
                // If getView() is null, the NullPointerException is caught and logged, and no
                // progress bar is shown.
                final ProgressBar progress = getView().findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Cancelling leaves the views and the progress bar as they were.
         */
        @Override
        protected void onTaskCancelled() {

        }
    }

    /**
     * Animation listener that hides the progress bar when the animation ends.
     */
    final class ProgressAnimationListener implements Animation.AnimationListener {

        /**
         * Progress bar to hide.
         */
        private ProgressBar progressBar;

        /**
         * Constructor of ProgressAnimationListener.
         *
         * @param progressBar Progress bar.
         */
        public ProgressAnimationListener(final ProgressBar progressBar) {
            // Kept until onAnimationEnd, the only callback here that acts.
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(final Animation animation) {

        }

        @Override
        public void onAnimationRepeat(final Animation animation) {

        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

    }
}
