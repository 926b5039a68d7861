/*
 * Builds the home-screen media card and keeps it in step with whichever source is selected: a
 * music-player app, a radio app, the car's FM tuner, Bluetooth audio or the "carplay" projection
 * source. The process-wide session tracker and this panel's listener both watch active media
 * sessions. refreshSessions picks one controller per package, bindControllers moves the session
 * callbacks, and rebuildQueue and updateNowPlaying redraw the queue cards, the labels, the FM
 * station grid and the buttons. updateProgress then draws the time labels and the seek bar. The
 * chosen source, FM favourites and last frequency live in the "home" preferences, so the panel
 * reopens where it was left. onAttachedToWindow must run before sessions are seen, and
 * onDetachedFromWindow undoes its registrations and browsers.
 */
package app.launcher;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renverix.atlaslauncher.HomeActivity;
import com.renverix.atlaslauncher.MediaAccessService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Карта медиа-плеера */

public final class MediaPanel extends FrameLayout {
    /**
     * The activity that openPlayerApp starts in a window. closeStaleWindow later decides whether
     * that window should close.
     */
    public static final ComponentName MURGLAR_ACTIVITY = new ComponentName(
            "com.badmanners.murglar2", "com.badmanners.murglar.MainActivity");
    /**
     * Group 1 is an owner number that may be negative, group 2 the playlist number, and group 3 an
     * optional run of word characters after "_accessKey-". For example "owner--12_playlist-7"
     * gives "-12" and "7" with no group 3.
     */
    public static final Pattern PLAYLIST_URL_PATTERN = Pattern.compile(
            "owner-(-?\\d+)_playlist-(\\d+)(?:_accessKey-(\\w+))?");

    /**
     * Builds an id from the first two characters of the input and its last run of digits. Tracing
     * "owner-123_playlist-45_accessKey-ab": the head is "owner-123_playlist-45_", its last digit
     * run is "45", and the result is "ow:45".
     */
    public static String parseOwnerId(String raw) {
        // Null or inputs shorter than three characters give null, so substring(0, 2) below always
        // has two characters to take.
        if (raw == null || raw.length() < 3) return null;
        // Only the text before "accessKey" is searched, so digits inside an access key can never
        // be taken for the id.
        String head = raw.contains("accessKey") ? raw.substring(0, raw.indexOf("accessKey")) : raw;
        Matcher matcher = TRAILING_DIGITS_PATTERN.matcher(head);
        // Returns null when the head has no digits at all.
        return matcher.find() ? raw.substring(0, 2) + ":" + matcher.group(1) : null;
    }
    /**
     * Matches a digit run with no digit anywhere after it, which is the last number in the text:
     * "a1b22c" yields "22".
     */
    public static final Pattern TRAILING_DIGITS_PATTERN = Pattern.compile("(\\d+)(?!.*\\d)");
    /**
     * Static and shared by every panel in the process. queueItemIcon fills it, mapping a queue
     * label to the icon Uri last seen for an item with that exact title.
     */
    public static final HashMap ICON_CACHE = new HashMap<>();
    public static final ComponentName MURGLAR_PLAYER_SERVICE = new ComponentName(
            "com.badmanners.murglar2", "com.badmanners.murglar.player.PlayerService");
    /**
     * The session packages that refreshSessions treats as the "carplay" source; whichever session
     * matches first is kept.
     */
    public static final String[] CARPLAY_PACKAGES = {"com.autolink.carplay.app", "com.autolink.carplay"};

    static {
        new ComponentName("com.autolink.carplay.app", "com.autolink.carplay.app.MainActivity");
    }

    public final HomeActivity homeActivity;
    public final SharedPreferences prefs;
    /**
     * Used for getActiveSessions and the panel's listener. Both need the notification-listener
     * component named by serviceName to be granted, and they throw SecurityException otherwise.
     */
    public final MediaSessionManager sessionManager;
    public final ComponentName serviceName;
    /**
     * Shared client from getInstance. It supplies tuner status, station lists and binders, and
     * holds the Bluetooth cover cache fields coverKey and coverBitmap.
     */
    public final OneOsMediaClient serviceClient;
    public final LinearLayout contentLayout;
    public final HorizontalScrollView chipScroll;
    public final TextView murglarTab;
    public final TextView radioTab;
    public final LinearLayout nowPlayingRow;
    public final ImageView coverImage;
    public final TextView titleView;
    public final TextView artistView;
    public final LinearLayout btPanel;
    public final ImageView btCover;
    public final TextView btTitle;
    public final TextView btSubtitle;
    public final ImageView likeButton;
    public final ImageView playPauseButton;
    public final LinearLayout queueList;
    /**
     * Holds the queue scroller. It receives the narrow width computed in the constructor.
     */
    public final SizeVisibilityLayout queueContainer;
    public final HorizontalScrollView queueScroll;
    public final TextView elapsedLabel;
    public final TextView remainingLabel;
    public final FrameLayout progressTrack;
    public final View progressFill;
    public final TextView permissionHint;
    public final TextView bluetoothTab;
    public final TextView fmTab;
    public final TextView carplayTab;
    public final LinearLayout fmPanel;
    public final TextView allStationsTab;
    public final TextView favoritesTab;
    /**
     * Restricts the FM grid to favourite stations. Stored under "fm_favorites_only" so it survives
     * restarts.
     */
    public boolean favoritesOnly;
    public final LinearLayout stationList;
    public final ScrollView stationScroll;
    public final HashSet<String> favorites = new HashSet<>(); // ключи band:частота
    /**
     * Resource id to drawable from the radio service package. A null value is stored for ids that
     * failed to load, so each one is tried once.
     */
    public final HashMap<Integer, Drawable> stationIcons = new HashMap<>();
    public final HashMap artUris = new HashMap<>();
    /**
     * Key of the last drawn FM grid. Setting it to "" forces the next updateNowPlaying to rebuild
     * every tile.
     */
    public String lastRenderKey = "";
    /**
     * Items from the player's media browser, drawn as extra queue cards after the two fixed ones.
     */
    public ArrayList<MediaBrowser.MediaItem> browserItems = new ArrayList<>();
    /**
     * Elapsed-realtime time of the last radio start attempt. The initial -8000 makes
     * wasLaunchedRecently false from the start, because now minus -8000 is at least 8000.
     */
    public long lastLaunchTime = -8000L;
    /**
     * The controllers the two session callbacks are registered on. They can be older instances
     * than the matching fields below when the session token has not changed.
     */
    public MediaController murglarSession;
    public MediaController radioSession;
    /**
     * The newest controllers from refreshSessions, used for display and transport commands.
     */
    public MediaController murglarController;
    public MediaController radioController;
    public MediaController btController;
    public MediaController carplayController;
    /**
     * Used in place of the player controller when no active player session exists; cleared on
     * detach.
     */
    public MediaController fallbackController;
    public MediaBrowser murglarBrowser;
    public MediaBrowser radioBrowser;
    public ValueAnimator animator;
    public LinearLayout overlayView;
    /** Murglar открыт в окне; окно закрывается, когда там запущено другое воспроизведение. */
    public boolean launchPending;
    /**
     * Queue title and media id recorded by openPlayerApp, compared later by closeStaleWindow.
     */
    public String lastQueueTitle;
    public String lastMediaId;
    /**
     * Station picked by tuneTo. While its band equals band, its frequency and label win over what
     * the tuner reports.
     */
    public FrequencyHolder currentStation;
    /**
     * Starts at 1 and is replaced by the tuner's band whenever the tuner reports a non-negative
     * value.
     */
    public int band = 1;
    /**
     * The station list last drawn in the grid, after any favourites filter; skip steps through it.
     */
    public List<FrequencyHolder> stations = Collections.emptyList();
    /**
     * Despite its name this holds a frequency: updateNowPlaying stores the drawn frequency here,
     * -1 when unknown, and skip falls back to it.
     */
    public int stationIndex = -1;
    /**
     * Makes the tuner request in updateNowPlaying queue at most once for the life of the panel.
     */
    public boolean tunerRequested;
    /**
     * Either one of the two app packages or one of the keys "fm", "bt" and "carplay". It is stored
     * under "media_source".
     */
    public String sourcePackage;
    /**
     * Negative means no seek drag is in progress. Otherwise updateProgress shows this fraction of
     * the duration as the position.
     */
    public float seekFraction = -1.0f;
    /**
     * Position shown after a seek until elapsedRealtime passes seekHoldUntil, so the bar does not
     * jump back before the player reports the new position.
     */
    public long pendingSeekPosition;
    public long seekHoldUntil;

