/*
 * Shows a forum's account screen as two card lists: one with sign-in, sign-up, messaging, profile
 * and sign-out rows chosen from the session state, and one with forum-wide people and statistics
 * rows. The fragment looks up the forum session by the module id in its arguments, hides both
 * cards and starts LoadAccountTask, which loads the forum config and user in the background and
 * then rebuilds both cards and fades out the progress bar. Tapping a row opens a forum activity
 * with the module id as an extra. Sign-out clears the session's user and stored token, then
 * ClearCacheTask empties that forum's cache and starts a new load. The inner cards read the
 * fragment's module, moduleId and appContext, so onActivityCreated must have run before any card
 * is built.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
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

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.web.BaseFragment;
import com.wellaren.helper.ColorUtils;
import com.wellaren.core.ErrorLogger;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.util.BackgroundTask;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.socialblade.youtube.real.time.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own search listener; only a submitted query acts, while text changes and
 * close return false so the SearchView keeps its default handling.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
	/**
	 * Host views for the two card lists; each load swaps in freshly built cards instead of
	 * changing the old ones.
	 */
	private CardViewNative accountCard;
	private CardViewNative forumCard;
	/**
	 * Latest account load; the refresh action checks its status so a second load is not started
	 * while one is still running.
	 */
	private LoadAccountTask loadTask;
	protected ApplicationContext appContext;
	/**
	 * Forum id read from the fragment arguments; it is also passed as "ARG_MODULE_ID" to every
	 * activity opened from here.
	 */
	protected long moduleId;
	/**
	 * Session for this forum, shared by the cards and both tasks; it stays null until
	 * onActivityCreated runs.
	 */
	private ForumSession module;
	private SearchView searchView;
	/**
	 * Set only in onCreateOptionsMenu; onQueryTextSubmit dereferences it, so a query can only
	 * arrive after the menu exists.
	 */
	protected MenuItem searchItem = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call the fragment would not receive onCreateOptionsMenu, and the search and
		// refresh items would not be set up.
		this.setHasOptionsMenu(true);
		// The application object must be an ApplicationContext, since the theme, forum cache and
		// preferences are all reached through it.
		this.appContext = (ApplicationContext)this.getActivity().getApplicationContext();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the exact string "DARK" picks the dark layout; any other theme value gets the light
		// one.
		if(appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
			return inflater.inflate(R.layout.forum_account_dark, null);
		return inflater.inflate(R.layout.forum_account_light, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A missing argument reads as 0 from the Bundle, so the session lookup below would then
		// use id 0.
		this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");
		this.module = this.appContext.forumCache.getSession(this.moduleId);
		
		// The card views are looked up through the activity rather than the fragment's view, so
		// the activity's layout must contain these ids.
		this.accountCard = this.getActivity().findViewById(R.id.card_account);
		// Both cards stay hidden until LoadAccountTask has built their contents, so empty cards
		// never flash on screen.
		this.accountCard.setVisibility(View.GONE);
		this.forumCard = this.getActivity().findViewById(R.id.card_forum);
		this.forumCard.setVisibility(View.GONE);
		
        // First load; later loads come from the refresh item, request code 111 or the end of a
        // sign-out.
        loadTask = new LoadAccountTask();
        loadTask.execute(new Void[] {});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        
        try
        {
        	// The refresh item only gets a tinted icon inside the search-visible branch below;
        	// otherwise its icon is left as the menu defines it.
        	MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            
            //search icon
            this.searchItem = menu.findItem(R.id.menu_search);
        	// Search is offered only when the host is a MainActivity and the forum either lets
        	// guests search or has a signed-in user.
        	if ((this.module.isGuestSearchEnabled() || this.module.isSignedIn()) && this.getActivity() instanceof MainActivity)
        	{
        		this.searchItem.setVisible(true);
        		
        		// The SearchView setup has its own try, so a failure here is logged and the icons
        		// below are still tinted.
        		searchView = (SearchView) searchItem.getActionView();
        		try
        		{        	                              
        			searchView.setIconifiedByDefault(true);
        	        searchView.setQueryHint(this.getString(R.string.search_hint));

    			   SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
    			   // Without a SearchManager no searchable info is attached, but the query
    			   // listener below still handles submits.
    			   if(searchManager != null)
    			   {
    			       // The searchable info is resolved from the host activity's component, so
    			       // that activity's search configuration applies.
    			       SearchableInfo info = searchManager.getSearchableInfo(this.getActivity().getComponentName());
    			       searchView.setSearchableInfo(info);
    			   }
        	        
        	        searchView.setOnQueryTextListener(this);
        	        searchView.setOnCloseListener(this);
        		}
        		catch(Exception ex)
        		{
        			ErrorLogger.log(ex);
        		}

        		// The icon colour follows the contrast of the action bar colour: when the helper
        		// returns WHITE, white icons are used, and any other result picks black. A colour
        		// string that Color.parseColor cannot read throws, and the outer catch logs it.
        		if (ColorUtils.getContrastColor(Color.parseColor(this.appContext.themeManager.theme.ActionBarBgColor)) == Color.WHITE)
        		{
        			refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
        			searchItem.setIcon(R.drawable.ic_search_white_24dp);
        		}
        		else
        		{
        			refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
        			searchItem.setIcon(R.drawable.ic_search_black_24dp);
        		}
        	}
        	else
        	{
        		// Guests on forums without guest search, and hosts that are not a MainActivity,
        		// see no search item.
        		this.searchItem.setVisible(false);
        	}        	
        }
        catch(Exception ex)
        {
        	ErrorLogger.log(ex);
        }

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh: {
			// A new load starts only when none has run yet or the last one reached FINISHED, so
			// repeated taps do not stack concurrent loads.
			if (loadTask == null || loadTask.status == BackgroundTask.TaskStatus.FINISHED) {
				loadTask = new LoadAccountTask();
				loadTask.execute(new Void[] {});
			}
			break;
		}	
		}

		// The super result is returned for every item, including refresh, so this method never
		// marks an item as consumed itself.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only request code 111 reloads the cards; results with any other code are ignored here.
		switch (requestCode) {
			case 111: {
				loadTask = new LoadAccountTask();
				loadTask.execute(new Void[] {});
				break;
			}	
		}		
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The search activity receives the forum id and the raw query text as extras.
		Intent intent = new Intent(this.appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		this.appContext.startActivity(intent);            	

		// change the view status to iconified
		this.searchItem.collapseActionView();

		// Returning true tells the SearchView the submit was handled, so it does not run its own
		// default submit.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// False leaves typing to the SearchView's default behaviour; no live filtering happens
		// here.
		return false;
	}

	@Override
	public boolean onClose() {
		// False lets the SearchView clear and collapse itself as usual when closed.
		return false;
	}


    /**
     * One row of the account card; label, value and icon are bound in setupChildView, and key
     * decides which action a tap runs.
     */
    public final class AccountItem extends CardWithList.DefaultListObject {
    	public String value;
    	public int iconRes;
    	public String label;
    	public String key;
    	
    	/**
    	 * Each item installs its own click listener, which casts the tapped object back to
    	 * AccountItem and matches its key against fixed strings; a key that matches nothing does
    	 * nothing.
    	 */
    	public AccountItem(Card parentCard) {
    		super(parentCard);
            //Add a clickListener
            this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
    			@Override
    			public void onItemClick(CardWithList.ListObject card) {
    				AccountItem item = (AccountItem) card;
    				// The key is compared with equals on the item's own field, so every row must
    				// have a non-null key.
    				if (item.key.equals("MESSAGE"))
    				{
    					// Plain navigation rows start their activity from the application context
    					// with only the forum id as an extra.
    					Intent intent = new Intent(appContext, ForumMessageActivity.class);
    					intent.putExtra("ARG_MODULE_ID", moduleId);
    					appContext.startActivity(intent);
    				}
    				else if (item.key.equals("CONVERSATION"))
    				{
    					Intent intent = new Intent(appContext, ForumConversationActivity.class);
    					intent.putExtra("ARG_MODULE_ID", moduleId);
    					appContext.startActivity(intent);
    				}
    				else if (item.key.equals("SETTINGS"))
    				{
    					Intent intent = new Intent(appContext, ForumSettingsActivity.class);
    					intent.putExtra("ARG_MODULE_ID", moduleId);
    					appContext.startActivity(intent);
    				}
    				else if (item.key.equals("PEOPLE"))
    				{
    					Intent intent = new Intent(appContext, ForumPeopleActivity.class);
    					intent.putExtra("ARG_MODULE_ID", moduleId);
    					appContext.startActivity(intent);
    				}
    				else if (item.key.equals("PROFILE"))
    				{
    					// The profile opens only for a signed-in session, because it needs the
    					// user's name and id from module.user.
    					if (module.isSignedIn()) {
    						Intent intent = new Intent(appContext, ForumProfileActivity.class);
    						intent.putExtra("ARG_MODULE_ID", moduleId);
    						intent.putExtra("ARG_USER_NAME", module.user.userName);
    						intent.putExtra("ARG_USER_ID", module.user.userId);
    						appContext.startActivity(intent);
    					}
    				}
    				else if (item.key.equals("SIGNIN"))
    				{
    					Intent intent = new Intent(appContext, ForumSignInActivity.class);
    					intent.putExtra("ARG_MODULE_ID", moduleId);
    					// Sign-in is started for a result on the host activity with request code
    					// 3, so that result goes to the activity's onActivityResult.
    					ForumAccountFragment.this.getActivity().startActivityForResult(intent, 3);
    				}
    				else if (item.key.equals("SIGNUP"))
    				{
    					Intent intent = new Intent(appContext, ForumSignUpActivity.class);
    					intent.putExtra("ARG_MODULE_ID", moduleId);
    					// Sign-up is started the same way with request code 7.
    					ForumAccountFragment.this.getActivity().startActivityForResult(intent, 7);
    				}
    				else if (item.key.equals("SIGNOUT"))
    				{
    					// Sign-out asks for confirmation first; the "no" button has no listener,
    					// so declining leaves the session untouched.
    					new AlertDialog.Builder(ForumAccountFragment.this.getActivity())
    			        .setIcon(android.R.drawable.ic_dialog_alert)
    			        .setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt))
    			        .setPositiveButton(ForumAccountFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener()
    			        {
    			            @Override
    			            public void onClick(DialogInterface dialog, int which)
    			            {
    			            	// Sign-out order: drop the in-memory user, clear the stored
    			            	// sign-in token and report id, clear this forum's cache in the
    			            	// background and then reload the cards, then refresh the drawer.
    			            	// The cast assumes the host activity is a MainActivity.
    			            	module.user = null;
    			            	// Both stored values are cleared for this forum only, so the next
    			            	// load finds no token to restore from preferences.
    			            	appContext.preferences.setSignInToken(module, null);
    			            	appContext.preferences.setReportId(module, null);
    			            	
    			            	// The cache clear runs in the background and, once it finishes,
    			            	// starts the reload that rebuilds the cards for a signed-out user.
    			            	new ClearCacheTask().execute(new Void[] {});
    			            	
   								((MainActivity) getActivity()).refreshDrawer();
    			            }
    			        })
    			        .setNegativeButton(ForumAccountFragment.this.getString(R.string.no), null)
    			        .show();
    				}
    				
    			}
    			
    		});
    	}
    }    	

    /**
     * Account card, rebuilt on every load; its header and rows are decided from the session state
     * at the moment init runs, so it shows a snapshot rather than tracking later changes.
     */
    public final class AccountSectionCard extends CardWithList {
    	private List<ListObject> items;

		public AccountSectionCard(Context context) {
			super(context);			
		}

		@Override
		protected CardHeader initCardHeader() {
			AccountHeaderCard header = new AccountHeaderCard(this.getContext());
			// The user name is shown only when signed in and non-empty; otherwise the generic
			// account title is used and avatarUrl stays null, so the header falls back to the
			// default avatar.
			if (module.isSignedIn() && !TextUtils.isEmpty(module.user.userName))
			{
				header.setTitle(module.user.userName);
				header.avatarUrl = module.user.avatarUrl;
			}
			else
			{
				header.setTitle(getString(R.string.account));
			}
			return header;
		}

		@Override
		protected void initCard() {
			// No empty-state view is used; the rows built below always include at least one entry.
			setUseEmptyView(false);
		}

		@Override
		protected List<ListObject> initChildren() {
			// Rows are added in a fixed order: sign in, sign up, messages, conversations, profile,
			// sign out.
			items = new ArrayList<ListObject>();
			
			// Sign-in is the only row that every signed-out session gets.
			if (!module.isSignedIn())
			{
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.sign_in);
				item.key = "SIGNIN";
				item.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(item);
			}

			{
				// sign up is offered only when the forum config allows it
				if (!module.isSignedIn() && module.config != null && module.config.signUpAllowed != null && module.config.signUpAllowed.equals("1"))
				{
					// Sign-up needs a loaded config whose signUpAllowed is exactly the string "1";
					// a null config or field means no row.
					AccountItem item = new AccountItem(this);
					item.label = getString(R.string.sign_up);
					item.key = "SIGNUP";
					item.iconRes = R.drawable.ic_person_grey600_18dp;
					items.add(item);
				}
			}

			{
				// Messages need both a signed-in user and messaging enabled for the forum.
				if(module.isSignedIn() && module.isMessageEnabled())
				{
					AccountItem item = new AccountItem(this);
					item.label = getString(R.string.messages);
					item.key = "MESSAGE";
					item.iconRes = R.drawable.ic_message_grey600_18dp;
					items.add(item);
				}
			}
			
			// Conversations are checked separately from messages, so a forum can show either row,
			// both or neither.
			if (module.isSignedIn() && module.isConversationEnabled())
			{
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.conversations);
				item.key = "CONVERSATION";
				item.iconRes = R.drawable.ic_message_grey600_18dp;
				items.add(item);
			}			

			// Every signed-in session gets a profile row.
			if (module.isSignedIn())
			{
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.profile);
				item.key = "PROFILE";
				item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
				items.add(item);
			}
			
			// Sign-out is always last for a signed-in user. For example, a guest on a forum with
			// signUpAllowed "1" gets two rows (sign in, sign up), while a signed-in user with
			// messages and conversations enabled gets four (messages, conversations, profile, sign
			// out).
			if (module.isSignedIn())
			{
				AccountItem item = new AccountItem(this);
				item.label = getString(R.string.sign_out);
				item.key = "SIGNOUT";
				item.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(item);
			}					
			
			// The list is stored in the field as well as returned.
			return items;
		}

		@Override
		public View setupChildView(ListObject card, View v) {
			// These view ids must exist in both row layouts returned by getChildLayoutId, or the
			// calls below throw on null.
			TextView label = v.findViewById(R.id.row_label);
			TextView value = v.findViewById(R.id.row_value);
			ImageView icon = v.findViewById(R.id.icon);

			AccountItem item = (AccountItem)card;
			label.setText(item.label);
			value.setText(item.value);
			icon.setImageResource(item.iconRes);
			// The icon tint uses alpha 200 of 255, about 78 percent opaque, over the red, green
			// and blue values 60, 178 and 239.
			icon.setColorFilter(Color.argb(200, 60, 178, 239));
			
			return v;
		}
		
        @Override
        public int getChildLayoutId() {
        	// Row layouts follow the same "DARK" test as the fragment layout, so rows match the
        	// screen's theme.
        	if(appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
    			return R.layout.forum_account_cardwithlist_item_dark;
    		else
    			return R.layout.forum_account_cardwithlist_item_light;
        }
        
        /**
         * Header of the account card, showing the avatar and title; avatarUrl is filled in by
         * initCardHeader only for a signed-in user with a name.
         */
        public final class AccountHeaderCard extends CardHeader {
        	public String avatarUrl;
        	
        	public AccountHeaderCard(Context context)
        	{
        		// The same header layout is shared with the forum card's header.
        		super(context, R.layout.forum_account_cardwithlist_header_main);
        	}

        	@Override
        	public void setupInnerViewElements(View view)
        	{
        		// A null view means there is nothing to bind, so both the icon and the title are
        		// skipped.
        		if (view == null) return;
 
        		//Set the icon's view
        		SimpleDraweeView headerIcon=view.findViewById(R.id.card_header_ico);
        		if (headerIcon!=null)
        		{
        			try
        			{
        				// With no avatar URL the theme's bundled default avatar is loaded through
        				// a resource URI; otherwise the URL string is parsed and fetched.
        				if (TextUtils.isEmpty(this.avatarUrl))
        				{
        					// no avatar: show the default one for the theme
        					if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
        						headerIcon.setController(
        							Fresco.newDraweeControllerBuilder()
        							.setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark)).build())
        							.setOldController(headerIcon.getController())
        							.setAutoPlayAnimations(false).build());
        					else
        						headerIcon.setController(
        							Fresco.newDraweeControllerBuilder()
        							.setImageRequest(ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light)).build())
        							.setOldController(headerIcon.getController())
        							.setAutoPlayAnimations(false).build());
        				}
        				else
        				{
        					// Passing the old controller lets Fresco reuse it when the header is
        					// bound again, and animated avatars do not start on their own.
        					headerIcon.setController(
        						Fresco.newDraweeControllerBuilder()
        						.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build())
        						.setOldController(headerIcon.getController())
        						.setAutoPlayAnimations(false).build());
        				}
        			}
        			catch(Exception ex)
        			{
        				// An image failure is only logged; the title below is still set.
        				ErrorLogger.log(ex);
        			}
        		}

        		//Set the title title's view
        		TextView headerTitle=view.findViewById(R.id.card_header_title);
        		if (headerTitle!=null)
        		{
        			// mTitle is the value given to setTitle in initCardHeader.
        			headerTitle.setText(mTitle);
        			// Title colour follows the same "DARK" test as the layouts.
        			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
        	    		headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                	else
                		headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
        		}
        	}
        }
    	
    }
    
    /**
     * Forum-wide card, rebuilt alongside the account card on every load.
     */
    public final class ForumSectionCard extends CardWithList {
    	private List<ListObject> items;

		public ForumSectionCard(Context context) {
			super(context);			
		}

		@Override
		protected CardHeader initCardHeader() {
			// The header always has the fixed forum title; it never sets an avatar.
			ForumSectionHeaderCard header = new ForumSectionHeaderCard(this.getContext());
			header.setTitle(getString(R.string.forum));
			return header;
		}

		@Override
		protected void initCard() {
			setUseEmptyView(false);
		}

		@Override
		protected List<ListObject> initChildren() {
			// People comes before statistics. A guest on a forum whose peopleAccess is "0" sees
			// only statistics, while a signed-in user on an unrestricted forum with a loaded
			// config sees both.
			items = new ArrayList<ListObject>();

			{
				// people are listed when the forum allows it for guests or the user is signed in
				if (module.config != null && !module.isRestricted()
						&& ((module.config.peopleAccess != null && module.config.peopleAccess.equals("1")) || module.isSignedIn()))
				{
					// People needs a loaded config and an unrestricted forum, plus either
					// peopleAccess exactly "1" or a signed-in user.
					ForumSectionItem item = new ForumSectionItem(this);
					item.label = getString(R.string.people);
					item.key = "PEOPLE";
					item.iconRes = R.drawable.ic_group_grey600_48dp;
					items.add(item);
				}
			}

			{
				// Statistics is added whatever the session state, so this card always has at least
				// one row.
				ForumSectionItem item = new ForumSectionItem(this);
				item.label = getString(R.string.statistics);
				item.key = "STATISTICS";
				item.iconRes = R.drawable.ic_view_list_grey600_18dp;
				items.add(item);
			}
			
			return items;
		}

		@Override
		public View setupChildView(ListObject card, View v) {
			TextView label = v.findViewById(R.id.row_label);
			TextView value = v.findViewById(R.id.row_value);
			ImageView icon = v.findViewById(R.id.icon);

			// The cast holds because initChildren adds only ForumSectionItem rows to this card.
			ForumSectionItem item = (ForumSectionItem)card;
			label.setText(item.label);
			value.setText(item.value);
			icon.setImageResource(item.iconRes);
			icon.setColorFilter(Color.argb(200, 60, 178, 239));
			
			return v;
		}
		

        @Override
        public int getChildLayoutId() {
        	if(appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
    			return R.layout.forum_account_cardwithlist_item_dark;
    		else
    			return R.layout.forum_account_cardwithlist_item_light;
        }
        
        
    	/**
    	 * Row of the forum card, with the same fields as AccountItem; its listener handles only
    	 * two keys.
    	 */
    	public final class ForumSectionItem extends DefaultListObject {
        	public String value;
        	public int iconRes;
        	public String label;
        	public String key;
        	

    		public ForumSectionItem(Card parentCard) {
    			super(parentCard);
                //Add a clickListener
                this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
        			@Override
        			public void onItemClick(CardWithList.ListObject card) {
    					ForumSectionItem item = (ForumSectionItem) card;
    					// Keys other than "STATISTICS" and "PEOPLE" are ignored on tap.
    					if (item.key.equals("STATISTICS"))
        				{
        					Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
        					intent.putExtra("ARG_MODULE_ID", moduleId);
        					appContext.startActivity(intent);
        				}
        				else if (item.key.equals("PEOPLE"))
        				{
        					Intent intent = new Intent(appContext, ForumPeopleActivity.class);
        					intent.putExtra("ARG_MODULE_ID", moduleId);
        					appContext.startActivity(intent);
        				}
        			}
        		});
    		}    		
    		
    	}    	
    	
    	/**
    	 * Header for the forum card; unlike the account header it hides the icon instead of
    	 * showing a default avatar.
    	 */
    	public final class ForumSectionHeaderCard extends CardHeader {
    		
        	public ForumSectionHeaderCard(Context context)
        	{
        		super(context, R.layout.forum_account_cardwithlist_header_main);
        	}

        	@Override
        	public void setupInnerViewElements(View view)
        	{
        		if (view == null) return;
 
        		//Set the icon's view
        		SimpleDraweeView headerIcon=view.findViewById(R.id.card_header_ico);
        		if (headerIcon!=null)
        		{
        			// An empty or null avatarUrl removes the icon view from the layout with GONE.
        			if (TextUtils.isEmpty(this.avatarUrl))
        			{
        				headerIcon.setVisibility(View.GONE);
        			}
        			else
    				{
            			try
            			{
            				headerIcon.setController(
	        		                Fresco.newDraweeControllerBuilder()
	            					.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build())
	            					.setOldController(headerIcon.getController())
	            					.setAutoPlayAnimations(false).build());	
            			}
            			catch(Exception ex)
            			{
            				ErrorLogger.log(ex);
            			}
    				}    				
        		}

        		//Set the title title's view
        		TextView headerTitle=view.findViewById(R.id.card_header_title);
        		if (headerTitle!=null)
        		{
        			// Title text and colour are set the same way as in the account header.
        			headerTitle.setText(mTitle);
        			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
        	    		headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                	else
                		headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
        		}
        	}
        	
        	/**
        	 * Read in setupInnerViewElements to decide whether the icon is shown.
        	 */
        	public String avatarUrl;
        	
        }
    	
    }

    
    /**
     * Hides the progress bar once its fade-out ends; without this the bar would reappear at full
     * opacity after the animation, because the animation alone does not change its visibility.
     */
    final class FadeOutListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE also frees the bar's layout space.
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
    
    
    
    /**
     * Background half of sign-out; it clears the forum's cache and then starts a reload.
     */
    private final class ClearCacheTask extends BackgroundTask {
    	private boolean hasCache;
    	
    	@Override
    	protected Object runInBackground() {
    		// The forum's stored cache is cleared, and the shared cached forum and topic lists are
    		// dropped so later screens fetch them again.
    		this.hasCache = appContext.forumCache.clearCache(moduleId);
    		appContext.forumCache.cachedForums = null;
    		appContext.forumCache.cachedTopics = null;
    		return null;
    	}

		@Override
		protected void onTaskCancelled() {
		}

		@Override
		protected void showLoading() {
		}

		@Override
		protected void onTaskResult(Object result) {
			try
			{
				// The fragment may have been detached before the clear finished; without this
				// check the reload would start for a fragment that is gone.
				if (!isAdded()) return;
				// The cards are built again for the signed-out user.
				loadTask = new LoadAccountTask();
				loadTask.execute(new Void[] {});
			}
			catch(Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}
    }
    
    /**
     * Loads the config and user off the main thread, then rebuilds both cards and fades out the
     * progress bar on completion.
     */
    private final class LoadAccountTask extends BackgroundTask {

		@Override
		protected Object runInBackground() {
			return this.loadData();
		}

		@Override
		protected void showLoading() {
			try { 							
				// getView may still be null at this point; the resulting exception is logged and
				// the load continues without showing the bar.
				ForumAccountFragment.this.getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
			} catch (Exception ex) { ErrorLogger.log(ex); }
		}

		@Override
		protected void onTaskResult(Object result) {        	
			// A detached fragment has no cards to update and cannot resolve strings, so the result
			// is dropped.
			if (!isAdded()) return;
			
			{
				// Cards are built from the application context; init runs initCardHeader and
				// initChildren, so the rows reflect the session after loadData.
				AccountSectionCard accountSection = new AccountSectionCard(appContext);			
				accountSection.init();
				// The first load attaches the card, and later loads replace it in the same host
				// view.
				if (accountCard.getCard() == null) 				
					accountCard.setCard(accountSection);
				else
					accountCard.replaceCard(accountSection);			
				// The cards are shown whatever loadData returned, so after a failure they reflect
				// whatever session state exists.
				accountCard.setVisibility(View.VISIBLE); 
			}
			
			{
				ForumSectionCard forumSection = new ForumSectionCard(appContext);			
				forumSection.init();
				if (forumCard.getCard() == null) 				
					forumCard.setCard(forumSection);
				else
					forumCard.replaceCard(forumSection);			
				forumCard.setVisibility(View.VISIBLE); 
			}
			
			try {
				// Without a view there is no progress bar to fade.
				if (ForumAccountFragment.this.getView() == null) return;
	        	ProgressBar pb = ForumAccountFragment.this.getView().findViewById(R.id.progress);
				// The bar fades out, and FadeOutListener hides it once the animation ends.
				Animation anim = AnimationUtils.loadAnimation(ForumAccountFragment.this.getActivity(), R.anim.fade_out_fast);
	    		anim.setAnimationListener(new FadeOutListener(pb));
	    		pb.startAnimation(anim);
	        } catch (Exception ex) { ErrorLogger.log(ex); }

		}

		@Override
		protected void onTaskCancelled() {
		}

		/**
		 * Returns true after loading, or false after logging any exception; the config is loaded
		 * only if missing, and the user only if module.user is null.
		 */
		private Boolean loadData() {
			try {
				
				// check forum access
				if (module.config == null)
					appContext.forumCache.loadConfig(moduleId);

				// check forum signintoken
				if (module.user == null) {
					// The stored token and report id are copied into the cache only when it has
					// none yet, so a token already held in memory is kept.
					if (!appContext.forumCache.hasSignInToken()) {
						String signInToken = appContext.preferences.getSignInToken(module);
						String reportId = appContext.preferences.getReportId(module);
						appContext.forumCache.setSignInToken(signInToken, reportId);
					}

					// The user load relies on the token restored above; after sign-out no token is
					// stored, so the session stays signed out.
					appContext.forumCache.loadUser(moduleId);
				}

				return true;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			// Reached only when an exception was caught and logged above.
			return false;
		}

	
    }
    
    
}
