/*
 * Runs the main TV screen. It builds a left rail of tabs, a header with a clock, sync status and
 * account chip, a content area for the active screen, and two overlay layers for panels. Key
 * events pass through dispatchKeyEvent, which moves D-pad focus between the rail, header and
 * content before handing leftover keys to the current screen. Back goes through handleBack's
 * chain. Account, favorites and groups are fetched through the WebState; local changes are shown
 * at once and then confirmed by a server refresh. onCreate builds views, then the web layer, then
 * the screens, and onResume/onPause start and stop the per-second header tick.
 */
package com.seldalin.tv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Each ordinal indexes tabViews, lastFocus and the label and icon arrays in buildTabBar, so
     * the declaration order must match them. SOURCES never becomes the current tab, and showTab
     * turns MOVIES and CHANNELS into GUIDE.
     */
    enum Tab { HOME, GUIDE, CHANNELS, MOVIES, SEARCH, SOURCES, SETTINGS }
    /**
     * Implemented by each tab screen. onKey and onBack return true when they consumed the event,
     * which stops MainActivity's own handling.
     */
    interface Screen {
        View view();
        void onShow();
        void focusFirst();
        boolean onKey(KeyEvent ev);
        boolean onBack();
        void scrollToTop();
    }

    /**
     * The EXTRA_TAB value must be a Tab constant name spelled exactly, such as "GUIDE".
     */
    static final String EXTRA_TAB="tab", EXTRA_CATEGORY="category";
    /**
     * Rail widths in dp. Content starts at RAIL_W+68 = 104 dp, so the expanded 150 dp rail
     * overlaps the content and uses railScrim behind it.
     */
    static final int RAIL_W=36, RAIL_OPEN_W=150;

    FrameLayout root, content, screenLayer, panelLayer;
    LinearLayout tabBar;
    TextView clock, syncPill, accountChip, netPill;
    final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * Recolours only the first character of the status: cyan while "Syncing", red for
     * "unavailable", "attention" or "Not signed", green otherwise. The full text becomes the
     * content description.
     */
    private final Runnable headerTick=new Runnable() {
        @Override public void run() {
            if(clock==null)return;
            clock.setText(DateFormat.getTimeFormat(MainActivity.this).format(new Date(GuideGrid.clock())));
            String s=SourcesAdapter.headerStatus();
            SpannableString ss=new SpannableString(s);
            int c=s.contains("Syncing")?0xFF62E6FF:(s.contains("unavailable")||s.contains("attention")||s.contains("Not signed"))?0xFFFF4967:0xFF7FE0A0;
            ss.setSpan(new ForegroundColorSpan(c),0,1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            syncPill.setText(ss); syncPill.setContentDescription(s);
            // Reposts itself only while started; onPause removes pending ticks.
            if(started)handler.postDelayed(this,1000); }};
    WebState web;
    HomeScreen home; GuideScreen guide; SearchScreen search; SettingsScreen settings;
    AppState state;
    ConnectionGuard connection;
    JSONObject account;
    /**
     * Always replaced by a new list, never changed in place, because refreshFavorites uses
     * reference identity to detect newer local changes.
     */
    List<Integer> favorites=new ArrayList<>();
    /**
     * webGroups holds the server copy; groups is that copy merged with SourcesAdapter's vault
     * groups, rebuilt by groupsChanged.
     */
    MyGroups webGroups=MyGroups.EMPTY, groups=MyGroups.EMPTY;
    final TextView[] tabViews=new TextView[Tab.values().length];
    Tab current;
    View panel;
    /**
     * Optional hook that handleBack checks before closing a panel; a TRUE result consumes Back.
     * closePanel resets it to null.
     */
    Callable<Boolean> panelBack;
    /**
     * The view that held focus when the first panel opened; closePanel gives focus back to it.
     */
    View panelOpener;
    AlertDialog exitDialog;
    boolean started, userMoved, railExpanded;
    /**
     * Set in onUserInteraction from elapsedRealtime; static, so it is shared across instances.
     */
    volatile static long userInteractionAt;
    ValueAnimator railAnimator;
    View railScrim;
    /**
     * Per-tab memory of the focused content view, indexed by Tab.ordinal, used when the tab is
     * shown again.
     */
    final View[] lastFocus=new View[Tab.values().length];

    // True briefly after a left/right key press inside the tab rail.
    boolean movingInTabBar(){ return sidewaysInTabBarAt!=0 && SystemClock.uptimeMillis()-sidewaysInTabBarAt<600; }
    /**
     * Set by dispatchKeyEvent on each key-down: the uptime for left/right inside the rail, else 0.
     */
    long sidewaysInTabBarAt;

    interface WebStateFactory { WebState create(MainActivity host, ViewGroup root); }
    /**
     * Static so it can be swapped out; both onCreate and recreateWeb create the web layer through
     * it.
     */
    static WebStateFactory webStateFactory = HiddenWeb::new;
    /**
     * Checked first by maybeStartLastChannel; false disables autoplay for every instance.
     */
    static boolean allowAutoplay = true;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Debug builds only.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Logs every thread-policy violation, such as disk or network access on the main
            // thread, plus leaked closeables.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedClosableObjects().penaltyLog().build());
        }
        LowRam.on(this);
        getWindow().setBackgroundDrawable(Ui.windowBackground(this));
        state = new AppState(this);
        // Shows cached favorites at once, before the server replies.
        favorites = state.cachedFavorites();

        root=new FrameLayout(this);
        root.setBackground(Ui.windowBackground(this));
        content=new FrameLayout(this); content.setId(R.id.content);
        FrameLayout.LayoutParams cl=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // 104 dp clears the collapsed rail, which ends at 48+36 = 84 dp, leaving a 20 dp gap.
        cl.leftMargin=Ui.dp(this,RAIL_W+68);
        root.addView(content, cl);
        screenLayer=new FrameLayout(this);
        screenLayer.setBackground(Ui.windowBackground(this));
        // Padded like content so full-screen panels line up with the normal content column.
        screenLayer.setPadding(Ui.dp(this,RAIL_W+68),0,0,0);
        screenLayer.setVisibility(View.GONE);
        // Child order sets z-order: content, screenLayer, scrim, header, rail, then panelLayer on
        // top. The rail and header therefore draw over screen-mode panels but under normal panels.
        root.addView(screenLayer, Ui.match());
        // Backdrop shown behind the expanded rail.
        railScrim=new View(this); railScrim.setBackgroundColor(0xFF07090D); railScrim.setVisibility(View.GONE);
        // 235 dp is wider than the 48 dp margin plus the 150 dp open rail, so the scrim covers the
        // whole expanded rail.
        root.addView(railScrim, new FrameLayout.LayoutParams(Ui.dp(this,235),ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams h=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,32));
        h.setMargins(Ui.dp(this,48),Ui.dp(this,27),Ui.dp(this,48),0);
        root.addView(buildHeader(), h);
        FrameLayout.LayoutParams tb=new FrameLayout.LayoutParams(Ui.dp(this,RAIL_W),ViewGroup.LayoutParams.WRAP_CONTENT);
        tb.setMargins(Ui.dp(this,48),Ui.dp(this,88),0,0);
        // The 88 dp top margin puts the rail below the header, which ends at 27+32 = 59 dp.
        root.addView(buildTabBar(), tb);
        Ui.noClip(root,content,screenLayer);
        panelLayer=new FrameLayout(this); panelLayer.setVisibility(View.GONE);
        root.addView(panelLayer, Ui.match());
        setContentView(root);

        // The factory receives root, so the web layer is created only after setContentView.
        web=webStateFactory.create(this, root);
        connection = new ConnectionGuard(this);
        // Needs both state and web, so it runs only after both exist.
        flushWebOps();
        home=new HomeScreen(this); guide=new GuideScreen(this);
        search=new SearchScreen(this); settings=new SettingsScreen(this);
        // Must attach before showTab, because showing HOME calls SourcesAdapter.refresh.
        SourcesAdapter.attach(this);

        Tab target=tabFromIntent(getIntent());
        showTab(target==null?Tab.HOME:target,false);
        // Autoplay runs only on a fresh launch without a deep-linked tab, not after recreation.
        if(s==null&&target==null)maybeStartLastChannel();
        refreshAccount(); refreshFavorites();
        if(s==null)UpdateFlow.onOpen(this);
    }

    // ---- chrome ----
    private View buildHeader(){
        // Logo, a weighted spacer, then the network pill, sync pill, clock and account chip,
        // packed to the right.
        LinearLayout r=new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark=new ImageView(this); mark.setImageResource(R.drawable.logo_mark);
        mark.setContentDescription("SeldaLin play-button logo");
        r.addView(mark,new LinearLayout.LayoutParams(Ui.dp(this,28),Ui.dp(this,28)));
        ImageView text=new ImageView(this); text.setImageResource(R.drawable.logo_wordmark);
        text.setScaleType(ImageView.ScaleType.FIT_START); text.setAdjustViewBounds(true);
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,Ui.dp(this,14));
        tp.setMarginStart(Ui.dp(this,8)); r.addView(text,tp);
        r.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));
        netPill=headerPill("\u25cf Reconnecting\u2026");
        // Fixes the width to the measured "Reconnecting…" text plus padding, so the pill keeps
        // that size if its text changes.
        netPill.setWidth(netPill.getPaddingLeft()+netPill.getPaddingRight()+(int)Math.ceil(netPill.getPaint().measureText(netPill.getText().toString())));
        netPill.setFocusable(false); netPill.setClickable(false); netPill.setTextColor(0xFFA9B3C2);
        netPill.setVisibility(View.GONE);
        LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,Ui.dp(this,24));
        np.setMarginEnd(Ui.dp(this,8)); r.addView(netPill,np);
        syncPill=headerPill("");
        syncPill.setVisibility(View.VISIBLE);
        // The sync pill is focusable and opens the sources flow.
        syncPill.setOnClickListener(v->SourcesAdapter.openSources(this));
        r.addView(syncPill,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,Ui.dp(this,24)));
        clock=Ui.display(this,14,0xFFF5F7FB); clock.setSingleLine(true);
        clock.setPadding(Ui.dp(this,14),0,Ui.dp(this,14),0);
        r.addView(clock);
        accountChip=headerPill("Sign in");
        accountChip.setOnClickListener(v->{
            // Signed in opens Settings; signed out opens the sign-in panel.
            if(isSignedIn())showTab(Tab.SETTINGS,true); else showSignIn(); });
        r.addView(accountChip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,Ui.dp(this,24)));
        Ui.noClip(r);
        return r;
    }
    private TextView headerPill(String text){
        // Shared 24 dp pill style with a focus ring as foreground, used by every header chip.
        TextView p=Ui.chip(this,text); p.setTextSize(TypedValue.COMPLEX_UNIT_SP,11); p.setTextColor(0xFFF5F7FB);
        p.setMinHeight(Ui.dp(this,24));
        p.setPadding(Ui.dp(this,10),0,Ui.dp(this,10),0);
        p.setBackground(Ui.rowBackground(this,0xFF131822,0x14FFFFFF,12));
        p.setForeground(Ui.focusRing(this,12)); return p;
    }
    /**
     * Signed in gives a fixed 24 dp round badge for the initial; signed out gives a padded,
     * wrap-content "Sign in" pill.
     */
    private void styleAccountChip(boolean signedIn){
        ViewGroup.LayoutParams lp=accountChip.getLayoutParams();
        if(signedIn){
            accountChip.setTypeface(Ui.font(this,700,true));
            accountChip.setPadding(0,0,0,0);
            accountChip.setBackground(Ui.round(0xFF263042,Ui.dpf(this,12)));
            if(lp!=null)lp.width=Ui.dp(this,24);
        } else {
            accountChip.setTypeface(Ui.font(this,600,false));
            accountChip.setPadding(Ui.dp(this,10),0,Ui.dp(this,10),0);
            accountChip.setBackground(Ui.rowBackground(this,0xFF131822,0x14FFFFFF,12));
            if(lp!=null)lp.width=ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // The changed width takes effect only after setLayoutParams triggers a relayout.
        if(lp!=null)accountChip.setLayoutParams(lp);
    }

    private View buildTabBar(){
        tabBar=new LinearLayout(this); tabBar.setId(R.id.tab_bar); tabBar.setOrientation(LinearLayout.VERTICAL);
        Ui.noClip(tabBar);
        // Both arrays follow Tab order, seven entries each; CHANNELS reuses the guide icon.
        String[] labels={"Home","Guide","Channels","Movies","Search","My sources","Settings"};
        int[] icons={R.drawable.nav_home,R.drawable.nav_guide,R.drawable.nav_guide,R.drawable.nav_movies,R.drawable.nav_search,R.drawable.nav_sources,R.drawable.nav_settings};
        // The first matching state wins, so focused and selected tabs are light and all others
        // grey.
        ColorStateList tint=new ColorStateList(new int[][]{{android.R.attr.state_focused},{android.R.attr.state_selected},{}},new int[]{0xFFF5F7FB,0xFFF5F7FB,0xFF7C8696});
        for(final Tab t:Tab.values()){
            TextView tab=Ui.line(this,14,0xFFF5F7FB,true); tab.setTextColor(tint); tab.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            tab.setPadding(Ui.dp(this,8.5f),0,Ui.dp(this,6),0);
            // mutate() lets this tab's bounds and tint change without touching other users of the
            // same drawable.
            Drawable icon=getDrawable(icons[t.ordinal()]).mutate(); icon.setBounds(0,0,Ui.dp(this,19),Ui.dp(this,19)); icon.setTintList(tint);
            tab.setCompoundDrawables(icon,null,null,null); tab.setCompoundDrawablePadding(Ui.dp(this,10));
            tab.setBackground(Ui.railBackground(this));
            tab.setForeground(Ui.focusRing(this,10)); tab.setFocusable(true); tab.setClickable(true);
            // The tag keeps the label so expandRail can restore text after collapsing clears it.
            tab.setTag(labels[t.ordinal()]); tab.setContentDescription(labels[t.ordinal()]);
            tab.setOnClickListener(v->{showTab(t,true);collapseRail(false);});
            // On focus loss the collapse check is posted. When focus moves between tabs, the next
            // tab already holds focus when it runs, so the rail stays open.
            tab.setOnFocusChangeListener((v,f)->{Ui.applyLift(v,f,1.04f);
                if(f)expandRail(true);
                else handler.post(()->{if(!tabBar.hasFocus())expandRail(false);});});
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,36));
            p.bottomMargin=Ui.dp(this,6); tabBar.addView(tab,p); tabViews[t.ordinal()]=tab;
            // CHANNELS stays in the array for indexing but is hidden. It is reached through the
            // guide, and D-pad moves skip it.
            if(t==Tab.CHANNELS)tab.setVisibility(View.GONE);
        }
        return tabBar;
    }

    /**
     * The argument is ignored; this only collapses the rail.
     */
    private void collapseRail(boolean focusContent){ expandRail(false); }

    void expandRail(boolean open){
        ViewGroup.LayoutParams lp=tabBar.getLayoutParams(); if(lp==null)return;
        // Skips a repeat request while an animation toward the same state is already running.
        if(railExpanded==open&&railAnimator!=null&&railAnimator.isRunning())return;
        railExpanded=open;
        railScrim.setVisibility(open?View.VISIBLE:View.GONE);
        // For example, open gives 150 dp converted to pixels; closed gives 36 dp.
        int target=Ui.dp(this,open?RAIL_OPEN_W:RAIL_W);
        if(railAnimator!=null)railAnimator.cancel();
        // Animates only when the width differs; labels and scrim still update either way.
        if(lp.width!=target){
            railAnimator=ValueAnimator.ofInt(lp.width,target);
            railAnimator.setDuration(140);
            railAnimator.addUpdateListener(a->{
                // Reads fresh params each frame, since the width is changed in place.
                ViewGroup.LayoutParams current=tabBar.getLayoutParams();
                current.width=(Integer)a.getAnimatedValue(); tabBar.setLayoutParams(current);});
            railAnimator.start();
        }
        // The collapsed rail shows icons only, by clearing every label.
        for(Tab t:Tab.values()){TextView tab=tabViews[t.ordinal()];tab.setText(open?tab.getTag().toString():"");}
    }
    private void markRail(Tab active){
        // Exactly one tab is selected: the one whose ordinal matches.
        for(int i=0;i<tabViews.length;i++)tabViews[i].setSelected(i==active.ordinal());
    }
    void syncGuideRail(){
        // Skipped while a panel is open, so the rail marking the panel set (such as SOURCES) is
        // kept.
        if(current!=Tab.GUIDE||panel!=null||guide==null)return;
        markRail("movies".equals(guide.category)?Tab.MOVIES:Tab.GUIDE);
    }
    Screen screen(Tab t){
        // GUIDE, CHANNELS and MOVIES share the one guide screen; SOURCES falls to the default and
        // yields home.
        switch(t){case GUIDE:case CHANNELS:case MOVIES:return guide;case SEARCH:return search;case SETTINGS:return settings;default:return home;}
    }
    void showTab(Tab t, boolean focus){
        // SOURCES never becomes current. When nothing is shown yet, HOME is shown first so current
        // is not null.
        if(t==Tab.SOURCES){
            if(current==null)showTab(Tab.HOME,false);
            SourcesAdapter.openSources(this);
            return;
        }
        // MOVIES selects the "movies" category and CHANNELS sets the list sub-tab; both then
        // continue as GUIDE.
        if(t==Tab.MOVIES){guide.select("movies");t=Tab.GUIDE;}
        if(t==Tab.CHANNELS){guide.setTab(t);t=Tab.GUIDE;}
        if(current!=t){
            // Home and guide are hidden on every switch, whatever the outgoing tab was.
            if(current==Tab.SEARCH)search.onHide();
            if(home!=null)home.onHide();
            if(guide!=null)guide.onHide();
            // Remembers the outgoing tab's focus only if focus was inside content, not on the
            // rail.
            if(current!=null&&contentHasFocus())lastFocus[current.ordinal()]=focusedView();
            current=t; Screen s=screen(t);
            // Re-adds the view only when it is not already in content, so moving among
            // guide-backed tabs keeps the same view.
            if(s.view().getParent()!=content){content.removeAllViews(); content.addView(s.view(),Ui.match());}
            markRail(t);
            if(t==Tab.GUIDE){
                // Entering the guide restores its sub-tab from the stored list-or-grid preference.
                guide.setTab(state.lastGuideTabIsList()?Tab.CHANNELS:Tab.GUIDE);
                syncGuideRail();
            }
            s.onShow();
            if(t==Tab.HOME)SourcesAdapter.refresh(this);
        } else if(t==Tab.GUIDE)syncGuideRail();
        if(!focus)return;
        View restore=lastFocus[t.ordinal()];
        // Falls back to focusFirst when the remembered view is missing, detached, hidden, outside
        // content, or refuses focus.
        if(restore==null||!restore.isAttachedToWindow()||!restore.isShown()||!isInside(restore,content)||!restore.requestFocus())screen(t).focusFirst();
    }
    void showGuide(String category){
        if(category!=null)guide.select(category);
        // The tab comes from the stored preference; CHANNELS goes through showTab's list-mode
        // branch.
        showTab(state.lastGuideTabIsList()?Tab.CHANNELS:Tab.GUIDE,true);
    }
    /**
     * Null before the window has a decor view or when nothing holds focus.
     */
    View focusedView(){ View decor=getWindow()==null?null:getWindow().peekDecorView(); return decor==null?null:decor.findFocus(); }
    boolean contentHasFocus(){ View f=focusedView(); return f!=null&&isInside(f,content); }
    void focusTab(){
        // Focuses Movies instead of Guide while the guide shows the "movies" category. current
        // must already be set.
        Tab active=current==Tab.GUIDE&&guide!=null&&"movies".equals(guide.category)?Tab.MOVIES:current;
        tabViews[active.ordinal()].requestFocus();}

    // ---- deep links ----
    private static Tab tabFromIntent(Intent i){
        if(i==null||i.getStringExtra(EXTRA_TAB)==null)return null;
        // valueOf is case-sensitive, so "guide" gives null and is ignored like an unknown name.
        try { return Tab.valueOf(i.getStringExtra(EXTRA_TAB)); } catch(IllegalArgumentException x){ return null; }
    }
    @Override protected void onNewIntent(Intent i){
        // setIntent makes later getIntent calls see this intent. Any panel is closed before
        // navigating.
        super.onNewIntent(i); setIntent(i);
        Tab t=tabFromIntent(i); if(t==null)return;
        closePanel();
        // The category extra is used only for GUIDE and CHANNELS deep links.
        if((t==Tab.GUIDE||t==Tab.CHANNELS)&&i.getStringExtra(EXTRA_CATEGORY)!=null)guide.select(i.getStringExtra(EXTRA_CATEGORY));
        showTab(t,true);
    }

    // ---- playback hand-off ----
    private void maybeStartLastChannel(){
        if(!allowAutoplay)return;
        if(!state.startWithLastChannel())return;
        Intent recovered=getIntent();
        // Skips autoplay when launched with an action other than MAIN; a null action is allowed.
        if(recovered!=null&&recovered.getAction()!=null&&!Intent.ACTION_MAIN.equals(recovered.getAction()))return;
        List<Models.Channel> recent=state.recentChannels(); if(recent.isEmpty())return;
        // If the previous autoplay attempt left the guard set, skip autoplay this time and clear it.
        if(state.autoplayGuard()){
            state.setAutoplayGuard(false);
            Toast.makeText(this,R.string.autoplay_skipped,Toast.LENGTH_LONG).show();
            return;
        }
        // Set before handing off to the player. In this class the flag is cleared only by the skip
        // branch above.
        state.setAutoplayGuard(true);
        // Starts at the first recent channel, muted.
        playChannels(recent,0,true);
    }
    void playChannels(List<Models.Channel> channels, int start, boolean startMuted){
        if(channels==null||channels.isEmpty())return;
        // Screens are hidden before the player activity starts.
        if(home!=null)home.onHide();
        if(guide!=null)guide.onHide();
        startActivity(PlayerActivity.liveIntent(this,channels,start,startMuted));
    }
    void playMovie(Models.Movie m, boolean resume){
        // Resumes from the saved position only when asked; otherwise starts at 0.
        startActivity(PlayerActivity.movieIntent(this,m,resume?state.moviePosition(m.id):0));
    }

    // ---- web pages ----
    void openWeb(String path, int mode){
        // Sign-in (mode 1) goes through native pairing when that handles it.
        if(mode==1&&SourcesAdapter.pair(this))return;
        openWebPage(path,mode);
    }
    void openLegacyPairing(){ openWebPage("/pair",1); }
    private void openWebPage(String path, int mode){
        // The request code decides which onActivityResult branch runs: sign-in extras for mode 1,
        // a plain refresh otherwise.
        startActivityForResult(new Intent(this,WebActivity.class).putExtra("path",path).putExtra("mode",mode),
            mode==1?REQ_SIGNIN:REQ_WEB);
    }
    /**
     * REQ_INSTALL is not started here but is routed to UpdateFlow in onActivityResult.
     */
    static final int REQ_SIGNIN=11, REQ_VOICE=12, REQ_WEB=13, REQ_INSTALL=14;
    void showSignIn(){ showPanel(new SignInPanel(this).view); }
    void showPanel(View v){ showPanel(v,false); }
    void showScreenPanel(View v){ showPanel(v,true); }
    private void chromeFocusable(boolean on){
        // Keeps focus out of the rail and header while a panel is open.
        for(TextView tab:tabViews)tab.setFocusable(on);
        // The network pill is never focusable, so only these two header chips are toggled.
        syncPill.setFocusable(on); accountChip.setFocusable(on);
    }
    private void showPanel(View v, boolean screenMode){
        if(home!=null)home.onHide();
        if(guide!=null)guide.onHide();
        // Only the first panel records the opener, so replacing one panel with another keeps the
        // original return point.
        if(panel==null)panelOpener=focusedView();
        // Both layers are cleared, so at most one panel exists at a time.
        panelLayer.removeAllViews(); screenLayer.removeAllViews();
        FrameLayout target=screenMode?screenLayer:panelLayer;
        target.addView(v,Ui.match()); target.setVisibility(View.VISIBLE);
        (screenMode?panelLayer:screenLayer).setVisibility(View.GONE);
        // Screen-mode panels mark SOURCES in the rail; normal panels keep the current tab marked.
        expandRail(false); chromeFocusable(false); markRail(screenMode?Tab.SOURCES:current); panel=v;
        // Move focus into the panel after it is attached, unless it is already there.
        v.post(()->{
            // Drops the posted request if another panel replaced this one in the meantime.
            if(panel!=v)return;
            View f=focusedView(); if(f!=null&&isInside(f,v))return;
            View id=v instanceof ViewGroup?firstFocusable((ViewGroup)v):null; if(id!=null)id.requestFocus();});
    }
    static boolean isInside(View child,View parent){
        // Walks up parents; a view counts as inside itself. It stops at the first parent that is
        // not a View.
        while(child!=null){if(child==parent)return true;child=child.getParent() instanceof View?(View)child.getParent():null;}return false;}
    static View firstFocusable(final ViewGroup group){
        // Returns the first focusable in FOCUS_DOWN order, or null if none.
        ArrayList<View> found=new ArrayList<>(); group.addFocusables(found,View.FOCUS_DOWN); return found.isEmpty()?null:found.get(0);}
    boolean closePanel(){
        // Returns false when there is no panel, which lets handleBack move on to later steps.
        if(panel==null)return false;
        panelBack=null;
        View opener=panelOpener; panelOpener=null;
        // Focus moves before the panel views are detached, so detached panel views are not left
        // holding focus.
        if(opener!=null&&opener.isAttachedToWindow()&&isInside(opener,content))opener.requestFocus(); else screen(current).focusFirst();
        panelLayer.removeAllViews(); panelLayer.setVisibility(View.GONE);
        screenLayer.removeAllViews(); screenLayer.setVisibility(View.GONE);
        chromeFocusable(true); markRail(current); panel=null;
        // Re-shows the screens that showPanel hid; ensureFocus then covers the case where nothing
        // took focus.
        if(current==Tab.GUIDE)guide.onShow();
        if(current==Tab.HOME)home.onShow();
        ensureFocus();
        return true;
    }

    // ---- account / sync ----
    boolean isSignedIn(){ return account!=null; }
    boolean isPremium(){
        if(account==null)return false;
        JSONObject m=account.optJSONObject("membership"); if(m==null)return false;
        String p=m.optString("plan_code","free"), st=m.optString("status","");
        // For example, plan "plus" with status "trialing" gives true. A missing plan defaults to
        // "free" and gives false.
        return !"free".equals(p)&&("active".equals(st)||"trialing".equals(st));
    }
    String accountEmail(){
        JSONObject a=account==null?null:account.optJSONObject("account");
        return a==null?"":a.optString("email","");
    }
    void refreshAccount(){
        web.account(json->{ account=json; String em=accountEmail();
            // The chip shows the uppercased first letter of the email ("sam@x" gives "S"), or "A"
            // when the email is empty.
            accountChip.setText(json==null?getString(R.string.sign_in):(em.isEmpty()?"A":em.substring(0,1).toUpperCase()));
            accountChip.setContentDescription(json==null?getString(R.string.sign_in):"Account");
            styleAccountChip(json!=null);
            settings.onAccountChanged(); home.onAccountChanged();
        });
    }
    void refreshGroups(){
        // A null result keeps the previous groups and sends no notification.
        web.myGroups(g->{if(g==null)return;webGroups=g;groupsChanged(true);});
    }
    void groupsChanged(boolean refresh){
        MyGroups merged=MyGroups.merge(webGroups,SourcesAdapter.vaultGroups());
        // Screens are notified only when the merge differs from the previous groups and refresh is
        // true.
        boolean changed=!merged.sameAs(groups);
        groups=merged;
        if(changed&&refresh){ if(home!=null)home.onGroupsChanged(); if(guide!=null)guide.onGroupsChanged(); }
    }
    String groupRef(int channelId){ return SourcesAdapter.groupRef(channelId); }
    boolean inGroupRefs(MyGroups.Group g,int channelId){ String ref=groupRef(channelId); return g!=null&&ref!=null&&g.refs.contains(ref); }
    void setInGroup(final String id,final int channelId,final boolean on){
        final String ref=groupRef(channelId); if(ref==null||groups.get(id)==null)return;
        // Applies the change locally with a timestamp and notifies screens, then sends it and
        // refetches whether or not it succeeded.
        webGroups=MyGroups.merge(groups,webGroups).withRef(id,ref,on,System.currentTimeMillis()); groupsChanged(true);
        web.setGroupRef(id,ref,on,ok->refreshGroups());
    }
    void refreshFavorites(){
        refreshGroups();
        // Snapshot of the list identity. If favorites is replaced while the request runs, the
        // stale reply is dropped.
        final List<Integer> requested=favorites;
        web.changedFavorites(requested,fav->{
        if(fav!=null && requested==favorites){
            favorites=fav;
            state.cacheFavorites(fav);
            home.onFavoritesChanged(); guide.onFavoritesChanged();
        }});
    }
    /**
     * Negative ids are stored by SourcesAdapter; zero and above are server favorites.
     */
    boolean isFavorite(int id){ if(id<0)return SourcesAdapter.favorite(id); return favorites.contains(id); }
    void setFavorite(final int id, final boolean on){
        if(id<0){SourcesAdapter.favorite(this,id,on);return;}
        // Removing first prevents duplicates. The new list also makes refreshFavorites drop
        // replies to older requests.
        ArrayList<Integer> optimistic=new ArrayList<>(favorites); optimistic.remove(Integer.valueOf(id));
        if(on)optimistic.add(id); favorites=optimistic; state.cacheFavorites(optimistic); home.onFavoritesChanged(); guide.onFavoritesChanged();
        web.setFavorite(id,on,ok->refreshFavorites());
    }
    void addFavorites(final List<Integer> ids,final Runnable done){
        addFavorites(ids,0,done);
    }
    /**
     * Sends one id at a time: each reply starts the next index. Ids [5,9] add 5, await the reply,
     * add 9, await it, then refresh and run done. Screens are notified only by that final refresh.
     */
    private void addFavorites(final List<Integer> ids,final int index,final Runnable done){
        if(index>=ids.size()){refreshFavorites();if(done!=null)done.run();return;}
        int id=ids.get(index); if(!favorites.contains(id)){ArrayList<Integer>n=new ArrayList<>(favorites);n.add(id);favorites=n;state.cacheFavorites(n);} web.setFavorite(id,true,k->addFavorites(ids,index+1,done));
    }
    /**
     * Source data is cleared before logout. The chip updates through refreshAccount after the
     * reply, whatever the outcome.
     */
    void signOut(){ SourcesAdapter.clear(this); web.logout(ok->{
        Toast.makeText(this,ok?R.string.signed_out:R.string.sign_out_failed,Toast.LENGTH_LONG).show(); refreshAccount(); });
    }
    boolean voiceAvailable(){
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).resolveActivity(getPackageManager())!=null;
    }
    void startVoice(){
        Intent i=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
            .putExtra(RecognizerIntent.EXTRA_PROMPT,getString(R.string.voice_prompt))
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,1);
        // Starting the recognizer can still fail after voiceAvailable, such as with
        // ActivityNotFoundException; a toast is shown instead.
        try{startActivityForResult(i,REQ_VOICE);}catch(RuntimeException ex){
            Toast.makeText(this,R.string.voice_unavailable,Toast.LENGTH_LONG).show();}
    }
    @Override protected void onActivityResult(int req,int code,Intent data){
        super.onActivityResult(req,code,data);
        if(req==REQ_VOICE&&code==RESULT_OK&&data!=null){
            ArrayList<String> r=data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the top result is used; the query is set after Search is shown.
            if(r!=null&&!r.isEmpty()){showTab(Tab.SEARCH,false);search.setQuery(r.get(0));}
            return;}
        if(req==REQ_INSTALL){UpdateFlow.onInstallResult(this,code,data);return;}
        if(req==REQ_SIGNIN||req==REQ_WEB){
            // A successful sign-in resets source data and marks pairing before the account and
            // favorites refresh.
            if(req==REQ_SIGNIN&&code==RESULT_OK){SourcesAdapter.clear(this);SourcesAdapter.paired();RemoteReceiver.wake();}
            web.refresh(); refreshAccount(); refreshFavorites();
            if(req==REQ_SIGNIN&&code==RESULT_OK){
                closePanel(); Toast.makeText(this,R.string.signed_in,Toast.LENGTH_LONG).show();}
        }
    }

    // ---- input ----
    @Override public void onUserInteraction(){super.onUserInteraction();userInteractionAt=SystemClock.elapsedRealtime();SourcesAdapter.input();}
    @Override public boolean dispatchKeyEvent(KeyEvent ev){
        int code=ev.getKeyCode();
        if(ev.getAction()==KeyEvent.ACTION_DOWN){
            SourcesAdapter.input(); userMoved=true;
            View focus=focusedView();
            boolean horizontal=code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT;
            // Any other key-down resets the stamp to 0.
            sidewaysInTabBarAt=horizontal&&focus!=null&&isInside(focus,tabBar)?SystemClock.uptimeMillis():0;
        }
        if(code==KeyEvent.KEYCODE_BACK){
            // Back is consumed on both down and up but acts once per press, on an up that was not
            // canceled.
            if(ev.getAction()==KeyEvent.ACTION_UP&&!ev.isCanceled())handleBack();
            return true;
        }
        // D-pad routing applies only when no panel is open; panels get normal dispatch.
        if(ev.getAction()==KeyEvent.ACTION_DOWN&&panel==null){
            View contentFocus=focusedView();
            if(contentFocus!=null&&isInside(contentFocus,tabBar)){
                if(code==KeyEvent.KEYCODE_DPAD_RIGHT){
                    // Right from a tab opens that tab with focus; the key is consumed even if no
                    // tab matched.
                    for(Tab t:Tab.values())if(tabViews[t.ordinal()]==contentFocus){showTab(t,true);break;}
                    return true;}
                // Nothing lies left of the rail, so Left is swallowed.
                if(code==KeyEvent.KEYCODE_DPAD_LEFT)return true;
                if(code==KeyEvent.KEYCODE_DPAD_DOWN||code==KeyEvent.KEYCODE_DPAD_UP){
                    int index=-1;for(int i=0;i<tabViews.length;i++)if(tabViews[i]==contentFocus)index=i;
                    // Skips hidden tabs. Down from Guide (1) passes hidden CHANNELS (2) and lands
                    // on Movies (3).
                    for(int i=index+(code==KeyEvent.KEYCODE_DPAD_DOWN?1:-1);i>=0&&i<tabViews.length;i+=code==KeyEvent.KEYCODE_DPAD_DOWN?1:-1)
                        if(tabViews[i].getVisibility()==View.VISIBLE){tabViews[i].requestFocus();return true;}
                    // Up from the first visible tab goes to the sync pill. Down from the last tab
                    // is consumed with no move.
                    if(code==KeyEvent.KEYCODE_DPAD_UP)syncPill.requestFocus();return true;}
            }
            // While the guide menu is open, the rail and shortcut routing below is skipped and
            // keys fall through to normal dispatch.
            boolean overlay=(current==Tab.GUIDE||current==Tab.CHANNELS)&&guide!=null&&guide.isMenuOpen();
            // A cursorCell of -1 on the guide grid means there is no cell to its left, so Left
            // goes to the rail.
            if(!overlay&&code==KeyEvent.KEYCODE_DPAD_LEFT&&contentFocus==guide.grid&&guide.grid.cursorCell==-1){ focusTab(); return true; }
            if(!overlay&&code==KeyEvent.KEYCODE_DPAD_LEFT&&contentHasFocus()&&contentFocus!=guide.grid){
                View from=contentFocus, left=from.focusSearch(View.FOCUS_LEFT);
                // When nothing is to the left, or the search lands in the rail, focusTab is used
                // so the active tab gets focus rather than the nearest one.
                if(left==null||isInside(left,tabBar)){ focusTab(); return true; }
            }
            // Down from the header chips goes to the active tab.
            if(code==KeyEvent.KEYCODE_DPAD_DOWN&&(contentFocus==accountChip||contentFocus==syncPill)){focusTab();return true;}
            if(!overlay&&code==KeyEvent.KEYCODE_DPAD_UP&&contentHasFocus()){
                View from=focusedView(), up=from.focusSearch(View.FOCUS_UP);
                if(up!=null&&isInside(up,tabBar)){focusTab();return true;}}
            if(!overlay){
                // Search opens the Search tab and, if a recognizer exists, starts voice input.
                if(code==KeyEvent.KEYCODE_SEARCH){ showTab(Tab.SEARCH,true); if(voiceAvailable())startVoice(); return true; }
                if(code==KeyEvent.KEYCODE_GUIDE||code==KeyEvent.KEYCODE_MENU){
                    // On the guide, the screen gets the Menu key first.
                    if((current==Tab.GUIDE||current==Tab.CHANNELS)&&code==KeyEvent.KEYCODE_MENU&&screen(current).onKey(ev))return true;
                    // The Guide key, or a Menu key the guide did not use, opens the guide.
                    showGuide(null); return true;
                }
                // Remaining keys go to the current screen.
                if(screen(current).onKey(ev))return true;
            }
        }
        // Keys not consumed above, including everything while a panel is open, take the normal
        // route.
        return super.dispatchKeyEvent(ev);
    }
    @Override public void onBackPressed(){handleBack();}
    /**
     * Steps in order: panel hook, close panel, screen's own back, scroll content to top and focus
     * the rail, go Home, and finally ask to exit.
     */
    void handleBack(){
        if(exitDialog!=null&&exitDialog.isShowing())return;
        // An exception from the hook is ignored and the panel still closes.
        if(panel!=null&&panelBack!=null){try{if(Boolean.TRUE.equals(panelBack.call()))return;}catch(Exception ignored){}}
        if(closePanel())return; if(screen(current).onBack())return;
        if(contentHasFocus()){screen(current).scrollToTop();focusTab();return;}
        if(current!=Tab.HOME){showTab(Tab.HOME,false);focusTab();return;}
        showExitDialog();
    }
    void showExitDialog(){
        if(exitDialog!=null&&exitDialog.isShowing())return;
        exitDialog=new AlertDialog.Builder(this,android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.exit_title)
            .setPositiveButton(R.string.exit,(d,w)->finish())
            .setNegativeButton(R.string.stay,(d,w)->d.dismiss())
            .setCancelable(true).create();
        exitDialog.show();
        Button stay=exitDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Stay gets focus after the dialog is shown, so the first confirm press dismisses it
        // rather than exiting.
        if(stay!=null){stay.setFocusable(true);stay.post(stay::requestFocusFromTouch);}
    }

    // ---- lifecycle ----
    @Override protected void onResume(){
        super.onResume();
        RemoteControl.attach(this);
        immersive();
        SourcesAdapter.foreground(this,true);
        // The first resume only marks started; later resumes also replay queued web ops, refresh
        // favorites and refocus after 400 ms.
        if(started){
            flushWebOps();
            refreshFavorites(); home.onReturn();
            handler.postDelayed(this::ensureFocus,400);
            UpdateFlow.onResume(this);
        }
        started=true;
        // Removing first prevents two tick loops from running at once.
        handler.removeCallbacks(headerTick); headerTick.run();
        if(current==Tab.SEARCH)search.onShow();
        // Screens are not re-shown under an open panel.
        if(current==Tab.GUIDE&&panel==null)guide.onShow();
        if(current==Tab.HOME&&panel==null)home.onShow();
        if(connection!=null)connection.resume();
    }
    @Override protected void onPause(){
        if(current==Tab.SEARCH)search.onHide();
        if(home!=null)home.onHide();
        if(guide!=null)guide.onHide();
        handler.removeCallbacks(headerTick);
        SourcesAdapter.foreground(this,false);
        RemoteControl.detach(this);
        if(connection!=null)connection.pause();
        // CookieManager.flush writes cookies to storage before the app may be stopped.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    void recreateWeb(){
        // Does nothing once the activity is finishing. The old instance is destroyed before the
        // factory makes a new one.
        if(isFinishing()||isDestroyed())return;
        if(web!=null)web.destroy();
        web=webStateFactory.create(this,root);
        refreshAccount();
    }

    @Override public void onTrimMemory(int level){
        super.onTrimMemory(level);
        if(connection!=null)connection.trim(level);
    }

    @Override public void onLowMemory(){
        super.onLowMemory();
        if(connection!=null)connection.lowMemory();
    }
    void ensureFocus(){
        // Acts only while the window has focus.
        if(isFinishing()||!hasWindowFocus())return;
        // Only act when no visible view holds focus.
        View focus=focusedView();if(focus!=null&&focus.isShown())return;
        if(panel!=null){
            View panelFocus=panel instanceof ViewGroup?firstFocusable((ViewGroup)panel):null;if(panelFocus!=null)panelFocus.requestFocus();return;
        }
        screen(current).focusFirst();
        // Falls back to the rail if the screen could not take focus.
        if(focusedView()==null)focusTab();
    }
    void flushWebOps(){
        // Replays queued favorite and recent-channel operations.
        for(String op:state.takeWebOps())try{
            // Entries look like "fav+12", "fav-12" or "recent45". Unknown prefixes are ignored,
            // bad numbers are skipped, and null callbacks mean no refresh follows.
            if(op.startsWith("fav+"))web.setFavorite(Integer.parseInt(op.substring(4)),true,null);
            else if(op.startsWith("fav-"))web.setFavorite(Integer.parseInt(op.substring(4)),false,null);
            else if(op.startsWith("recent"))web.pushRecent(Integer.parseInt(op.substring(6)));
        }catch(NumberFormatException malformed){}
    }
    @Override public void onWindowFocusChanged(boolean f){
        super.onWindowFocusChanged(f);
        if(f){
            immersive();
            // Tries focus now and again after pending layout via the posted ensureFocus.
            handler.post(this::ensureFocus);
            if(focusedView()==null) {
                if(panel!=null){View p=panel instanceof ViewGroup?firstFocusable((ViewGroup)panel):null;if(p!=null)p.requestFocus();}
                else screen(current).focusFirst();
            }
        }
    }
    @Override protected void onDestroy(){
        if(railAnimator!=null)railAnimator.cancel();
        SourcesAdapter.destroy(this);
        if(connection!=null)connection.destroy();
        // Clearing all callbacks also stops headerTick and any posted ensureFocus.
        handler.removeCallbacksAndMessages(null);
        if(exitDialog!=null)exitDialog.dismiss();
        if(web!=null)web.destroy();
        super.onDestroy();
    }
    void immersive(){
        // API 30 and up hides system bars through WindowInsetsController, with bars showing
        // briefly on swipe; older versions use sticky-immersive flags.
        if(Build.VERSION.SDK_INT>=30){
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c=getWindow().getInsetsController();
            if(c!=null){c.hide(WindowInsets.Type.systemBars());c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);}
        }else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