    /**
     * Builds the whole view tree once. The order of addView calls on contentLayout sets the
     * vertical order: tabs, now-playing row, Bluetooth panel, FM panel, queue, progress row, then
     * controls.
     */
    public MediaPanel(HomeActivity homeActivity) {
        super(homeActivity);
        this.homeActivity = homeActivity;
        prefs = homeActivity.getSharedPreferences("home", Context.MODE_PRIVATE);
        sessionManager = homeActivity.getSystemService(MediaSessionManager.class);
        serviceName = new ComponentName(homeActivity, MediaAccessService.class);
        // When no source has been stored, the player app is the default.
        sourcePackage = prefs.getString("media_source", "com.badmanners.murglar2");
        serviceClient = OneOsMediaClient.getInstance(homeActivity);

        setBackground(new StateBackground(1, SplitScreenUtils.floatDpToPx(homeActivity, 44.0f), SplitScreenUtils.floatDpToPx(homeActivity, 2.0f)));

        contentLayout = new LinearLayout(homeActivity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(SplitScreenUtils.floatDpToPx(homeActivity, 28), SplitScreenUtils.floatDpToPx(homeActivity, 28), SplitScreenUtils.floatDpToPx(homeActivity, 28), SplitScreenUtils.floatDpToPx(homeActivity, 20));
        addView(contentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout tabRow = new FrameLayout(homeActivity);
        chipScroll = new HorizontalScrollView(homeActivity);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
        LinearLayout chipRow = new LinearLayout(homeActivity);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);
        chipRow.setPadding(0, SplitScreenUtils.floatDpToPx(homeActivity, 6), SplitScreenUtils.floatDpToPx(homeActivity, 8), SplitScreenUtils.floatDpToPx(homeActivity, 6));
        murglarTab = SplitScreenUtils.createActionLabel(homeActivity, "Murglar", 18.0f, new ActionTask(this, 1));
        radioTab = SplitScreenUtils.createActionLabel(homeActivity, "Яндекс Радио", 18.0f, new ActionTask(this, 2));
        fmTab = SplitScreenUtils.createActionLabel(homeActivity, "FM", 18.0f, new ActionTask(this, 4));
        bluetoothTab = SplitScreenUtils.createActionLabel(homeActivity, "Bluetooth", 18.0f, new ActionTask(this, 5));
        carplayTab = SplitScreenUtils.createActionLabel(homeActivity, "CarPlay", 18.0f, new ActionTask(this, 6));
        TextView[] tabs = {murglarTab, radioTab, fmTab, bluetoothTab, carplayTab};
        /* Ряд скроллится, поэтому ширина вкладки — по контенту */
        for (int index = 0; index < tabs.length; index++) {
            // Each tab is 48dp high and as wide as its text, but never narrower than the minimum
            // width set below.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, SplitScreenUtils.floatDpToPx(homeActivity, 48));
            // The gap goes only between tabs, so the first tab sits flush with the row's start.
            if (index > 0) params.leftMargin = SplitScreenUtils.floatDpToPx(homeActivity, 6);
            /* одинаковая минимальная ширина вкладок */
            tabs[index].setMinWidth(SplitScreenUtils.floatDpToPx(homeActivity, 124));
            tabs[index].setPadding(SplitScreenUtils.floatDpToPx(homeActivity, 20), 0, SplitScreenUtils.floatDpToPx(homeActivity, 20), 0);
            chipRow.addView(tabs[index], params);
        }
        // The chip row is wrap-content inside the horizontal scroller, so tabs wider than the card
        // scroll instead of shrinking.
        chipScroll.addView(chipRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        tabRow.addView(chipScroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, SplitScreenUtils.floatDpToPx(homeActivity, 58)));
        chipScroll.setOnTouchListener(new TouchInterceptListener(2));
        LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tabLayoutParams.rightMargin = SplitScreenUtils.floatDpToPx(homeActivity, 10);
        contentLayout.addView(tabRow, tabLayoutParams);

        nowPlayingRow = new LinearLayout(homeActivity);
        nowPlayingRow.setGravity(Gravity.CENTER_VERTICAL);

        coverImage = new ImageView(homeActivity);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clipping to the outline of the rounded gradient background rounds the cover's corners.
        // The gradient shows when no bitmap is set.
        coverImage.setClipToOutline(true);
        coverImage.setBackground(cornerBackground(SplitScreenUtils.floatDpToPx(homeActivity, 20)));
        nowPlayingRow.addView(coverImage, new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(homeActivity, 112), SplitScreenUtils.floatDpToPx(homeActivity, 112)));

        LinearLayout labelContainer = new LinearLayout(homeActivity);
        labelContainer.setOrientation(LinearLayout.VERTICAL);
        titleView = SplitScreenUtils.createTextView(homeActivity, "", 28.0f, SplitScreenUtils.idleTextColor, true);
        artistView = SplitScreenUtils.createTextView(homeActivity, "", 21.0f, SplitScreenUtils.accentColor, false);
        for (TextView view : new TextView[]{titleView, artistView}) {
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        labelContainer.addView(titleView, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams artistParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        artistParams.topMargin = SplitScreenUtils.floatDpToPx(homeActivity, 8);
        labelContainer.addView(artistView, artistParams);
        // Width 0 with weight 1 gives the labels all the space left between the 112dp cover and
        // the 64dp like button.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        labelParams.leftMargin = SplitScreenUtils.floatDpToPx(homeActivity, 20);
        labelParams.rightMargin = SplitScreenUtils.floatDpToPx(homeActivity, 12);
        nowPlayingRow.addView(labelContainer, labelParams);

        likeButton = SplitScreenUtils.createIcon(homeActivity, com.geely.geelauncher.R.drawable.ic_heart, SplitScreenUtils.idleTextColor);
        likeButton.setPadding(SplitScreenUtils.floatDpToPx(homeActivity, 16), SplitScreenUtils.floatDpToPx(homeActivity, 16), SplitScreenUtils.floatDpToPx(homeActivity, 16), SplitScreenUtils.floatDpToPx(homeActivity, 16));
        likeButton.setBackground(new StateBackground(2, SplitScreenUtils.floatDpToPx(homeActivity, 32), SplitScreenUtils.floatDpToPx(homeActivity, 1.5f)));
        likeButton.setContentDescription("Нравится");
        likeButton.setOnClickListener(new MediaPanelClickListener(this, 4));
        // The like button starts visible, but updateNowPlaying hides it whenever no like action is
        // offered.
        nowPlayingRow.addView(likeButton, new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(homeActivity, 64), SplitScreenUtils.floatDpToPx(homeActivity, 64)));

        nowPlayingRow.setOnClickListener(new MediaPanelClickListener(this, 5));
        LinearLayout.LayoutParams nowRowParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        nowRowParams.topMargin = SplitScreenUtils.floatDpToPx(homeActivity, 20);
        contentLayout.addView(nowPlayingRow, nowRowParams);

        btPanel = new LinearLayout(homeActivity);
        btPanel.setOrientation(LinearLayout.VERTICAL);
        btPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        btCover = new ImageView(homeActivity);
        btCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        btCover.setClipToOutline(true);
        btCover.setBackground(cornerBackground(SplitScreenUtils.floatDpToPx(homeActivity, 24)));
        // Height 0 with weight 1 lets the cover fill whatever height the title and subtitle leave.
        btPanel.addView(btCover, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        btTitle = SplitScreenUtils.createTextView(homeActivity, "", 26.0f, SplitScreenUtils.idleTextColor, true);
        btSubtitle = SplitScreenUtils.createTextView(homeActivity, "", 21.0f, SplitScreenUtils.accentColor, false);
        for (TextView view : new TextView[]{btTitle, btSubtitle}) {
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        LinearLayout.LayoutParams btTitleParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        btTitleParams.topMargin = SplitScreenUtils.floatDpToPx(homeActivity, 14);
        btPanel.addView(btTitle, btTitleParams);
        LinearLayout.LayoutParams btSubtitleParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        btSubtitleParams.topMargin = SplitScreenUtils.floatDpToPx(homeActivity, 4);
        btPanel.addView(btSubtitle, btSubtitleParams);
        LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        btParams.topMargin = SplitScreenUtils.floatDpToPx(homeActivity, 16);
        // Hidden until updateNowPlaying finds the "bt" source selected; the FM panel below starts
        // hidden the same way.
        btPanel.setVisibility(GONE);
        contentLayout.addView(btPanel, btParams);

        fmPanel = new LinearLayout(homeActivity);
        fmPanel.setOrientation(LinearLayout.VERTICAL);
        fmPanel.setVisibility(GONE);
        /* Две вкладки: «Все станции» и «Избранное»; справа кнопка «Скан» */
        LinearLayout tunerToolbar = new LinearLayout(homeActivity);
        tunerToolbar.setOrientation(LinearLayout.HORIZONTAL);
        tunerToolbar.setGravity(Gravity.CENTER_VERTICAL);
        allStationsTab = SplitScreenUtils.createActionLabel(homeActivity, "Все станции", 17.0f, new ActionTask(this, 7));
        LinearLayout.LayoutParams allTabParams = new LinearLayout.LayoutParams(0, SplitScreenUtils.floatDpToPx(homeActivity, 42), 1.0f);
        allTabParams.rightMargin = SplitScreenUtils.floatDpToPx(homeActivity, 10);
        tunerToolbar.addView(allStationsTab, allTabParams);
        favoritesTab = SplitScreenUtils.createActionLabel(homeActivity, "Избранное", 17.0f, new ActionTask(this, 25));
        tunerToolbar.addView(favoritesTab, new LinearLayout.LayoutParams(0, SplitScreenUtils.floatDpToPx(homeActivity, 42), 1.0f));
        TextView scanButton = SplitScreenUtils.createTextView(homeActivity, "↻  Скан", 16.0f, SplitScreenUtils.idleTextColor, false);
        scanButton.setGravity(Gravity.CENTER);
        GradientDrawable scanBackground = new GradientDrawable();
        scanBackground.setCornerRadius(SplitScreenUtils.floatDpToPx(homeActivity, 23));
        scanBackground.setColor(0x22FFFFFF);
        scanBackground.setStroke(SplitScreenUtils.floatDpToPx(homeActivity, 1), 0x33FFFFFF);
        scanButton.setBackground(scanBackground);
        scanButton.setOnClickListener(new MediaPanelClickListener(this, 0));
        LinearLayout.LayoutParams scanParams = new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(homeActivity, 96), SplitScreenUtils.floatDpToPx(homeActivity, 46));
        scanParams.leftMargin = SplitScreenUtils.floatDpToPx(homeActivity, 10);
        tunerToolbar.addView(scanButton, scanParams);
        // The favourites flag and set are loaded before the two tabs are highlighted, so the
        // highlight matches the restored state.
        favoritesOnly = prefs.getBoolean("fm_favorites_only", false);
        favorites.addAll(prefs.getStringSet("fm_favorites", Collections.<String>emptySet()));
        // Exactly one of the two tabs is highlighted, because they take opposite values of
        // favoritesOnly.
        SplitScreenUtils.setRoundBackground(allStationsTab, !favoritesOnly, 20);
        SplitScreenUtils.setRoundBackground(favoritesTab, favoritesOnly, 20);
        fmPanel.addView(tunerToolbar, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        /* Станции — сеткой, с прокруткой, без видимой полосы */
        stationScroll = new ScrollView(homeActivity);
        stationScroll.setVerticalScrollBarEnabled(false);
        stationScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        stationScroll.setOnTouchListener(new TouchInterceptListener(0));
        stationList = new LinearLayout(homeActivity);
        stationList.setOrientation(LinearLayout.VERTICAL);
        // The station list wraps its content inside the vertical scroller, so a long grid scrolls
        // within the weighted FM panel.
        stationScroll.addView(stationList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        scrollParams.topMargin = SplitScreenUtils.floatDpToPx(homeActivity, 10);
        fmPanel.addView(stationScroll, scrollParams);
        LinearLayout.LayoutParams fmParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        fmParams.topMargin = SplitScreenUtils.floatDpToPx(homeActivity, 12);
        contentLayout.addView(fmPanel, fmParams);

        // A 142dp width handed to SizeVisibilityLayout together with this panel.
        int queueNarrowWidth = SplitScreenUtils.floatDpToPx(homeActivity, 142);
        queueContainer = new SizeVisibilityLayout(this, homeActivity, queueNarrowWidth);
        queueScroll = new HorizontalScrollView(homeActivity);
        queueScroll.setHorizontalScrollBarEnabled(false);
        queueScroll.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
        // Padding with clipToPadding off makes the first card start 28dp in, yet lets cards scroll
        // out to the card's edges.
        queueScroll.setPadding(SplitScreenUtils.floatDpToPx(homeActivity, 28), 0, SplitScreenUtils.floatDpToPx(homeActivity, 28), 0);
        queueScroll.setClipToPadding(false);
        queueList = new LinearLayout(homeActivity);
        queueScroll.addView(queueList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        queueContainer.addView(queueScroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        // Needed so the queue's negative margins are not clipped by contentLayout's padding.
        contentLayout.setClipToPadding(false);
        LinearLayout.LayoutParams queueParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        // Negative margins of 28dp cancel contentLayout's 28dp side padding, so the queue strip
        // spans the card's full width.
        queueParams.leftMargin = -SplitScreenUtils.floatDpToPx(homeActivity, 28);
        queueParams.rightMargin = -SplitScreenUtils.floatDpToPx(homeActivity, 28);
        contentLayout.addView(queueContainer, queueParams);

        LinearLayout progressRow = new LinearLayout(homeActivity);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        elapsedLabel = SplitScreenUtils.createTextView(homeActivity, "", 18.0f, SplitScreenUtils.accentColor, false);
        remainingLabel = SplitScreenUtils.createTextView(homeActivity, "", 18.0f, SplitScreenUtils.accentColor, false);
        progressTrack = new FrameLayout(homeActivity);
        GradientDrawable trackDrawable = new GradientDrawable();
        trackDrawable.setColor(0x1FFFFFFF); // 12% белого
        trackDrawable.setCornerRadius(SplitScreenUtils.floatDpToPx(homeActivity, 10));
        progressTrack.setBackground(trackDrawable);
        progressTrack.setClipToOutline(true);
        progressFill = new View(homeActivity);
        GradientDrawable fillDrawable = new GradientDrawable();
        fillDrawable.setColor(SplitScreenUtils.idleTextColor);
        fillDrawable.setCornerRadius(SplitScreenUtils.floatDpToPx(homeActivity, 10));
        progressFill.setBackground(fillDrawable);
        // The fill starts at width 0; updateProgress sets its width in pixels as a share of the
        // track's measured width.
        progressTrack.addView(progressFill, new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));
        progressRow.addView(elapsedLabel);
        /* полоса с отступами по бокам, по ней можно перемотать */
        FrameLayout seekContainer = new FrameLayout(homeActivity);
        seekContainer.addView(progressTrack, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, SplitScreenUtils.floatDpToPx(homeActivity, 14), Gravity.CENTER_VERTICAL));
        // The listener sits on the 44dp container rather than the 14dp track, which gives a taller
        // touch area for seeking.
        seekContainer.setOnTouchListener(new SeekTouchListener(1, this));
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, SplitScreenUtils.floatDpToPx(homeActivity, 44), 1.0f);
        seekParams.leftMargin = SplitScreenUtils.floatDpToPx(homeActivity, 14);
        seekParams.rightMargin = SplitScreenUtils.floatDpToPx(homeActivity, 14);
        progressRow.addView(seekContainer, seekParams);
        progressRow.addView(remainingLabel);
        contentLayout.addView(progressRow, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout controlRow = new LinearLayout(homeActivity);
        controlRow.setGravity(Gravity.CENTER);
        // Play and pause use a 76dp icon, while previous and next use 60dp. createControlIcon pads
        // each one to the shared 84dp row height.
        playPauseButton = createControlIcon(com.geely.geelauncher.R.drawable.ic_media_play, 76);
        ImageView prevButton = createControlIcon(com.geely.geelauncher.R.drawable.ic_media_prev, 60);
        ImageView nextButton = createControlIcon(com.geely.geelauncher.R.drawable.ic_media_next, 60);
        prevButton.setOnClickListener(new MediaPanelClickListener(this, 1));
        nextButton.setOnClickListener(new MediaPanelClickListener(this, 2));
        playPauseButton.setOnClickListener(new MediaPanelClickListener(this, 3));
        TouchInterceptListener controlInterceptor = new TouchInterceptListener(1);
        prevButton.setOnTouchListener(controlInterceptor);
        nextButton.setOnTouchListener(controlInterceptor);
        playPauseButton.setOnTouchListener(controlInterceptor);
        /* Одинаковая ширина + центрирование: иконки встают ровно в середине своих колонок */
        for (ImageView button : new ImageView[]{prevButton, playPauseButton, nextButton}) {
            // Three equal weights give three equal columns, so the play button stays centred
            // whatever the card width.
            controlRow.addView(button, new LinearLayout.LayoutParams(0, SplitScreenUtils.floatDpToPx(homeActivity, 84), 1.0f));
        }
        LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        controlParams.topMargin = SplitScreenUtils.floatDpToPx(homeActivity, 8);
        contentLayout.addView(controlRow, controlParams);

        // Laid over the content and shown only by refreshSessions when session access is denied;
        // tapping it goes to HomeClickHandler.
        permissionHint = SplitScreenUtils.createTextView(homeActivity, "Разрешите GeeLauncher доступ к уведомлениям, чтобы видеть, что играет", 26.0f, SplitScreenUtils.accentColor, false);
        permissionHint.setSingleLine(false);
        permissionHint.setGravity(Gravity.CENTER);
        permissionHint.setPadding(SplitScreenUtils.floatDpToPx(homeActivity, 40), 0, SplitScreenUtils.floatDpToPx(homeActivity, 40), 0);
        permissionHint.setOnClickListener(new HomeClickHandler(homeActivity, 8));
        addView(permissionHint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Highlights the tab of the source restored from preferences.
        updateTabs();
    }

    /**
     * Returns a tinted icon whose vertical padding centres a drawable of the given dp size in an
     * 84dp-high slot.
     */
    public final ImageView createControlIcon(int drawableId, int size) {
        ImageView control = SplitScreenUtils.createIcon(homeActivity, drawableId, SplitScreenUtils.idleTextColor);
        control.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Padding is (84 - size) / 2 dp top and bottom: size 76 gives 4dp each, and size 60 gives
        // 12dp each.
        control.setPadding(0, SplitScreenUtils.floatDpToPx(homeActivity, (84 - size) / 2.0f), 0, SplitScreenUtils.floatDpToPx(homeActivity, (84 - size) / 2.0f));
        return control;
    }

    /**
     * Builds a rounded diagonal gradient from the first three colours of the user's accent
     * palette.
     */
    public final GradientDrawable cornerBackground(float radius) {
        int[][] palettes = SplitScreenUtils.accentPalettes;
        int index = SplitScreenUtils.accentPalette(homeActivity);
        // Palette indexes outside 0 to 4 fall back to palette 0, so a bad stored value cannot
        // index past the table.
        if (index < 0 || index >= 5) index = 0;
        int[] pair = palettes[index];
        // The gradient runs from top-left to bottom-right through pair[0], pair[1] and pair[2].
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{pair[0], pair[1], pair[2]});
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /** Registers for the media sessions; MediaAccessService calls it again once access is given. */
    public final void watchSessions() {
        /* Трекер медиасессий один на весь процесс */
        if (MediaSessionTracker.instance == null) {
            // Uses the application context so the process-wide tracker does not hold on to this
            // activity.
            Context context = homeActivity.getApplicationContext();
            MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
            ComponentName tracker = new ComponentName(context, MediaAccessService.class);
            MediaSessionTracker fresh = new MediaSessionTracker();
            try {
                // Callbacks are posted on the main looper, so the tracker is updated on the UI
                // thread.
                manager.addOnActiveSessionsChangedListener(
                        new SessionsChangedListener(1, fresh), tracker,
                        new Handler(Looper.getMainLooper()));
                // Seeds the tracker with the sessions active now, because the listener reports
                // only later changes.
                fresh.updateControllers(manager.getActiveSessions(tracker));
                // Published only after both calls succeed. If access is denied the instance stays
                // null and the next call tries again.
                MediaSessionTracker.instance = fresh;
            } catch (SecurityException ignored) {
                // без прав на уведомления сессий не увидеть
            }
        }
        try {
            // Adds this panel's own listener, which refreshes only this panel; without access the
            // call throws and is skipped.
            sessionManager.addOnActiveSessionsChangedListener(sessionsListener, serviceName);
        } catch (SecurityException ignored) {
            // без прав на уведомления сессий не увидеть
        }
    }

    /**
     * On attach the panel watches sessions, connects a media browser to the player service when
     * the player is installed, and then draws the current state.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        watchSessions();
        // A browser is created only when none exists. Detach sets the field to null, so each new
        // attach connects a new one.
        if (murglarBrowser == null) {
            try {
                // Looks the player package up; if it is missing the browser is skipped but
                // sessions are still read and the refresh task is posted.
                homeActivity.getPackageManager().getPackageInfo("com.badmanners.murglar2", 0);
            } catch (PackageManager.NameNotFoundException ignored) {
                // Murglar не установлен
                refreshSessions();
                // Posting runs refreshTask after the current attach finishes rather than inside
                // it.
                post(refreshTask);
                return;
            }
            // обработчик получает браузер через массив, заполненный после создания
            MediaBrowser[] survivor = new MediaBrowser[1];
            survivor[0] = new MediaBrowser(homeActivity, MURGLAR_PLAYER_SERVICE,
                    new MediaConnectionCallback(this, survivor, 0), null);
            murglarBrowser = survivor[0];
            // The connection callback reads the browser from the array slot, which is filled
            // before connect() is called.
            murglarBrowser.connect();
        }
        refreshSessions();
        post(refreshTask);
    }

    @Override
    public final void onDetachedFromWindow() {
        // The pending refresh is removed first so it cannot run against a detached panel.
        removeCallbacks(refreshTask);
        try {
            sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
        } catch (RuntimeException ignored) {
        }
        // Passing null for both unregisters the two session callbacks and clears the controllers.
        bindControllers(null, null);
        if (murglarBrowser != null) murglarBrowser.disconnect();
        // Both browsers are disconnected and set to null, so nothing stays bound while the panel
        // is off screen.
        murglarBrowser = null;
        fallbackController = null;
        if (radioBrowser != null) radioBrowser.disconnect();
        radioBrowser = null;
        super.onDetachedFromWindow();
    }

    /** Не перепривязываем колбэки к сессии с тем же токеном. */
    public final void bindControllers(MediaController murglar, MediaController radio) {
        // The player callback moves only when the new controller is a different object and its
        // session token differs, or when either side is null. Example: refreshSessions gets a new
        // controller object for the same session on each pass; the tokens match, so the callback
        // stays where it is.
        if (murglarSession != murglar && (murglarSession == null || murglar == null
                || !murglarSession.getSessionToken().equals(murglar.getSessionToken()))) {
            // The old session loses the callback before the new one gets it, so the callback is
            // registered with at most one player session.
            if (murglarSession != null) murglarSession.unregisterCallback(murglarCallback);
            if (murglar != null) {
                // Seeds wasPlaying from the current state, so the callback compares later changes
                // against the real starting state.
                murglarCallback.wasPlaying = MediaSessionTracker.isPlaying(murglar.getPlaybackState());
                murglar.registerCallback(murglarCallback);
            }
            murglarSession = murglar;
        }
        if (radioSession != radio && (radioSession == null || radio == null
                || !radioSession.getSessionToken().equals(radio.getSessionToken()))) {
            if (radioSession != null) radioSession.unregisterCallback(radioCallback);
            if (radio != null) {
                radioCallback.wasPlaying = MediaSessionTracker.isPlaying(radio.getPlaybackState());
                radio.registerCallback(radioCallback);
            }
            radioSession = radio;
        }
        // These are always updated, even when the callbacks were not moved, so commands go to the
        // newest controller object.
        murglarController = murglar;
        radioController = radio;
    }

    /**
     * One callback per app package; bindControllers registers and unregisters them.
     */
    public final MediaSessionCallback murglarCallback =
            new MediaSessionCallback(this, "com.badmanners.murglar2");
    public final MediaSessionCallback radioCallback =
            new MediaSessionCallback(this, "ru.yandex.mobile.fmradio");

    /**
     * Saves the filter, switches the tab highlight and redraws the grid at once.
     */
    public final void setFavoritesOnly(boolean only) {
        favoritesOnly = only;
        prefs.edit().putBoolean("fm_favorites_only", only).apply();
        SplitScreenUtils.setRoundBackground(allStationsTab, !only, 20);
        SplitScreenUtils.setRoundBackground(favoritesTab, only, 20);
        // Clearing the key makes the next updateNowPlaying rebuild the station tiles.
        lastRenderKey = "";
        updateNowPlaying();
    }

    /**
     * Key used in the favourites set: band 1 and frequency 101700 give "1:101700".
     */
    public static String stationKey(FrequencyHolder station) {
        return station.band + ":" + station.frequency;
    }

    /**
     * Marks the station as current at once, then asks the tuner service to change over. The tile
     * highlight moves before the tuner confirms.
     */
    public final void tuneTo(FrequencyHolder station) {
        band = station.band;
        currentStation = station;
        // Both tasks run once the service client is bound, in the order they are queued here.
        serviceClient.runWhenBound(new ActionTask(this, 15));
        serviceClient.runWhenBound(new RemoteCallTask(serviceClient, 0));
        // RadioTask runs 400ms later, after the two queued service tasks have had time to act.
        postDelayed(new RadioTask(this, station, 0), 400L);
        // Saved so restoreFrequency can tune back to it when FM is selected again.
        prefs.edit().putInt("fm_frequency", station.frequency).apply();
        lastRenderKey = ""; // принудительно перерисовать плитки с новой подсветкой
        // A follow-up ActionTask runs 600ms after tuning.
        postDelayed(new ActionTask(this, 16), 600L);
    }

    /**
     * Favourite radio titles are stored as one newline-separated string: "A\nB" becomes [A, B].
     */
    public static ArrayList<String> loadRadioFavorites(SharedPreferences prefs) {
        String stored = prefs.getString("radio_favorites", "");
        // The empty check is needed because splitting "" would yield a list holding one empty
        // title instead of an empty list.
        return stored.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(stored.split("\n")));
    }

    /** Для активного элемента очереди подпись берётся из альбома в метаданных. */
    public static String queueItemLabel(MediaSession.QueueItem item, MediaController controller) {
        // The item's own title is the default label.
        CharSequence title = item.getDescription().getTitle();
        PlaybackState state = controller == null ? null : controller.getPlaybackState();
        // Only the item the session reports as active uses the album name; any other item, or a
        // missing state, keeps its title.
        if (state != null && state.getActiveQueueItemId() == item.getQueueId()) {
            MediaMetadata metadata = controller.getMetadata();
            String album = metadata == null ? null
                    : metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
            if (album != null && !album.isEmpty()) return album;
        }
        // A null title gives a null label, which the callers compare with equals and so never
        // match.
        return title == null ? null : title.toString();
    }

    /** Иконка элемента очереди запоминается по подписи. */
    public static Uri queueItemIcon(MediaSession.QueueItem item, MediaController controller) {
        // When the label equals the item's own title, the item's icon is cached under that label.
        // When the label differs, because the active item shows an album name, the icon cached
        // under that label is used instead, so the active card keeps the picture last seen for
        // that name.
        String label = queueItemLabel(item, controller);
        CharSequence title = item.getDescription().getTitle();
        Uri icon = item.getDescription().getIconUri();
        if (label != null) {
            if (title != null && label.contentEquals(title)) {
                if (icon != null) {
                    ICON_CACHE.put(label, icon);
                    return icon;
                }
            } else {
                // Falls through to the item's own icon when nothing was cached under the label.
                Uri cached = (Uri) ICON_CACHE.get(label);
                if (cached != null) return cached;
            }
        }
        return icon;
    }

    /**
     * Appends one 112dp card to the queue strip: artwork, an optional highlight ring and a
     * caption. Tapping the card runs action.
     */
    public final void addQueueCard(Uri artworkUri, String label, int fallbackIcon, boolean current,
                                   Runnable action) {
        HomeActivity context = homeActivity;
        int cardSize = SplitScreenUtils.floatDpToPx(context, 112);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        FrameLayout artwork = new FrameLayout(context);
        artwork.setBackground(cornerBackground(SplitScreenUtils.floatDpToPx(context, 20)));
        artwork.setClipToOutline(true);
        // A non-zero fallbackIcon shows a fixed icon and skips the image load; zero means artwork
        // comes from the Uri.
        if (fallbackIcon != 0) {
            artwork.addView(SplitScreenUtils.createIcon(context, fallbackIcon, 0xFFFFFFFF),
                    new FrameLayout.LayoutParams(SplitScreenUtils.floatDpToPx(context, 44), SplitScreenUtils.floatDpToPx(context, 44),
                            Gravity.CENTER));
        } else {
            // The first letter of the label is added before the image, so the image covers it once
            // loaded and the letter shows while it is not.
            artwork.addView(SplitScreenUtils.createTextView(context,
                            label.isEmpty() ? "" : label.substring(0, 1),
                            40.0f, 0xFFFFFFFF, true),
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            artwork.addView(image, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Loads the artwork at the card's pixel size.
            ImageLoader.load(image, artworkUri, cardSize);
        }
        // The current card gets a 5dp ring in the first accent colour, drawn above the artwork
        // because it is added last.
        if (current) {
            View ring = new View(context);
            GradientDrawable frame = new GradientDrawable();
            frame.setCornerRadius(SplitScreenUtils.floatDpToPx(context, 20));
            int strokeWidth = SplitScreenUtils.floatDpToPx(context, 5);
            int palette = SplitScreenUtils.accentPalette(context);
            // The same 0 to 4 palette clamp as cornerBackground.
            frame.setStroke(strokeWidth, SplitScreenUtils.accentPalettes[palette < 0 || palette >= 5 ? 0 : palette][0]);
            ring.setBackground(frame);
            artwork.addView(ring, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        card.addView(artwork, new LinearLayout.LayoutParams(cardSize, cardSize));
        TextView caption = SplitScreenUtils.createTextView(context, label, 16.0f,
                current ? SplitScreenUtils.idleTextColor : SplitScreenUtils.accentColor, current);
        caption.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(
                cardSize, FrameLayout.LayoutParams.WRAP_CONTENT);
        captionParams.topMargin = SplitScreenUtils.floatDpToPx(context, 8);
        card.addView(caption, captionParams);
        // The 4 passed with the action is a RunnableClickListener argument whose meaning is not
        // set here.
        card.setOnClickListener(new RunnableClickListener(action, 4));
        card.setContentDescription(label);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Only cards after the first get a 14dp left gap; rebuildQueue's drag step of 112 + 14 dp
        // relies on this spacing.
        if (queueList.getChildCount() > 0) {
            params.leftMargin = SplitScreenUtils.floatDpToPx(context, 14);
        }
        queueList.addView(card, params);
    }

    /**
     * Switches the source: removes any overlay, stores the new key, starts the source's own
     * service work, then redraws tabs, queue and labels in that order.
     */
    public final void setSource(String source) {
        removeOverlay();
        sourcePackage = source;
        prefs.edit().putString("media_source", source).apply();
        // FM retunes to the saved frequency; "bt" and "carplay" queue their ActionTask once the
        // service client is bound. App sources need no start step here.
        if ("fm".equals(source)) {
            restoreFrequency();
        } else if ("bt".equals(source)) {
            serviceClient.runWhenBound(new ActionTask(this, 21));
        } else if ("carplay".equals(source)) {
            serviceClient.runWhenBound(new ActionTask(this, 14));
        }
        updateTabs();
        rebuildQueue();
        updateNowPlaying();
    }

    /**
     * Starts the package's launcher activity. A package without one returns silently, and a failed
     * start is logged instead of thrown.
     */
    public final void launchApp(String packageName) {
        HomeActivity activity = homeActivity;
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) return;
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Log.w("GeeClimate", "Cannot open " + packageName, exception);
        }
    }

    /** Открывает Murglar в окне и запоминает, что играло в момент открытия. */
    public final void openPlayerApp(Uri linkUri) {
        // A link opens as ACTION_VIEW; without one the player's main launcher entry is used.
        Intent intent = linkUri != null
                ? new Intent(Intent.ACTION_VIEW, linkUri)
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TASK starts the player's task fresh, so the window shows this activity and not an
        // older screen.
        intent.setComponent(MURGLAR_ACTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Records what the player is doing right now; closeStaleWindow compares later playback
        // with this record.
        MediaMetadata metadata = murglarController == null ? null : murglarController.getMetadata();
        lastQueueTitle = murglarController != null && murglarController.getQueueTitle() != null
                ? murglarController.getQueueTitle().toString() : null;
        lastMediaId = metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
        launchPending = true;
        SplitScreenUtils.openInWindow(homeActivity, MURGLAR_ACTIVITY, intent);
    }

    /**
     * Safe to call when no overlay is shown; it returns at once.
     */
    public final void removeOverlay() {
        if (overlayView == null) return;
        removeView(overlayView);
        overlayView = null;
    }

    /**
     * The panel's own session listener, added in watchSessions and removed on detach.
     */
    public final SessionsChangedListener sessionsListener = new SessionsChangedListener(2, this);
    public final PeriodicTask refreshTask = new PeriodicTask(5, this);

    /**
     * Reads the active sessions, shows either the content or the permission hint, keeps one
     * controller per source, and redraws.
     */
    public final void refreshSessions() {
        LinearLayout libraryPanel = contentLayout;
        TextView consentPlaceholder = permissionHint;
        List<MediaController> sessions;
        try {
            // Throws SecurityException when notification access is missing, which is handled just
            // below.
            sessions = sessionManager.getActiveSessions(serviceName);
        } catch (SecurityException ignored) {
            // нет доступа к уведомлениям — показываем подсказку
            bindControllers(null, null);
            consentPlaceholder.setVisibility(View.VISIBLE);
            libraryPanel.setVisibility(View.GONE);
            return;
        }
        // Access works, so the hint is hidden and the content shown; these calls are repeated on
        // every refresh.
        consentPlaceholder.setVisibility(View.GONE);
        libraryPanel.setVisibility(View.VISIBLE);
        MediaController murglar = null, radio = null, leadbarBt = null, leadbarCarplay = null;
        for (MediaController controller : sessions) {
            String controllerPackage = controller.getPackageName();
            // Each check takes only the first matching session, so when two sessions share a
            // package the earlier one in the list wins.
            if ("com.badmanners.murglar2".equals(controllerPackage) && murglar == null) murglar = controller;
            if ("ru.yandex.mobile.fmradio".equals(controllerPackage) && radio == null) radio = controller;
            if ("com.android.bluetooth".equals(controllerPackage) && leadbarBt == null) leadbarBt = controller;
            for (String pkg : CARPLAY_PACKAGES) if (pkg.equals(controllerPackage) && leadbarCarplay == null) leadbarCarplay = controller;
        }
        btController = leadbarBt;
        carplayController = leadbarCarplay;
        // When the player has no active session, the fallback controller set elsewhere stands in
        // for it.
        bindControllers(murglar != null ? murglar : fallbackController, radio);
        /* Радио запускали недавно, а оно не играет — включаем */
        if (radio != null && wasLaunchedRecently()
                && !MediaSessionTracker.isPlaying(radio.getPlaybackState())) {
            // Resetting the launch time makes this automatic play happen once per launch, not on
            // every refresh.
            lastLaunchTime = -8000L;
            radio.getTransportControls().play();
        }
        // Queue first, then labels, since both read the controllers just bound.
        rebuildQueue();
        updateNowPlaying();
    }

    /**
     * Rebuilds the queue strip from nothing. Built-in sources hide it; the player shows fixed
     * cards plus browser items; the radio shows favourite stations that match its queue.
     */
    public final void rebuildQueue() {
        LinearLayout row = queueList;
        row.removeAllViews();
        // Visibility is set before the early return, so switching to a built-in source always
        // hides the strip.
        queueContainer.setVisibility(isBuiltInSource(sourcePackage) ? GONE : VISIBLE);
        if (isBuiltInSource(sourcePackage)) return;
        if ("com.badmanners.murglar2".equals(sourcePackage)) {
            // The queue title decides which player card is highlighted; an empty string matches
            // none of the names below.
            String playlist = murglarController != null && murglarController.getQueueTitle() != null
                    ? murglarController.getQueueTitle().toString() : "";
            // The queue card is offered only when the player reports a non-empty queue.
            if (murglarController != null && murglarController.getQueue() != null
                    && !murglarController.getQueue().isEmpty()) {
                addQueueCard(null, "Очередь", com.geely.geelauncher.R.drawable.ic_queue, false, new ActionTask(this, 0));
            }
            // These two cards are always present and light up when the queue title equals their
            // caption.
            addQueueCard(null, "Мои треки", com.geely.geelauncher.R.drawable.ic_heart_filled,
                    "Мои треки".equals(playlist), new ActionTask(this, 3));
            addQueueCard(null, "Моя волна", com.geely.geelauncher.R.drawable.ic_media_play,
                    "Моя волна".equals(playlist), new ActionTask(this, 10));
            // Every browser item becomes a card whose artwork comes from its icon Uri; a null
            // title is treated as "".
            for (MediaBrowser.MediaItem playlistItem : browserItems) {
                CharSequence title = playlistItem.getDescription().getTitle();
                String name = title == null ? "" : title.toString();
                addQueueCard(playlistItem.getDescription().getIconUri(), name, 0,
                        name.equals(playlist), new DispatchRunnable(this, playlistItem, 12));
            }
            return;
        }
        // Favourite titles, in their stored order, decide which radio stations appear and in what
        // order.
        ArrayList<String> favorites = loadRadioFavorites(prefs);
        List<MediaSession.QueueItem> queue = radioController == null ? null : radioController.getQueue();
        // A null queue means the radio app has no usable session. Within 8 seconds of a launch a
        // "starting" card is shown, otherwise a card that starts it.
        if (queue == null) {
            if (wasLaunchedRecently()) {
                addQueueCard(null, "Запускаю…", com.geely.geelauncher.R.drawable.ic_media_play, false, new SplitScreenTask(1));
            } else {
                addQueueCard(null, "Включить", com.geely.geelauncher.R.drawable.ic_media_play, false,
                        new ActionTask(this, 22));
            }
            return;
        }
        PlaybackState playbackState = radioController.getPlaybackState();
        // -1 is used when there is no playback state; it is compared with each item's id below.
        long activeQueueId = playbackState == null ? -1L : playbackState.getActiveQueueItemId();
        ArrayList<String> visible = new ArrayList<>();
        // Calls queueItemIcon for every item first, so the icon cache holds titles before any card
        // looks up a relabelled active item.
        for (MediaSession.QueueItem item : queue) queueItemIcon(item, radioController);
        // Each favourite is matched to the first queue item with the same label. Favourites not in
        // the queue get no card; duplicate labels show only once per favourite.
        for (String title : favorites) {
            for (MediaSession.QueueItem item : queue) {
                if (!title.equals(queueItemLabel(item, radioController))) continue;
                addQueueCard(queueItemIcon(item, radioController), title, 0,
                        item.getQueueId() == activeQueueId,
                        new DispatchRunnable(this, item, 13));
                visible.add(title);
                break;
            }
        }
        // Only favourite cards have been added so far, so child i of the row is the card for
        // visible.get(i), and drag handlers can use that index.
        for (int keptIndex = 0; keptIndex < visible.size(); keptIndex++) {
            final int index = keptIndex;
            View card = row.getChildAt(index);
            /* шаг сдвига = ширина карточки + боковое поле */
            int itemStep = SplitScreenUtils.floatDpToPx(homeActivity, 112 + 14);
            int cardCount = visible.size();
            final float[] drag = new float[1];
            final boolean[] dragging = new boolean[1];
            final int[] position = {index};
            // A long press starts the drag. The one-element arrays are shared between the
            // long-click and touch listeners so both see the same drag state.
            card.setOnLongClickListener(new DragStartListener(this, dragging, position, index));
            card.setOnTouchListener(new FavoriteDragListener(this, drag, dragging, position,
                    cardCount, index, itemStep, visible));
        }
        // The last card opens the station list; its caption depends on whether any favourites
        // exist.
        addQueueCard(null, favorites.isEmpty() ? "Избранное" : "Станции",
                com.geely.geelauncher.R.drawable.ic_star, false, new ActionTask(this, 24));
    }

    /**
     * True only for the three keys that are not app packages.
     */
    public static boolean isBuiltInSource(String source) {
        return "fm".equals(source) || "bt".equals(source) || "carplay".equals(source);
    }

    /** Закрывает окно Murglar, если там заиграло не то, что играло при открытии. */
    public static void closeStaleWindow(MediaPanel panel) {
        // Acts only while a window launch is pending and the player is actually playing.
        if (!panel.launchPending || panel.murglarController == null
                || !MediaSessionTracker.isPlaying(panel.murglarController.getPlaybackState())) return;
        MediaMetadata metadata = panel.murglarController.getMetadata();
        String queueTitle = panel.murglarController.getQueueTitle() == null ? null
                : panel.murglarController.getQueueTitle().toString();
        String mediaId = metadata == null ? null
                : metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
        // The same queue, the same media id and the player callback's wasPlaying flag mean the
        // window still shows what was playing at launch, so it stays open.
        if (Objects.equals(queueTitle, panel.lastQueueTitle)
                && Objects.equals(mediaId, panel.lastMediaId) && panel.murglarCallback.wasPlaying) return;
        // Cleared first, so this runs at most once per launch.
        panel.launchPending = false;
        // Other media is paused, overlays hidden and the stored window entry removed before the
        // window itself is closed.
        MediaSessionTracker.pauseOtherMedia("com.badmanners.murglar2");
        Context context = panel.homeActivity;
        ComponentName window = SplitScreenUtils.getStoredComponent(context, "window_app");
        OverlayManager.hideOverlays();
        context.getSharedPreferences("home", Context.MODE_PRIVATE).edit().remove("window_app").apply();
        // The window is closed only when a component was stored under "window_app".
        if (window != null) SplitScreenUtils.closeAndGoHome(context, window);
    }

    /**
     * Highlights only the tab whose key equals sourcePackage; an unknown value highlights none.
     */
    public final void updateTabs() {
        SplitScreenUtils.setRoundBackground(murglarTab, "com.badmanners.murglar2".equals(sourcePackage), 27);
        SplitScreenUtils.setRoundBackground(radioTab, "ru.yandex.mobile.fmradio".equals(sourcePackage), 27);
        SplitScreenUtils.setRoundBackground(fmTab, "fm".equals(sourcePackage), 27);
        SplitScreenUtils.setRoundBackground(bluetoothTab, "bt".equals(sourcePackage), 27);
        SplitScreenUtils.setRoundBackground(carplayTab, "carplay".equals(sourcePackage), 27);
    }

    /**
     * True for 8000ms after connectSource records a launch. Example: lastLaunchTime 100000 and now
     * 105000 give 5000, which is true; at 108000 the difference is 8000, which is false.
     */
    public final boolean wasLaunchedRecently() {
        return SystemClock.elapsedRealtime() - lastLaunchTime < 8000L;
    }

    /**
     * FM, and any unknown key, has no controller, so callers fall back to the tuner or to
     * defaults.
     */
    public final MediaController currentController() {
        if ("com.badmanners.murglar2".equals(sourcePackage)) return murglarController;
        if ("ru.yandex.mobile.fmradio".equals(sourcePackage)) return radioController;
        if ("bt".equals(sourcePackage)) return btController;
        if ("carplay".equals(sourcePackage)) return carplayController;
        return null;
    }

    /** Первое действие «нравится» из пользовательских действий сессии. */
    public static String likeAction(MediaController controller) {
        // Returns the first of the four known like or unlike action names, in the order the
        // session lists its custom actions, or null when none is present.
        PlaybackState state = controller == null ? null : controller.getPlaybackState();
        if (state == null) return null;
        for (PlaybackState.CustomAction action : state.getCustomActions()) {
            String name = action.getAction();
            if ("ACTION_LIKE".equals(name) || "ACTION_DISLIKE".equals(name)
                    || "actionLike".equals(name) || "actionUndoLike".equals(name)) {
                return name;
            }
        }
        return null;
    }

    /**
     * Silently ignores a missing radio controller or item.
     */
    public final void playQueueItem(MediaSession.QueueItem item) {
        if (radioController == null || item == null) return;
        // Other media is paused before the radio switches items.
        MediaSessionTracker.pauseOtherMedia("ru.yandex.mobile.fmradio");
        radioController.getTransportControls().skipToQueueItem(item.getQueueId());
        // Play is sent only when skipping leaves the radio stopped, so a playing stream is not
        // restarted.
        if (!MediaSessionTracker.isPlaying(radioController.getPlaybackState())) {
            radioController.getTransportControls().play();
        }
    }

    /**
     * Fills the title, subtitle and cover from the selected source, draws the FM grid when FM is
     * selected, and then sets the play and like buttons and the progress bar.
     */
    public final void updateNowPlaying() {
        MediaController controller = currentController();
        MediaMetadata metadata = controller == null ? null : controller.getMetadata();
        String title = metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        String subtitle = metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        Bitmap bitmap = null;
        // The first non-null bitmap wins, in the order album art, then art, then display icon.
        if (metadata != null) {
            for (String key : new String[]{MediaMetadata.METADATA_KEY_ALBUM_ART,
                    MediaMetadata.METADATA_KEY_ART, MediaMetadata.METADATA_KEY_DISPLAY_ICON}) {
                bitmap = metadata.getBitmap(key);
                if (bitmap != null) break;
            }
        }
        // Default hint; the FM branch may replace it when the tuner state is known.
        String hint = "Нажмите ▶, чтобы включить";
        OneOsMediaClient client = serviceClient;
        if ("fm".equals(sourcePackage)) {
            FrequencyInfo status = client.getRadioFrequency();
            IBinder stateBinder = client.getMediaCenterBinder(6);
            // FM counts as playing only when radio query 21 returns exactly 1; a missing binder
            // gives -1.
            boolean playing = (stateBinder == null ? -1 : OneOsMediaClient.queryRadioInt(stateBinder, 21)) == 1;
            IBinder bandBinder = client.getMediaCenterBinder(6);
            int tunerBand = bandBinder == null ? -1 : OneOsMediaClient.queryRadioInt(bandBinder, 12);
            // A negative band from the tuner, which includes the no-binder case, keeps the current
            // band.
            if (tunerBand >= 0) band = tunerBand;
            String frequencyLabel;
            // A station chosen with tuneTo wins over the tuner's frequency while their bands
            // agree, so the label updates before the tuner does.
            if (currentStation != null && currentStation.band == band) {
                frequencyLabel = currentStation.format();
            } else {
                frequencyLabel = status == null ? null : status.format();
            }
            // With a status and a label, the title is the station text or the frequency, and the
            // subtitle is the frequency plus the play state.
            if (status != null && frequencyLabel != null) {
                title = TextUtils.isEmpty(status.text) ? frequencyLabel : status.text;
                subtitle = frequencyLabel.concat(playing ? " · играет" : " · пауза");
            } else {
                subtitle = "Играет";
                title = "Радио";
                // A status with no label still supplies a title, and shows a paused line when not
                // playing.
                if (status != null) {
                    if (!TextUtils.isEmpty(status.text)) title = status.text;
                    if (!playing) subtitle = "Тюнер машины · пауза";
                } else {
                    if (playing) {
                        hint = "Играет";
                    } else {
                        // Without a status, a tuner binder that is missing or dead gives a
                        // preparing hint.
                        IBinder tuner = (IBinder) client.remote;
                        if (tuner == null || !tuner.isBinderAlive()) hint = "Готовлю тюнер…";
                    }
                    title = "Радио";
                    subtitle = hint;
                }
            }
        } else if ("bt".equals(sourcePackage)) {
            // A null default adapter leaves deviceName null, which shows the connect-phone prompt.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String deviceName = null;
            if (adapter != null) {
                try {
                    for (BluetoothDevice device : adapter.getBondedDevices()) {
                        // isConnected is called through reflection. Any failure, including an
                        // unexpected return, is swallowed and leaves no device name.
                        if ((Boolean) BluetoothDevice.class.getMethod("isConnected").invoke(device)) {
                            deviceName = device.getName();
                            break;
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
            // Session metadata wins; these defaults fill in only the fields that are missing.
            if (title == null) title = "Bluetooth-музыка";
            if (subtitle == null) subtitle = deviceName == null ? "Подключите телефон" : deviceName;
            // A cover is requested from the media-center binder only when the session supplied no
            // bitmap.
            if (bitmap == null) {
                IBinder music = client.getMediaCenterBinder(5);
                if (music != null) {
                    /* обложка текущего трека из музыкального сервиса магнитолы */
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.geely.lib.oneosapi.mediacenter.IMusicManager");
                        data.writeInt(2);
                        // Transaction 17 with argument 2. The reply must be read in exactly the
                        // order written by the other side, or every later field is misread.
                        if (music.transact(17, data, reply, 0)) {
                            reply.readException();
                            // A zero flag means there is no track data, and the rest of the reply
                            // is skipped.
                            if (reply.readInt() != 0) {
                                reply.readString();
                                reply.readString();
                                String track = reply.readString();
                                reply.readLong();
                                reply.readString();
                                bitmap = (Bitmap) reply.readParcelable(Bitmap.class.getClassLoader());
                                String coverUri = reply.readString();
                                // Cache key: track text and cover Uri joined by "|". A new track
                                // or cover changes the key.
                                String coverKey = track + "|" + coverUri;
                                // A matching key reuses the cached bitmap even if the reply
                                // carried one. Otherwise a bitmap in the reply is stored, or the
                                // cover Uri is decoded and stored.
                                if (coverKey.equals((String) client.coverKey)) {
                                    bitmap = (Bitmap) client.coverBitmap;
                                } else if (bitmap != null) {
                                    client.coverKey = coverKey;
                                    client.coverBitmap = bitmap;
                                } else if (coverUri != null && !coverUri.isEmpty()) {
                                    try (InputStream stream = client.context.getContentResolver()
                                            .openInputStream(Uri.parse(coverUri))) {
                                        bitmap = BitmapFactory.decodeStream(stream);
                                        client.coverKey = coverKey;
                                        client.coverBitmap = bitmap;
                                    } catch (Exception exception) {
                                        Log.w("OneOsMedia", "cover failed: " + exception);
                                        bitmap = null;
                                    }
                                }
                            }
                        }
                    } catch (RemoteException | RuntimeException exception) {
                        Log.w("OneOsMedia", "btCover failed: " + exception);
                        bitmap = null;
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                }
            }
        } else if ("carplay".equals(sourcePackage)) {
            // Like Bluetooth, only missing fields are filled.
            if (title == null) title = "CarPlay";
            if (subtitle == null) subtitle = "Подключите iPhone";
        } else if (controller == null) {
            // The remaining case is an app source with no controller: radio text depends on the 8
            // second launch window, and the player gets its own prompt.
            boolean radio = "ru.yandex.mobile.fmradio".equals(sourcePackage);
            title = radio
                    ? wasLaunchedRecently() ? "Включаю радио…" : "Яндекс Радио не запущено"
                    : "Murglar не открыт";
            if (radio) {
                subtitle = wasLaunchedRecently() ? "" : "Нажмите ▶, чтобы включить";
            } else {
                subtitle = "Нажмите ▶, чтобы открыть";
            }
        }
        boolean bluetooth = "bt".equals(sourcePackage);
        boolean fm = "fm".equals(sourcePackage);
        // The now-playing row shows for app sources and "carplay"; Bluetooth and FM use their own
        // panels.
        nowPlayingRow.setVisibility(!bluetooth && !fm ? VISIBLE : GONE);
        btPanel.setVisibility(bluetooth ? VISIBLE : GONE);
        fmPanel.setVisibility(fm ? VISIBLE : GONE);
        if (fm) {
            // The frequency to highlight comes from the tuner's raw value, replaced by the tuneTo
            // station while bands agree, and is -1 when neither is known.
            FrequencyInfo status = "fm".equals(sourcePackage) ? client.getRadioFrequency() : null;
            int frequency = status == null ? -1 : status.rawValue;
            if (currentStation != null && currentStation.band == band) frequency = currentStation.frequency;
            IBinder stateBinder = client.getMediaCenterBinder(6);
            // Bit 0 marks playing; -1 (no binder or no reply) is negative, so it does not count.
            boolean playing = (stateBinder == null ? -1 : OneOsMediaClient.queryRadioInt(stateBinder, 21)) % 2 == 1;
            if (currentStation != null && currentStation.band == band) {
                currentStation.format();
            } else if (status != null) {
                status.format();
            }
            // Station list 17 is tried first, then 14, then 16, each only when the one before is
            // empty.
            ArrayList<FrequencyHolder> list = client.getRadioStations(17);
            if (list.isEmpty()) {
                list = client.getRadioStations(14);
                if (list.isEmpty()) list = client.getRadioStations(16);
            }
            // With the filter on, only stations whose band:frequency key is in favourites remain.
            if (favoritesOnly) {
                ArrayList<FrequencyHolder> filtered = new ArrayList<>();
                for (FrequencyHolder station : list) {
                    if (favorites.contains(stationKey(station))) filtered.add(station);
                }
                list = filtered;
            }
            // Stored for skip, which walks this filtered list.
            stations = list;
            stationIndex = frequency;
            // The first time the tuner reports nothing usable, one ActionTask is queued on the
            // service client; tunerRequested stops it from repeating.
            if (!tunerRequested && (status == null || status.format() == null)) {
                tunerRequested = true;
                client.runWhenBound(new ActionTask(this, 8));
            }
            /* ключ отрисовки: сетка перестраивается, только если он изменился */
            StringBuilder renderKey = new StringBuilder(band + "|" + frequency + "|" + playing + "|"
                    + favoritesOnly + "|" + favorites.size() + "|" + favorites + "|");
            // Every station's label, frequency and separators are added. Example with band 1,
            // frequency 101700, playing, no filter and no favourites:
            // "1|101700|true|false|0|[]|Name@101700;".
            for (FrequencyHolder station : list) {
                renderKey.append(station.label);
                renderKey.append('@');
                renderKey.append(station.frequency);
                renderKey.append(';');
            }
            // Equal keys skip the rebuild, so refreshes that change nothing leave the grid's views
            // and scroll position alone.
            if (!renderKey.toString().equals(lastRenderKey)) {
                lastRenderKey = renderKey.toString();
                stationList.removeAllViews();
                Context context = homeActivity;
                // An empty list shows a single hint row that points to the scan button.
                if (list.isEmpty()) {
                    TextView empty = SplitScreenUtils.createTextView(context,
                            "Станций пока нет — нажмите «Скан»", 17.0f, SplitScreenUtils.accentColor, false);
                    empty.setPadding(0, SplitScreenUtils.floatDpToPx(context, 12), 0, SplitScreenUtils.floatDpToPx(context, 12));
                    stationList.addView(empty, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                } else {
                    int currentRow = -1;
                    // Rows of four tiles. Six stations give rows starting at 0 and 4, and the
                    // second row holds two tiles and two blank fillers.
                    for (int rowStart = 0; rowStart < list.size(); rowStart += 4) {
                        LinearLayout stationRow = new LinearLayout(context);
                        stationRow.setOrientation(LinearLayout.HORIZONTAL);
                        for (int column = 0; column < 4; column++) {
                            if (column > 0) {
                                // A 10dp spacer goes between columns only, so four tiles use three
                                // gaps.
                                stationRow.addView(new View(context), new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(context, 10), 1));
                            }
                            int position = rowStart + column;
                            if (position < list.size()) {
                                FrequencyHolder station = list.get(position);
                                // A tile is current when its frequency equals the highlighted
                                // frequency, whatever its band.
                                boolean current = station.frequency == frequency;
                                // Unnamed stations show no caption lines; their frequency already
                                // appears inside the tile.
                                boolean unnamed = TextUtils.isEmpty(station.label);
                                LinearLayout tile = new LinearLayout(context);
                                tile.setOrientation(LinearLayout.VERTICAL);
                                InterceptFrameLayout artwork = new InterceptFrameLayout(context, 0);
                                artwork.setBackground(cornerBackground(SplitScreenUtils.floatDpToPx(context, 20)));
                                artwork.setClipToOutline(true);
                                int iconRes = station.iconResId;
                                Drawable icon;
                                // Icon ids of 0 mean no icon. Other ids are read from the cache
                                // first, then loaded from the radio service package and cached,
                                // even when the load fails.
                                if (iconRes == 0) {
                                    icon = null;
                                } else if (stationIcons.containsKey(iconRes)) {
                                    icon = stationIcons.get(iconRes);
                                } else {
                                    icon = null;
                                    try {
                                        icon = context.createPackageContext("com.geely.radio.service", 2)
                                                .getResources().getDrawable(iconRes, context.getTheme());
                                    } catch (Exception ignored) {
                                    }
                                    stationIcons.put(iconRes, icon);
                                }
                                if (icon != null) {
                                    ImageView image = new ImageView(context);
                                    image.setImageDrawable(icon);
                                    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    artwork.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                } else {
                                    // Without an icon, the formatted frequency fills the tile in
                                    // large white text.
                                    TextView label = SplitScreenUtils.createTextView(context, station.format(), 30.0f, 0xFFFFFFFF, true);
                                    label.setGravity(Gravity.CENTER);
                                    artwork.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                }
                                // The current tile gets the same 5dp accent ring as a current
                                // queue card.
                                if (current) {
                                    View ring = new View(context);
                                    GradientDrawable frame = new GradientDrawable();
                                    frame.setCornerRadius(SplitScreenUtils.floatDpToPx(context, 20));
                                    int strokeWidth = SplitScreenUtils.floatDpToPx(context, 5);
                                    int palette = SplitScreenUtils.accentPalette(context);
                                    if (palette < 0 || palette >= 5) palette = 0;
                                    frame.setStroke(strokeWidth, SplitScreenUtils.accentPalettes[palette][0]);
                                    ring.setBackground(frame);
                                    artwork.addView(ring, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                }
                                tile.addView(artwork, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                // The star toggles the favourite through StationClickListener mode
                                // 0, while a tap elsewhere on the tile tunes through mode 1.
                                boolean favorite = favorites.contains(stationKey(station));
                                TextView star = SplitScreenUtils.createTextView(context, favorite ? "★" : "☆", 21.0f,
                                        favorite ? 0xFFFFFFFF : 0xCCFFFFFF, false);
                                star.setGravity(Gravity.CENTER);
                                GradientDrawable starBackground = new GradientDrawable();
                                starBackground.setColor(favorite ? 0x66000000 : 0x33000000);
                                starBackground.setCornerRadius(SplitScreenUtils.floatDpToPx(context, 15));
                                star.setBackground(starBackground);
                                star.setOnClickListener(new StationClickListener(this, station, 0));
                                FrameLayout.LayoutParams starParams = new FrameLayout.LayoutParams(SplitScreenUtils.floatDpToPx(context, 34),
                                        SplitScreenUtils.floatDpToPx(context, 34), Gravity.TOP | Gravity.RIGHT);
                                starParams.topMargin = SplitScreenUtils.floatDpToPx(context, 4);
                                starParams.rightMargin = SplitScreenUtils.floatDpToPx(context, 4);
                                artwork.addView(star, starParams);
                                // Named stations get a name caption and a smaller frequency line
                                // below the artwork.
                                if (!unnamed) {
                                    TextView nameView = SplitScreenUtils.createTextView(context, station.label, 16.0f,
                                            current ? SplitScreenUtils.idleTextColor : SplitScreenUtils.accentColor, current);
                                    nameView.setSingleLine(true);
                                    nameView.setEllipsize(TextUtils.TruncateAt.END);
                                    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    nameParams.topMargin = SplitScreenUtils.floatDpToPx(context, 8);
                                    tile.addView(nameView, nameParams);
                                    TextView frequencyView = SplitScreenUtils.createTextView(context, station.format(), 13.0f, SplitScreenUtils.accentColor, false);
                                    frequencyView.setSingleLine(true);
                                    tile.addView(frequencyView, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                }
                                StationClickListener tuneListener = new StationClickListener(this, station, 1);
                                tile.setOnClickListener(tuneListener);
                                artwork.setOnClickListener(tuneListener);
                                stationRow.addView(tile, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                            } else {
                                // Blank weight-1 views fill the missing slots, so tiles in a short
                                // last row keep the same width as the tiles above.
                                stationRow.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1.0f));
                            }
                        }
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        rowParams.bottomMargin = SplitScreenUtils.floatDpToPx(context, 14);
                        // Only the first row holding the highlighted frequency is recorded.
                        if (currentRow < 0) {
                            for (int position = rowStart; position < Math.min(rowStart + 4, list.size()); position++) {
                                if (list.get(position).frequency == frequency) {
                                    currentRow = rowStart / 4;
                                    break;
                                }
                            }
                        }
                        stationList.addView(stationRow, rowParams);
                    }
                    if (currentRow >= 0) {
                        // Scrolling is posted so it runs after the new rows are laid out.
                        stationScroll.post(new ScrollToItemTask(this, currentRow, 0));
                    }
                }
            }
        }
        // Bluetooth writes to its own panel; every other source writes to the now-playing row.
        TextView titleTarget = bluetooth ? btTitle : titleView;
        TextView subtitleTarget = bluetooth ? btSubtitle : artistView;
        (bluetooth ? btCover : coverImage).setImageBitmap(bitmap);
        // A null or empty title shows a fixed "nothing playing" text; a null subtitle shows blank.
        titleTarget.setText(title != null && !title.isEmpty() ? title : "Ничего не играет");
        subtitleTarget.setText(subtitle == null ? "" : subtitle);
        PlaybackState state = controller == null ? null : controller.getPlaybackState();
        boolean playing;
        // FM reads its play state from the tuner, not from a session. A -1 result from a missing
        // binder or no reply counts as not playing.
        if ("fm".equals(sourcePackage)) {
            IBinder stateBinder = client.getMediaCenterBinder(6);
            // -1 (no binder or no reply) is negative, so nothing counts as playing then.
            playing = (stateBinder == null ? -1 : OneOsMediaClient.queryRadioInt(stateBinder, 21)) % 2 == 1;
        } else {
            playing = MediaSessionTracker.isPlaying(state);
        }
        playPauseButton.setImageResource(playing ? com.geely.geelauncher.R.drawable.ic_media_pause
                : com.geely.geelauncher.R.drawable.ic_media_play);
        // Built-in sources never show the like button, even if a controller was found.
        if (isBuiltInSource(sourcePackage)) controller = null;
        String action = likeAction(controller);
        // INVISIBLE rather than GONE keeps the button's space, so the labels do not shift when it
        // appears.
        likeButton.setVisibility(action == null ? INVISIBLE : VISIBLE);
        if (action != null) {
            boolean liked;
            // The player counts a track as liked when the action it offers is ACTION_DISLIKE.
            if ("com.badmanners.murglar2".equals(controller.getPackageName())) {
                liked = "ACTION_DISLIKE".equals(action);
            } else {
                // Other apps are checked through a vendor like-state entry in the metadata; only
                // the value "liked" counts.
                MediaMetadata likeMetadata = controller.getMetadata();
                liked = likeMetadata != null
                        && "liked".equals(likeMetadata.getString("com.yandex.music.media.metadata.like_state"));
            }
            likeButton.setImageResource(liked ? com.geely.geelauncher.R.drawable.ic_heart_filled
                    : com.geely.geelauncher.R.drawable.ic_heart);
            likeButton.setColorFilter(liked ? StateBackground.colorMiddle : SplitScreenUtils.idleTextColor);
            likeButton.setContentDescription(liked ? "Убрать из любимых" : "Нравится");
        }
        // The progress bar is redrawn after every now-playing update.
        updateProgress();
    }

    /**
     * Shows elapsed and remaining time and the fill width for the current controller. FM and
     * missing controllers have no duration, so the bar is hidden.
     */
    public final void updateProgress() {
        MediaController controller = currentController();
        MediaMetadata metadata = controller == null ? null : controller.getMetadata();
        PlaybackState state = controller == null ? null : controller.getPlaybackState();
        long duration = metadata == null ? 0L : metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
        long position;
        if (state != null) {
            position = state.getPosition();
            // While playing, the reported position is moved forward by speed times the time since
            // the last update. Example: position 30000, updated 2000ms ago, speed 1.0, gives
            // 32000.
            if (state.getState() == PlaybackState.STATE_PLAYING && state.getLastPositionUpdateTime() > 0L) {
                float sinceUpdate = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime();
                position += (long) (state.getPlaybackSpeed() * sinceUpdate);
            }
        } else {
            position = 0L;
        }
        boolean hasDuration = duration > 0L;
        /* во время и сразу после перемотки показываем выбранную позицию */
        if (seekFraction >= 0.0f) {
            // During a drag, the shown position follows the finger's fraction of the duration
            // instead of the player.
            position = (long) (seekFraction * duration);
        } else if (SystemClock.elapsedRealtime() < seekHoldUntil) {
            // After a drag, the chosen position is held until seekHoldUntil.
            position = pendingSeekPosition;
        }
        String elapsed = "";
        if (hasDuration) {
            // Elapsed time is clamped to the duration and shown as m:ss; 62000ms shows "1:02".
            long seconds = Math.min(position, duration) / 1000L;
            elapsed = String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
        }
        elapsedLabel.setText(elapsed);
        String remaining = "";
        if (hasDuration) {
            // Remaining time never goes below zero and gets a minus sign. Duration 185000 and
            // position 62000 leave 123000ms, shown as "−2:03".
            long seconds = Math.max(0L, duration - position) / 1000L;
            remaining = "\u2212".concat(String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L));
        }
        remainingLabel.setText(remaining);
        // INVISIBLE keeps the row's layout when there is no duration.
        progressTrack.setVisibility(hasDuration ? VISIBLE : INVISIBLE);
        FrameLayout.LayoutParams fillParams = (FrameLayout.LayoutParams) progressFill.getLayoutParams();
        // The width is a share of the track's measured width, capped at full; before layout the
        // width is 0, so the fill is 0.
        fillParams.width = hasDuration
                ? (int) (Math.min(1.0f, (float) position / duration) * progressTrack.getWidth())
                : 0;
        progressFill.setLayoutParams(fillParams);
    }

    /** Переход на соседнюю станцию или трек: direction < 0 — назад. */
    public final void skip(int direction) {
        // FM moves through the drawn station list and wraps at both ends; an empty list does
        // nothing.
        if ("fm".equals(sourcePackage)) {
            if (!stations.isEmpty()) {
                // The tuneTo station comes first, then the last highlighted frequency.
                int frequency = currentStation != null ? currentStation.frequency : stationIndex;
                int index = -1;
                for (int position = 0; position < stations.size(); position++) {
                    if (stations.get(position).frequency == frequency) {
                        index = position;
                        break;
                    }
                }
                // An unknown current station counts as index 0. Java's % can be negative here, so
                // the next line adds the size before taking % again.
                int next = ((index >= 0 ? index : 0) + direction) % stations.size();
                // Example with 5 stations: index 0 and direction -1 give next = -1, and (5 + -1) %
                // 5 = 4, the last station.
                tuneTo(stations.get((stations.size() + next) % stations.size()));
            }
            return;
        }
        MediaController controller = currentController();
        if (controller == null) return;
        // Only the radio app's queue is stepped through by hand; other sources use the session's
        // own previous and next.
        List<MediaSession.QueueItem> queue = "ru.yandex.mobile.fmradio".equals(controller.getPackageName())
                ? controller.getQueue() : null;
        PlaybackState playbackState = controller.getPlaybackState();
        if (queue != null && !queue.isEmpty() && playbackState != null) {
            int active = 0;
            // Without a break the last matching position wins; when no item matches, position 0 is
            // used.
            for (int position = 0; position < queue.size(); position++) {
                if (queue.get(position).getQueueId() == playbackState.getActiveQueueItemId()) {
                    active = position;
                }
            }
            // floorMod wraps both ways: 3 items, active 2, direction +1 gives 0.
            playQueueItem(queue.get(Math.floorMod(active + direction, queue.size())));
            return;
        }
        // Any negative direction means previous; zero or positive means next.
        if (direction < 0) {
            controller.getTransportControls().skipToPrevious();
            return;
        }
        controller.getTransportControls().skipToNext();
    }

    /**
     * Tunes back to the saved FM frequency, with a default that depends on the current band.
     */
    public final void restoreFrequency() {
        // Band 1 and any other band use different defaults when nothing has been saved.
        int fallback = band == 1 ? 101700 : 99900;
        int frequency = prefs.getInt("fm_frequency", fallback);
        // The task runs once the service client is bound and receives the frequency with mode 1.
        serviceClient.runWhenBound(new ScrollToItemTask(this, frequency, 1));
    }

    /**
     * Starts the radio app in the first way that is available: a media session service, a
     * media-button receiver when the SplitScreenUtils permission check passes, or a plain app
     * launch.
     */
    public final void connectSource() {
        long now = SystemClock.elapsedRealtime();
        /* двойное нажатие не должно будить процесс дважды */
        if (now - lastLaunchTime < 8000L) return;
        // Recorded before any attempt, so taps within the next 8 seconds return early above.
        lastLaunchTime = now;
        HomeActivity activity = homeActivity;
        PackageManager packages = activity.getPackageManager();
        // Looks for a service that answers the media session service action inside the radio
        // package.
        Intent radioProbe = new Intent("androidx.media3.session.MediaSessionService")
                .setPackage("ru.yandex.mobile.fmradio");
        List<ResolveInfo> services = packages.queryIntentServices(radioProbe, 0);
        // The first matching service is connected through a new media browser, replacing any older
        // one.
        if (!services.isEmpty()) {
            MediaSessionTracker.pauseOtherMedia("ru.yandex.mobile.fmradio");
            ComponentName radio = new ComponentName("ru.yandex.mobile.fmradio",
                    services.get(0).serviceInfo.name);
            if (radioBrowser != null) radioBrowser.disconnect();
            MediaBrowser[] browsers = new MediaBrowser[1];
            // The callback reads the browser from the array, which is filled right after
            // construction.
            MediaBrowser browser = new MediaBrowser(activity, radio,
                    new MediaConnectionCallback(this, browsers, 1), null);
            browsers[0] = browser;
            radioBrowser = browser;
            browser.connect();
            rebuildQueue();
            updateNowPlaying();
            // The follow-up runs at 8100ms, just after the 8000ms launch window ends, so
            // wasLaunchedRecently is already false when it runs.
            postDelayed(new ActionTask(this, 12), 8100L);
            return;
        }
        Intent radioButton = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setPackage("ru.yandex.mobile.fmradio");
        // Used only when the service probe found nothing; the receiver also needs
        // SplitScreenUtils.isShizukuGranted to return true.
        List<ResolveInfo> receivers = packages.queryBroadcastReceivers(radioButton, 0);
        if (!receivers.isEmpty() && SplitScreenUtils.isShizukuGranted()) {
            MediaSessionTracker.pauseOtherMedia("ru.yandex.mobile.fmradio");
            ComponentName chauffeur = new ComponentName("ru.yandex.mobile.fmradio",
                    receivers.get(0).activityInfo.name);
            // PowerWhitelistTask runs on its own thread, while the queue and labels redraw at once
            // to show the starting state.
            new Thread(new PowerWhitelistTask(this, chauffeur, 0)).start();
            rebuildQueue();
            updateNowPlaying();
            postDelayed(new ActionTask(this, 13), 8100L);
            return;
        }
        // Resets the launch time so the debounce does not block the next tap after a plain launch.
        lastLaunchTime = -8000L;
        launchApp("ru.yandex.mobile.fmradio");
    }
}
