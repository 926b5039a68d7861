/*
 * Builds a settings screen entirely in code and stores every choice in the "home"
 * SharedPreferences. The "page" extra picks one of eight layouts: dock, clock, volume,
 * connectivity, shade, open-apps list, full-screen apps, or the default four-tab page. Builder
 * helpers add cards, switches, chip rows, strips and buttons to a LinearLayout, and most controls
 * write a preference and then run a refresh Runnable. Thumbnail and preview loads run in order on
 * one background executor. onActivityResult takes persistent read grants for picked media and
 * starts backup threads; a theme receiver and onResume rebuild the screen when the dark theme
 * changes.
 */
package com.renverix.atlaslauncher;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.launcher.SettingsUpdateTask;
import app.launcher.AppEntry;
import app.launcher.StringFilter;
import app.launcher.OpenAppsPanel;
import app.launcher.SwitchToggleConsumer;
import app.launcher.BackupIoTask;
import app.launcher.SwitchConsumer;
import app.launcher.PreferenceConsumer;
import app.launcher.TempDisplayUpdater;
import app.launcher.VolumeOrPrefClickListener;
import app.launcher.ViewportState;
import app.launcher.TempStepClickListener;
import app.launcher.WidgetLayouts;
import app.launcher.CheckedCallbackListener;
import app.launcher.ValuePredicate;
import app.launcher.SplitScreenUtils;
import app.launcher.ListEditTask;
import app.launcher.GestureScalePref;
import app.launcher.SplitScreenTask;
import app.launcher.VideoPreviewTask;
import app.launcher.ClimateController;
import app.launcher.SettingsSeekListener;
import app.launcher.DrawerIconSizeListener;
import app.launcher.RunnableClickListener;
import app.launcher.ObjectClickListener;
import app.launcher.StateBackground;
import app.launcher.DispatchRunnable;
import app.launcher.ActionClickListener3;
import app.launcher.InterceptFrameLayout;
import app.launcher.InsetsPaddingListener;
import app.launcher.MultiActionTask;
import app.launcher.ActionBroadcastReceiver;
import app.launcher.ActionRunnable2;
import app.launcher.EventConsumer;
import app.launcher.ActionClickListener4;
import app.launcher.CollatorComparator;
import app.launcher.ClickDispatcher;
import app.launcher.OneOsMediaClient;
import app.launcher.ClickHandler;
import app.launcher.DensityActivity;
import app.launcher.BlurredBackdropDrawable;
import app.launcher.CheckedFilter;
import app.launcher.SettingsActionRunnable;
import app.launcher.LayoutRunnable;
import app.launcher.SettingsClickListener;

import com.geely.geelauncher.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;

public final class SettingsActivity extends DensityActivity {
    /**
     * Tab titles for the default page, in the same order in which onCreate calls addTabPage.
     * selectTab relies on that order, because index i picks both tabViews[i] and tabPages[i].
     */
    public static final int[] tabTitles = { R.string.settings_tab_wallpaper, R.string.settings_tab_desktop,
            R.string.settings_tab_gestures, R.string.settings_tab_system };
    /**
     * Large preview of the current wallpaper; only the default page creates it.
     */
    public ImageView wallpaperView;
    /**
     * Rises by one on each refreshWallpaper call, and the new value is handed to that call's
     * preview task as its sequence number.
     */
    public int refreshCount;
    /**
     * Heading above the wallpaper preview. It says whether the current background is a video or a
     * still or animated image.
     */
    public TextView wallpaperLabel;
    /**
     * Column rebuilt by refreshCustomImages with the user's own slideshow images.
     */
    public LinearLayout customWallpaperStrip;
    public SharedPreferences prefs;
    /**
     * Widget id from the "widget" extra, default 0. WidgetLayouts.suffixKey combines it with each
     * preview preference key, so every widget keeps its own settings.
     */
    public int widgetId;
    /**
     * Set only on the connectivity page. onRequestPermissionsResult runs it for request code 4 to
     * rebuild the preview after the permission dialog closes.
     */
    public LayoutRunnable pendingPermissionAction;
    /**
     * Slideshow toggle on the wallpaper tab. Choosing a single wallpaper or a video turns it off
     * so the switch matches the stored flag.
     */
    public Switch slideshowSwitch;
    /**
     * Hint and button shown under the climate-panel redirect switches. Left null on pages that do
     * not build it, and updateRedirectStatus returns early in that case.
     */
    public LinearLayout stockRedirectBanner;
    /**
     * Lazily filled cache of app entries; see loadAppEntries.
     */
    public List appEntries;
    public LinearLayout wallpaperStrip;
    /**
     * Dark-theme flag as it was at onCreate. onResume compares it with the current flag to decide
     * whether to recreate.
     */
    public boolean themeSnapshot;
    public ScrollView scrollView;
    /**
     * A single thread, so thumbnail and preview tasks run one at a time in the order they were
     * submitted. onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Tab chips in tabTitles order, filled only on the default page.
     */
    public final ArrayList tabViews = new ArrayList<>();
    /**
     * Registered in onCreate for the theme-change broadcast and unregistered in onDestroy.
     */
    public final ActionBroadcastReceiver themeReceiver = new ActionBroadcastReceiver(this, 2);

    // Склонение единицы после числа: одна, две–четыре, пять и больше.
    public static String formatInterval(int count, String one, String few, String many) {
        // Singular case. For example count 1 with one "минуту" gives "Раз в минуту", with no
        // number.
        if (count == 1) {
            return "Раз в ".concat(one);
        }
        // Tens digit of the last two digits. A value of 1 means 10 to 19, which always take the
        // "many" form.
        int tens = count % 100 / 10;
        int ones = count % 10;
        // Numbers ending in 1 outside the teens keep the singular noun. For example 21 gives tens
        // 2 and ones 1, so the branch is skipped and the result is "Раз в 21 минуту".
        if (tens == 1 || ones != 1) {
            // The endings 2 to 4 outside the teens take the "few" form. For example 3 becomes "Раз
            // в 3 минуты", while 12 (tens 1) and 5 (ones 5) both fall through to "many".
            if (tens != 1 && ones >= 2 && ones <= 4) {
                one = few;
            } else {
                one = many;
            }
        }
        return "Раз в " + count + " " + one;
    }

    /**
     * The "page" and "widget" extras choose the layout and the per-widget preference keys in
     * onCreate. SINGLE_TOP reuses an instance already on top instead of stacking a second copy.
     */
    public static void open(Context context, int page, int widget) {
        context.startActivity(new Intent(context, SettingsActivity.class).putExtra("page", page)
                .putExtra("widget", widget).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Renders a value in tenths as a multiplier. For example 13 gives 13/10 = 1 and 13%10 = 3, so
     * "1.3×". The scale slider's 10..20 range spans "1.0×" to "2.0×".
     */
    public static String formatScale(int value) {
        return value / 10 + "." + value % 10 + "×";
    }

    /**
     * Updates the label and the built-in thumbnail highlight at once, then hands the slower
     * preview loading to the executor.
     */
    public final void refreshWallpaper() {
        // Each call takes a new sequence number and passes it to its preview task, so the task is
        // tagged with the refresh that started it.
        final int refresh = ++refreshCount;
        String from = prefs.getString("wallpaper", null);
        String videoUri = prefs.getString("wallpaper_video", null);
        wallpaperLabel.setText(videoUri != null
                ? "Видео · повтор без звука" : "Изображение или анимация");
        for (int i = 0; i < wallpaperStrip.getChildCount(); i++) {
            View v = wallpaperStrip.getChildAt(i);
            // A built-in thumbnail is highlighted only when no video is set and its tag, the path
            // set in addThumbnail, equals the stored wallpaper. A null stored value never matches,
            // because equals(null) is false.
            setSelectedHighlight(v, videoUri == null && v.getTag().equals(from));
        }
        // The preview is requested at 720 dp in pixels, larger than the 180 dp view, so it stays
        // sharp after CENTER_CROP.
        int size = SplitScreenUtils.dpToPx(this, 720);
        VideoPreviewTask videoPreviewTask = new VideoPreviewTask(this, videoUri, size, from, refresh);
        executor.execute(videoPreviewTask);
    }

    /**
     * Horizontal page margin of 5% of the screen width, rounded. For example a 1920 px wide screen
     * gives 96 px.
     */
    public final int sideMargin() {
        return Math.round(getResources().getDisplayMetrics().widthPixels * 0.05f);
    }

    /**
     * The dialog is as wide as the screen less 48 dp, but no wider than 640 dp; the height wraps
     * its content (-2). For example at density 1.0 on a 1920 px screen, min(1872, 640) gives 640
     * px.
     */
    public final void sizeDialog(AlertDialog dialog) {
        int width = getResources().getDisplayMetrics().widthPixels;
        int max = SplitScreenUtils.dpToPx(this, 640);
        int min = Math.min(width - SplitScreenUtils.dpToPx(this, 48), max);
        dialog.getWindow().setLayout(min, -2);
    }

    public final ImageView addThumbnail(LinearLayout row, String path, String description) {
        ImageView iv = new ImageView(this);
        int res = SplitScreenUtils.dpToPx(this, 192);
        // Image decoding runs on the single executor and targets 192 dp, so the 72×96 dp tile is
        // filled after CENTER_CROP without decoding the full image on the UI thread.
        executor.execute(new ActionRunnable2(this, path, res, iv, 4));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setContentDescription(description);
        // Rounded 20 dp background. Together with setClipToOutline it clips the image to rounded
        // corners and shows a tinted placeholder until the bitmap arrives.
        GradientDrawable drawable = SplitScreenUtils.createRoundedDrawable(872415231, SplitScreenUtils.dpToPx(this, 20));
        iv.setBackground(drawable);
        iv.setClipToOutline(true);
        // The path is stored as the tag. refreshWallpaper compares it with the stored wallpaper to
        // pick the highlighted thumbnail.
        iv.setTag(path);
        int width = SplitScreenUtils.dpToPx(this, 72);
        int height = SplitScreenUtils.dpToPx(this, 96);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.rightMargin = SplitScreenUtils.dpToPx(this, 8);
        row.addView(iv, params);
        return iv;
    }

    /**
     * Returns the inner row that callers fill with thumbnails. The scroller around it is added to
     * the parent.
     */
    public final LinearLayout addHorizontalStrip(LinearLayout parent) {
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        int pad = SplitScreenUtils.dpToPx(this, 28);
        // Scroller padding of 28 dp with clipToPadding off keeps the first and last thumbnails in
        // line with the card content, yet lets them scroll under the padding.
        scroller.setPadding(pad, 0, pad, 0);
        scroller.setClipToPadding(false);
        LinearLayout row = new LinearLayout(this);
        scroller.addView(row);
        LinearLayout.LayoutParams params = blockParams(8, -2);
        // Negative side margins cancel the same 28 dp of padding, so the scroller reaches the card
        // edges.
        params.leftMargin = -pad;
        params.rightMargin = -pad;
        // Полоса выступает за отступы: обрезку снимаем у родителя и его предков вплоть до карточки.
        ViewParent view = parent;
        // Climbs at most three levels. The loop stops early at the first ancestor whose background
        // is a StateBackground, which is that ancestor's own clipping turned off too.
        int hops = 0;
        while (hops < 3 && view instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) view;
            parentView.setClipChildren(false);
            parentView.setClipToPadding(false);
            if (parentView.getBackground() instanceof StateBackground) {
                break;
            }
            hops++;
            view = parentView.getParent();
        }
        // The scroller is attached only after clipping is relaxed along the chain; the row is
        // returned empty.
        parent.addView(scroller, params);
        return row;
    }

    /**
     * Reads the stored boolean, or defaultOn when missing, as the initial state.
     * PreferenceConsumer receives the key and the follow-up Runnable to act on later toggles.
     */
    public final Switch addPrefSwitch(LinearLayout parent, String text, String pref, boolean defaultOn, Runnable after) {
        return addSwitch(parent, text, prefs.getBoolean(pref, defaultOn),
                new PreferenceConsumer(this, pref, after, 1));
    }

    /**
     * The Consumer is wrapped in a CheckedCallbackListener only after setChecked, so the initial
     * state does not reach the listener.
     */
    public final Switch addSwitch(LinearLayout parent, String text, boolean checked, Consumer listener) {
        Switch toggle = new Switch(this);
        toggle.setText(text);
        toggle.setTextColor(SplitScreenUtils.primaryTextColor);
        toggle.setTextSize(18.75f);
        toggle.setTypeface(SplitScreenUtils.getInterTypeface(this, 500));
        toggle.setChecked(checked);
        toggle.setPadding(0, SplitScreenUtils.dpToPx(this, 10), 0, SplitScreenUtils.dpToPx(this, 4));
        CheckedCallbackListener onCheckedChangeListener = new CheckedCallbackListener(listener);
        toggle.setOnCheckedChangeListener(onCheckedChangeListener);
        parent.addView(toggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return toggle;
    }

    public final void selectTab(int index) {
        // Clamps the index to the tabs that exist. For example a stored 7 with four tabs shows tab
        // 3, and -1 shows tab 0.
        int shown = Math.max(0, Math.min(tabViews.size() - 1, index));
        for (int i = 0; i < tabViews.size(); i++) {
            TextView view = (TextView) tabViews.get(i);
            // Chip styling and page visibility are switched in one pass, so exactly one chip is
            // marked and exactly one page is visible.
            SplitScreenUtils.styleChip(this, view, i == shown);
            ((LinearLayout) tabPages.get(i)).setVisibility(i == shown ? View.VISIBLE : View.GONE);
        }
        // Each tab starts at the top instead of keeping the previous tab's scroll offset.
        scrollView.scrollTo(0, 0);
        // The clamped index is saved, and onCreate restores it from "settings_tab" the next time
        // the tabbed page opens.
        prefs.edit().putInt("settings_tab", shown).apply();
    }

    /**
     * Called from onResume, so the status is read again after the user returns from the
     * accessibility settings.
     */
    public final void updateRedirectStatus() {
        if (stockRedirectBanner == null) {
            return;
        }
        // The banner is needed only while at least one redirect preference is on; with both off it
        // is hidden and the service is not queried.
        boolean shown = prefs.getBoolean("stock_home_redirect", false)
                || prefs.getBoolean("stock_all_apps_redirect", false);
        stockRedirectBanner.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) {
            return;
        }
        // Its text comes from the accessibility service's own running check.
        boolean working = StockHomeRedirectService.isRunning(this);
        String label = getString(R.string.stock_home_redirect_label);
        String message = working
                ? "Служба работает."
                : "Служба не работает: включите «" + label
                        + "» в специальных возможностях Android. Если она уже включена, но "
                        + "GeeLauncher останавливали принудительно, перезагрузите ГУ.";
        ((TextView) stockRedirectBanner.getChildAt(0)).setText(message);
    }

    public final Button addButton(LinearLayout parent, String text, Runnable onClick) {
        Button button = SplitScreenUtils.createButton(this, text);
        // The Runnable is wrapped as a click listener; the button sits 10 dp below the previous
        // block.
        button.setOnClickListener(new RunnableClickListener(onClick, 5));
        parent.addView(button, blockParams(10, -2));
        return button;
    }

    /**
     * Builds one switch per package: isChecked gives each switch's initial state and onToggle
     * receives the toggles. Packages come from running tasks, the excluded list and launchable
     * apps, minus every home app.
     */
    public final void addAppChecklist(LinearLayout parent, ArrayList excluded,
            Predicate isChecked, BiConsumer onToggle) {
        PackageManager pm = getPackageManager();
        // Keyed by package name, so a package found by several sources appears once; the value is
        // a label, or null until resolved below.
        LinkedHashMap apps = new LinkedHashMap<>();
        // Running tasks add packages that may have no launcher entry. This own package is left
        // out, and tasks without a base component are skipped.
        if (SplitScreenUtils.isShizukuGranted()) {
            for (ActivityManager.RunningTaskInfo task
                    : (List<ActivityManager.RunningTaskInfo>) SplitScreenUtils.getRunningTasks()) {
                ComponentName top = task.baseIntent == null ? null : task.baseIntent.getComponent();
                if (top != null && !top.getPackageName().equals(getPackageName())) {
                    apps.put(top.getPackageName(), null);
                }
            }
        }
        // Packages already stored in the preference list are added, so they stay listed and can
        // still be switched off even when nothing else reports them.
        for (Object pkg : excluded) {
            apps.put((String) pkg, null);
        }
        // Launchable apps supply labels. If several components share a package, the last label
        // wins because put replaces the value.
        for (AppEntry app : (List<AppEntry>) loadAppEntries()) {
            apps.put(app.component.getPackageName(), app.label);
        }
        // Every package that answers the HOME intent is removed, including this launcher and the
        // stock one.
        for (ResolveInfo home : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) {
            apps.remove(home.activityInfo.packageName);
        }
        ArrayList sorted = new ArrayList<>();
        for (Map.Entry<String, String> app : (Set<Map.Entry<String, String>>) apps.entrySet()) {
            String label = app.getValue();
            // Packages with no label yet are looked up in PackageManager. If the package is gone,
            // the package name itself becomes the label.
            if (label == null) {
                try {
                    label = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(app.getKey(), 0)));
                } catch (PackageManager.NameNotFoundException e) {
                    label = app.getKey();
                }
            }
            sorted.add(new String[] { app.getKey(), label });
        }
        // The Collator of the default locale orders the labels by language rules instead of raw
        // character codes.
        Collator collator = Collator.getInstance();
        Collections.sort(sorted,
                new CollatorComparator(collator, 1));
        ArrayList labels = new ArrayList<>();
        for (String[] app : (List<String[]>) sorted) {
            labels.add(app[1]);
        }
        for (String[] app : (List<String[]>) sorted) {
            // A label used only once keeps its plain form. Two apps both labelled "Radio" each get
            // "  ·  " and their package name appended so they can be told apart.
            String labelText = labels.indexOf(app[1]) == labels.lastIndexOf(app[1])
                    ? app[1] : app[1] + "  ·  " + app[0];
            // EventConsumer gets the [package, label] pair, so onToggle learns which package the
            // switch belongs to.
            addSwitch(parent, labelText, isChecked.test(app[0]),
                    new EventConsumer(onToggle, app, 3));
        }
    }

    /**
     * Loads the entries at most once per activity. The static HomeActivity.appsCache is used if it
     * is already set, otherwise HomeActivity.loadApps builds the list, and later calls reuse the
     * stored field.
     */
    public final List loadAppEntries() {
        if (appEntries == null) {
            appEntries = HomeActivity.appsCache != null
                    ? HomeActivity.appsCache
                    : HomeActivity.loadApps(this);
        }
        return appEntries;
    }

    /**
     * Creates a card with a 20-size title and an optional hint, adds it to the parent, and returns
     * it so callers can add controls inside.
     */
    public final LinearLayout addSection(LinearLayout parent, String title, String description) {
        LinearLayout card = SplitScreenUtils.createCard(this);
        card.addView(SplitScreenUtils.createTitle(this, title, 20));
        if (description != null) {
            card.addView(addHint(description));
        }
        parent.addView(card);
        return card;
    }

    /**
     * Each option is a chip with equal weight. The chip whose index equals the stored int, or
     * defaultIndex when unset, is styled as selected.
     */
    public final void addChoiceRow(LinearLayout parent, String pref, String[] items, int defaultIndex, Runnable after) {
        LinearLayout row = new LinearLayout(this);
        // The same list is given to every option's click listener and is filled during this loop,
        // so by the time a click happens it holds all chips of the row.
        ArrayList chips = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            TextView option = SplitScreenUtils.createLabel(this, items[i], 14, SplitScreenUtils.primaryTextColor);
            option.setGravity(Gravity.CENTER);
            option.setMaxLines(1);
            option.setPadding(SplitScreenUtils.dpToPx(this, 8), SplitScreenUtils.dpToPx(this, 11), SplitScreenUtils.dpToPx(this, 8), SplitScreenUtils.dpToPx(this, 11));
            option.setClickable(true);
            VolumeOrPrefClickListener onClickListener = new VolumeOrPrefClickListener(this, pref, i, chips, after);
            option.setOnClickListener(onClickListener);
            boolean selected = i == prefs.getInt(pref, defaultIndex);
            SplitScreenUtils.styleChip(this, option, selected);
            SplitScreenUtils.addWeightedChild(row, option);
            chips.add(option);
        }
        parent.addView(row, blockParams(10, -2));
    }

    /**
     * Request code 3 asks for videos and every other code for images. OPEN_DOCUMENT returns
     * content URIs that onActivityResult can keep a persistent read grant for.
     */
    public final void pickMedia(int requestCode, boolean multiple) {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType(requestCode == 3 ? "video/*" : "image/*");
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        try {
            startActivityForResult(pick, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Выбор файла недоступен", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drops persistent read grants for URIs that are no longer the wallpaper, the video or a
     * slideshow image. Callers store the new URI first, so its fresh grant is kept.
     */
    public final void releaseStaleUriPermissions() {
        ArrayList referenced = HomeActivity.loadSlideshowImages(this);
        // Null values may be added when no wallpaper or video is set; contains still works,
        // because a grant URI string is never null.
        referenced.add(prefs.getString("wallpaper", null));
        referenced.add(prefs.getString("wallpaper_video", null));
        // Iterates over a copy, since releasing a grant can change the list returned by the
        // resolver.
        for (UriPermission permission : new ArrayList<>(getContentResolver().getPersistedUriPermissions())) {
            if (!referenced.contains(permission.getUri().toString())) {
                try {
                    getContentResolver().releasePersistableUriPermission(permission.getUri(),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException ignore) {
                }
            }
        }
    }

    /**
     * Bold secondary-coloured caption with a 14 dp top margin, used above rows and strips.
     */
    public final TextView addHeading(String text) {
        TextView heading = SplitScreenUtils.createLabel(this, text, 14, SplitScreenUtils.secondaryTextColor);
        heading.setTypeface(SplitScreenUtils.getInterTypeface(this, 700));
        SplitScreenUtils.setTopMargin(heading, 14);
        return heading;
    }

    /**
     * One column per tab, added by addTabPage in tabTitles order. selectTab shows one by index
     * alongside tabViews.
     */
    public final ArrayList tabPages = new ArrayList<>();

    /**
     * Creates an empty vertical column, adds it to the content and records it as the next tab
     * page.
     */
    public final LinearLayout addTabPage(LinearLayout content) {
        LinearLayout page = newColumn();
        content.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tabPages.add(page);
        return page;
    }

    public final LinearLayout newColumn() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Full-width layout params with a top margin in dp. Callers pass -2 for WRAP_CONTENT or a
     * pixel height.
     */
    public final LinearLayout.LayoutParams blockParams(int top, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        params.topMargin = SplitScreenUtils.dpToPx(this, top);
        return params;
    }

    /**
     * Reads the "favorites" preference as a JSON array of flattened component names. A missing
     * value gives "[]" and thus an empty list.
     */
    public final ArrayList loadFavorites() {
        ArrayList favorites = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(prefs.getString("favorites", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                favorites.add(saved.getString(i));
            }
        } catch (JSONException e) {
            // A malformed array or a non-string entry clears everything read so far, so a
            // half-parsed list is never returned.
            favorites.clear();
        }
        return favorites;
    }

    /**
     * Persists the whole list as a JSON array and then rebuilds the rows, so the list on screen
     * always matches storage.
     */
    public final void saveFavorites(List favorites, LinearLayout list) {
        prefs.edit().putString("favorites", new JSONArray(favorites).toString()).apply();
        refreshFavorites(list);
    }

    /**
     * Secondary-coloured 13-size text with 1.15 line spacing and a 6 dp top margin.
     */
    public final TextView addHint(String text) {
        TextView hint = SplitScreenUtils.createLabel(this, text, 13, SplitScreenUtils.secondaryTextColor);
        hint.setLineSpacing(0, 1.15f);
        SplitScreenUtils.setTopMargin(hint, 6);
        return hint;
    }

    public final Button addIconButton(String text, String description, boolean enabled, Runnable click) {
        Button button = SplitScreenUtils.createButton(this, text);
        button.setTextSize(18.0f);
        button.setPadding(0, 0, 0, 0);
        button.setContentDescription(description);
        button.setEnabled(enabled);
        // Disabled buttons are drawn at 40% opacity as well as being disabled, so the end arrows
        // look inactive.
        button.setAlpha(enabled ? 1.0f : 0.4f);
        button.setOnClickListener(new RunnableClickListener(click, 6));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SplitScreenUtils.dpToPx(this, 44),
                SplitScreenUtils.dpToPx(this, 44));
        params.leftMargin = SplitScreenUtils.dpToPx(this, 6);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Each kind is one bit in the "gestures_scale_kinds" mask. With mask 5 (1|4), the volume (1)
     * and brightness (4) switches start on and temperature (2) and fan (8) start off.
     */
    public final void addGestureScaleSwitch(LinearLayout parent, String text, int kind) {
        addSwitch(parent, text, (prefs.getInt("gestures_scale_kinds", 0) & kind) != 0,
                new GestureScalePref(this, kind));
    }

    public final void refreshFavorites(LinearLayout list) {
        // Rebuilt from scratch on every change, so row positions always match list indices.
        list.removeAllViews();
        ArrayList favorites = loadFavorites();
        if (favorites.isEmpty()) {
            // An empty list shows a single hint instead of rows.
            list.addView(addHint("Нет закреплённых приложений"));
            return;
        }
        Collection entries = loadAppEntries();
        for (int i = 0; i < favorites.size(); i++) {
            String component = (String) favorites.get(i);
            // Looks for the first app entry that ValuePredicate accepts for the stored string. If
            // none matches, app is null.
            AppEntry app = (AppEntry) entries.stream()
                    .filter(new ValuePredicate(0, component))
                    .findFirst().orElse(null);
            // Apps that are no longer installed still get a row, named by the package name plus "
            // · недоступно", with secondary colour and no icon, so they can still be removed.
            String label = app != null ? app.label
                    : ComponentName.unflattenFromString(component).getPackageName() + " · недоступно";
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(this);
            if (app != null) {
                icon.setImageDrawable(app.icon);
            }
            row.addView(icon,
                    new LinearLayout.LayoutParams(SplitScreenUtils.dpToPx(this, 36),
                            SplitScreenUtils.dpToPx(this, 36)));
            TextView name = SplitScreenUtils.createLabel(this, label, 15, app != null
                    ? SplitScreenUtils.primaryTextColor : SplitScreenUtils.secondaryTextColor);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            nameParams.leftMargin = SplitScreenUtils.dpToPx(this, 12);
            row.addView(name, nameParams);
            // Left is disabled for the first row and right for the last, so one item has both
            // arrows off. Each ListEditTask gets the shared list, the row index and the list view.
            row.addView(addIconButton("←", "Передвинуть " + label + " влево", i > 0,
                    new ListEditTask(this, favorites, i, list, 0)));
            row.addView(addIconButton("→", "Передвинуть " + label + " вправо", i < favorites.size() - 1,
                    new ListEditTask(this, favorites, i, list, 1)));
            row.addView(addIconButton("×", "Убрать " + label + " из дока", true,
                    new ListEditTask(this, favorites, i, list, 2)));
            list.addView(row, blockParams(8, -2));
        }
    }

    /**
     * A selected view gets a 20 dp rounded ring with a transparent fill (colour 0) and a 3 dp
     * accent stroke as its foreground. Unselected views get a null foreground, which removes any
     * ring.
     */
    public final void setSelectedHighlight(View view, boolean selected) {
        GradientDrawable highlight = null;
        if (selected) {
            highlight = SplitScreenUtils.createRoundedDrawable(0, SplitScreenUtils.dpToPx(this, 20));
            highlight.setStroke(SplitScreenUtils.dpToPx(this, 3), SplitScreenUtils.accentTextColor);
        }
        view.setForeground(highlight);
    }

    /**
     * Sets one still or animated image as the background. A null image removes the key, which
     * returns to the default background.
     */
    public final void applyWallpaper(String image) {
        // Turns the slideshow off and clears any video, because a chosen single image replaces
        // both.
        SharedPreferences.Editor edit = prefs.edit()
                .putBoolean("wallpaper_slideshow", false).remove("wallpaper_video");
        (image == null ? edit.remove("wallpaper") : edit.putString("wallpaper", image)).apply();
        // Keeps the switch in line with the flag just written.
        slideshowSwitch.setChecked(false);
        // Runs after the editor is applied; apply updates the in-memory values at once, so the new
        // image already counts as referenced.
        releaseStaleUriPermissions();
        refreshWallpaper();
    }

    /**
     * Builds the whole screen for the page chosen by the "page" extra, then sets it as the content
     * view.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before any colour is read from SplitScreenUtils below.
        SplitScreenUtils.applyTheme(this);
        // Recorded for onResume, which recreates the screen if the theme changed while it was
        // paused.
        themeSnapshot = SplitScreenUtils.isDarkTheme;
        prefs = getSharedPreferences("home", Context.MODE_PRIVATE);
        // 0, or any value with no branch below, selects the tabbed page; 1 to 7 select the
        // single-purpose pages.
        int section = getIntent().getIntExtra("page", 0);
        widgetId = getIntent().getIntExtra("widget", 0);
        getWindow().setStatusBarColor(SplitScreenUtils.cardColor);
        getWindow().setNavigationBarColor(SplitScreenUtils.cardColor);
        registerReceiver(themeReceiver, new IntentFilter("com.geely.geelauncher.THEME_CHANGED"));
        LinearLayout root = newColumn();
        root.setBackground(new BlurredBackdropDrawable());
        // When both preferences are on, the content is pushed down by a fixed 96 pixels (not dp).
        if (prefs.getBoolean("gee_status_bar", true)
                && prefs.getBoolean("gee_status_hide_oneos", false)) {
            root.setPadding(0, 96, 0, 0);
        }
        LinearLayout header = newColumn();
        header.setPadding(sideMargin(), SplitScreenUtils.dpToPx(this, 20), sideMargin(), SplitScreenUtils.dpToPx(this, 14));
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setBaselineAligned(false);
        // The title follows the page number, and the tabbed page uses the app name.
        headerRow.addView(SplitScreenUtils.createTitle(this, getString(section == 1 ? R.string.settings_dock
                : section == 2 ? R.string.settings_clock
                : section == 3 ? R.string.settings_volume
                : section == 4 ? R.string.settings_connectivity
                : section == 5 ? R.string.settings_shade
                : section == 6 ? R.string.settings_switcher
                : section == 7 ? R.string.settings_full_screen : R.string.app_name), 24));
        String version = "";
        // Only the tabbed page shows a version string, "name (code)". It shows "?" if the lookup
        // fails, and the other pages leave it empty.
        if (section == 0) {
            version = "?";
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = info.versionName + " (" + info.versionCode + ")";
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        TextView billing = SplitScreenUtils.createLabel(this, version,
                12, SplitScreenUtils.secondaryTextColor);
        billing.setPadding(SplitScreenUtils.dpToPx(this, 8), SplitScreenUtils.dpToPx(this, 6), 0, 0);
        // Weight 1 lets the version label take the free space, which pushes the back button to the
        // right edge.
        headerRow.addView(billing, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView backToLauncher = SplitScreenUtils.createLabel(this,
                getString(R.string.geeapp_title), 14, SplitScreenUtils.accentTextColor);
        backToLauncher.setGravity(Gravity.CENTER);
        backToLauncher.setPadding(SplitScreenUtils.dpToPx(this, 20), 0,
                SplitScreenUtils.dpToPx(this, 20), 0);
        backToLauncher.setTypeface(SplitScreenUtils.getInterTypeface(this, 700));
        backToLauncher.setBackground(new StateBackground(2,
                SplitScreenUtils.dpToPx(this, 26), SplitScreenUtils.dpToPx(this, 1)));
        backToLauncher.setOnClickListener(new ActionClickListener3(7, this));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, SplitScreenUtils.dpToPx(this, 52));
        backParams.leftMargin = SplitScreenUtils.dpToPx(this, 12);
        headerRow.addView(backToLauncher, backParams);
        header.addView(headerRow);
        // Tab chips are created only for the tabbed page. Each click listener gets its chip index
        // i.
        if (section == 0) {
            LinearLayout tabs = new LinearLayout(this);
            for (int i = 0; i < tabTitles.length; i++) {
                TextView chip = SplitScreenUtils.createLabel(this, getString(tabTitles[i]), 14,
                        SplitScreenUtils.primaryTextColor);
                chip.setGravity(Gravity.CENTER);
                chip.setMaxLines(1);
                chip.setPadding(SplitScreenUtils.dpToPx(this, 10), SplitScreenUtils.dpToPx(this, 14),
                        SplitScreenUtils.dpToPx(this, 10), SplitScreenUtils.dpToPx(this, 14));
                chip.setClickable(true);
                SplitScreenUtils.styleChip(this, chip, false);
                chip.setTextSize(20);
                chip.setOnClickListener(new ObjectClickListener(this, i, 2));
                SplitScreenUtils.addWeightedChild(tabs, chip);
                tabViews.add(chip);
            }
            SplitScreenUtils.setTopMargin(tabs, 12);
            header.addView(tabs);
        }
        root.addView(header);
        // fillViewport lets short pages still fill the scroll area.
        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        LinearLayout body = newColumn();
        body.setPadding(sideMargin(), SplitScreenUtils.dpToPx(this, 8), sideMargin(),
                SplitScreenUtils.dpToPx(this, 24) + 150);
        scrollView.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Weight 1 with zero height gives the scroll area all the height left under the header.
        root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        if (section == 1) {
            LinearLayout look = addSection(body, "Внешний вид",
                    "Размер значков и плотность дока на рабочем столе.");
            addPrefSwitch(look, "Подписи в доке", "drawer_labels", true, new SplitScreenTask(2));
            look.addView(SplitScreenUtils.createLabel(this, "Размер значков", 14,
                    SplitScreenUtils.primaryTextColor), blockParams(14, -2));
            // The stored size is clamped to 40..160 and mapped in steps of 8 onto progress 0..15.
            // For example the default 80 gives (80-40)/8 = 5, and 160 gives 15.
            int iconSize = Math.max(40, Math.min(160, prefs.getInt("drawer_icon_size", 80)));
            SeekBar slider = new SeekBar(this);
            slider.setMax(15);
            slider.setProgress((iconSize - 40) / 8);
            slider.setContentDescription("Размер значков дока");
            slider.setOnSeekBarChangeListener(new DrawerIconSizeListener(this));
            look.addView(slider, blockParams(4, -2));
            LinearLayout favorites = addSection(body, "Закреплённые приложения",
                    "Стрелки меняют порядок, × убирает приложение из дока. На рабочем столе порядок меняется и перетаскиванием: подержите значок и ведите его.");
            // The favourites rows live in their own column, so refreshFavorites can clear them
            // without touching the section title or button.
            LinearLayout list = newColumn();
            favorites.addView(list);
            refreshFavorites(list);
            addButton(favorites, "＋  Добавить приложение", new SettingsUpdateTask(this, list, 1));
        } else if (section == 2) {
            LinearLayout preview = addSection(body, "Предпросмотр",
                    "Параметры применяются к часам на рабочем столе.");
            // The preview uses the same widgetId as the preference keys below, so it draws the
            // widget being edited.
            ViewportState viewport = new ViewportState(widgetId, 0, 0, 280, 192);
            viewport.offset = 64;
            LinearLayout clock = WidgetLayouts.createClockView(this, viewport);
            preview.addView(clock, blockParams(12, SplitScreenUtils.dpToPx(this, 156)));
            // One shared update Runnable redraws the clock preview after any switch or chip on
            // this page changes.
            LayoutRunnable update = new LayoutRunnable(this, clock, viewport, 2);
            addPrefSwitch(preview, "Показывать дату", WidgetLayouts.suffixKey(widgetId, "clock_date"), true, update);
            preview.addView(addHeading("Формат времени"));
            addChoiceRow(preview, WidgetLayouts.suffixKey(widgetId, "clock_format"),
                    new String[] { "Как в системе", "24 часа", "12 часов" }, 0, update);
            preview.addView(addHeading("Начертание"));
            addChoiceRow(preview, WidgetLayouts.suffixKey(widgetId, "clock_weight"),
                    new String[] { "Тонкий", "Обычный", "Жирный" }, 0, update);
            preview.addView(addHeading("Шрифт"));
            addChoiceRow(preview, WidgetLayouts.suffixKey(widgetId, "clock_font"),
                    new String[] { "Без засечек", "С засечками", "Моноширинный" }, 0, update);
        } else if (section == 3) {
            LinearLayout preview = addSection(body, "Предпросмотр",
                    "Кнопки встают в ряд у широкого виджета и в столбик у высокого.");
            ViewportState viewport = new ViewportState(widgetId, 0, 0, 288, 96);
            // The host frame wraps the volume buttons for the preview; the update rebuilds the
            // same box after each change.
            int surface = WidgetLayouts.COLOR_LIGHT;
            LinearLayout box = new LinearLayout(this);
            WidgetLayouts.populateVolume(this, box, viewport);
            InterceptFrameLayout host = new InterceptFrameLayout(this, 1);
            host.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            preview.addView(host, blockParams(12, SplitScreenUtils.dpToPx(this, 96)));
            LayoutRunnable update = new LayoutRunnable(this, box, viewport, 0);
            addPrefSwitch(preview, "Кнопка отключения звука", WidgetLayouts.suffixKey(widgetId, "volume_mute"),
                    true, update);
            addPrefSwitch(preview, "Одним блоком", WidgetLayouts.suffixKey(widgetId, "volume_joined"), false, update);
            preview.addView(addHeading("Значки"));
            addChoiceRow(preview, WidgetLayouts.suffixKey(widgetId, "volume_icons"),
                    new String[] { "Динамик", "Плюс и минус", "Стрелки" }, 0, update);
        } else if (section == 4) {
            LinearLayout preview = addSection(body, "Предпросмотр",
                    "У широкой плитки подпись стоит рядом со значком, у узкой — под ним.");
            ViewportState viewport = new ViewportState(widgetId, 0, 0, 384, 96);
            int surface = WidgetLayouts.COLOR_LIGHT;
            LinearLayout box = new LinearLayout(this);
            WidgetLayouts.populateConnectivity(this, box, viewport);
            InterceptFrameLayout host = new InterceptFrameLayout(this, 2);
            host.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            preview.addView(host, blockParams(12, SplitScreenUtils.dpToPx(this, 96)));
            LayoutRunnable update = new LayoutRunnable(this, box, viewport, 1);
            // Kept so the preview can also be rebuilt after a runtime permission answer (request
            // code 4).
            pendingPermissionAction = update;
            Switch[] modules = new Switch[3];
            // This local array shadows the prefs field, so the field is reached as this.prefs
            // inside this branch.
            String[] prefs = { WidgetLayouts.suffixKey(widgetId, "connectivity_wifi"),
                    WidgetLayouts.suffixKey(widgetId, "connectivity_bluetooth"),
                    WidgetLayouts.suffixKey(widgetId, "connectivity_hotspot") };
            String[] labels = { "Wi-Fi", "Bluetooth", "Точка доступа" };
            for (int i = 0; i < labels.length; i++) {
                // Wi-Fi and Bluetooth (i < 2) default to on and the hotspot to off. Each
                // SwitchConsumer gets the shared modules array, which is complete once the loop
                // ends.
                modules[i] = addSwitch(preview, labels[i], this.prefs.getBoolean(prefs[i], i < 2),
                        new SwitchConsumer(this, modules, i, prefs, update));
            }
            // One-slot holder, filled below with the bars switch, so the climate switch's consumer
            // can reach a switch created after it.
            Switch[] climateHolder = new Switch[1];
            addSwitch(preview, "Как виджет климата",
                    this.prefs.getBoolean(WidgetLayouts.suffixKey(widgetId, "connectivity_climate"), false),
                    new PreferenceConsumer(this, climateHolder, update, 0));
            climateHolder[0] = addPrefSwitch(preview, "Полоски под значками",
                    WidgetLayouts.suffixKey(widgetId, "connectivity_bars"), true, update);
            // The bars switch is shown only while the climate style is on.
            climateHolder[0].setVisibility(this.prefs.getBoolean(
                    WidgetLayouts.suffixKey(widgetId, "connectivity_climate"), false)
                            ? View.VISIBLE : View.GONE);
            preview.addView(addHeading("Подпись"));
            addChoiceRow(preview, WidgetLayouts.suffixKey(widgetId, "connectivity_style"),
                    new String[] { "Только значки", "Вкл и выкл", "Сеть и устройство" }, 1,
                    new DispatchRunnable(this, update, 16));
            preview.addView(SplitScreenUtils.createLabel(this, "Название сети Wi-Fi Android показывает только "
                    + "с доступом к местоположению и при включённой геолокации; без них плитка пишет "
                    + "«Подключено». Точке доступа нужно разрешение на изменение системных настроек: его "
                    + "попросят при первом нажатии.", 13, SplitScreenUtils.secondaryTextColor),
                    blockParams(10, -2));
        } else if (section == 5) {
            LinearLayout shade = addSection(body, "Плитки шторки",
                    "Включите нужные плитки и расставьте их стрелками. Громкость и яркость — "
                            + "высокие ползунки, режим движения и тёмный режим — во всю ширину, "
                            + "остальные — квадраты по четыре в ряд. Плитки функций, которых "
                            + "нет у машины, шторка не показывает.");
            LinearLayout box = newColumn();
            shade.addView(box, blockParams(10, -2));
            // One-slot holder that receives the refresh task itself, so the task can reach its own
            // Runnable; it is filled before the first run.
            Runnable[] holder = new Runnable[1];
            MultiActionTask refreshShade = new MultiActionTask(this, box, holder, 7);
            holder[0] = refreshShade;
            refreshShade.run();
        } else if (section == 6) {
            LinearLayout hiddenPanel = addSection(body, "Показывать в открытых приложениях",
                    "Выключите приложения, которые работают для системы: навигационные данные, "
                            + "адаптеры, службы. Их не будет в списке, и «Закрыть все» их не остановит.");
            // Current hidden list from preferences. It seeds the checklist and its StringFilter
            // decides each switch's initial state.
            ArrayList hidden = OpenAppsPanel.switchHidden(prefs);
            addAppChecklist(hiddenPanel, hidden, new StringFilter(hidden, 1),
                    new SwitchToggleConsumer(this, 0));
        } else if (section != 7) {
            // The four tabs are built in tabTitles order: wallpaper, desktop, gestures, system.
            LinearLayout wallpaperColumn = addTabPage(body);
            LinearLayout wallpaper = addSection(wallpaperColumn, "Фон рабочего стола",
                    "Изображение, GIF/WebP-анимация или видео. Видео повторяется без звука. "
                    + "Анимации воспроизводятся на Android 9 и новее. Фон заполняет экран с "
                    + "обрезкой по краям.");
            wallpaperLabel = addHeading("");
            wallpaper.addView(wallpaperLabel);
            wallpaperView = new ImageView(this);
            wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            wallpaperView.setBackground(SplitScreenUtils.createRoundedDrawable(872415231,
                    SplitScreenUtils.dpToPx(this, 20)));
            wallpaperView.setClipToOutline(true);
            wallpaper.addView(wallpaperView, blockParams(12, SplitScreenUtils.dpToPx(this, 180)));
            wallpaper.addView(addHeading("Встроенные фоны · листайте в сторону"));
            // Built-in wallpapers; clicking one goes through SettingsClickListener with that
            // wallpaper's path.
            wallpaperStrip = addHorizontalStrip(wallpaper);
            for (int i = 0; i < HomeActivity.builtInWallpapers.length; i++) {
                String path = HomeActivity.builtInWallpaperUri(this, HomeActivity.builtInWallpapers[i]);
                addThumbnail(wallpaperStrip, path, HomeActivity.builtInWallpaperNames[i])
                        .setOnClickListener(new SettingsClickListener(this, path, 1));
            }
            addButton(wallpaper, "Выбрать изображение или анимацию", new SettingsActionRunnable(this, 7));
            addButton(wallpaper, "Выбрать видео", new SettingsActionRunnable(this, 8));
            addButton(wallpaper, "Вернуть стандартный фон", new SettingsActionRunnable(this, 9));
            // Fills the label, highlight and preview as soon as the views exist.
            refreshWallpaper();
            LinearLayout colors = addSection(wallpaperColumn, "Цветовая палитра",
                    "Акцент кнопок, плиток и ползунков. Пять палитр Atlas: фиолетовая — "
                    + "прежняя, остальные добавляют цвет интерфейсу.");
            LinearLayout palettes = new LinearLayout(this);
            palettes.setOrientation(LinearLayout.HORIZONTAL);
            colors.addView(palettes, blockParams(14, -2));
            // Five palette tiles. updateColorize receives the array and is run once below to paint
            // the initial state, and each tile's click handler runs it too.
            TextView[] palettePreviews = new TextView[5];
            DispatchRunnable updateColorize = new DispatchRunnable(this, palettePreviews, 15);
            for (int i = 0; i < 5; i++) {
                TextView preview = new TextView(this);
                preview.setContentDescription(SplitScreenUtils.paletteNames[i]);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        SplitScreenUtils.dpToPx(this, 64), 1.0f);
                if (i > 0) {
                    params.leftMargin = SplitScreenUtils.dpToPx(this, 10);
                }
                palettes.addView(preview, params);
                palettePreviews[i] = preview;
                preview.setOnClickListener(new ActionClickListener4(this, i, updateColorize, 1));
            }
            updateColorize.run();
            LinearLayout slideshow = addSection(wallpaperColumn, "Сменяемый фон",
                    "Новый фон проявляется плавно, поверх прежнего, чтобы не отвлекать в дороге.");
            LinearLayout slideshowOptions = newColumn();
            // The options column is created first, so the switch's follow-up task can show or hide
            // it.
            slideshowSwitch = addPrefSwitch(slideshow, "Менять фон", "wallpaper_slideshow", false,
                    new SettingsUpdateTask(this, slideshowOptions, 0));
            // Initial visibility follows the stored switch state; later toggles are left to the
            // SettingsUpdateTask.
            slideshowOptions.setVisibility(slideshowSwitch.isChecked() ? View.VISIBLE : View.GONE);
            slideshow.addView(slideshowOptions);
            slideshowOptions.addView(addHeading("Изображения · отметьте фоны, которые будут сменять друг друга"));
            LinearLayout included = addHorizontalStrip(slideshowOptions);
            ArrayList inRotation = HomeActivity.loadSlideshowImages(this);
            for (int i = 0; i < HomeActivity.builtInWallpapers.length; i++) {
                String path = HomeActivity.builtInWallpaperUri(this, HomeActivity.builtInWallpapers[i]);
                View thumb = addThumbnail(included, path, HomeActivity.builtInWallpaperNames[i]);
                // Built-in thumbnails already in the rotation list start with the selection ring.
                setSelectedHighlight(thumb, inRotation.contains(path));
                thumb.setOnClickListener(new ClickHandler(this, path, thumb, 4));
            }
            customWallpaperStrip = newColumn();
            slideshowOptions.addView(customWallpaperStrip);
            refreshCustomImages();
            addButton(slideshowOptions, "Добавить свои изображения", new SettingsActionRunnable(this, 10));
            slideshowOptions.addView(addHeading("Как часто менять"));
            TextView slideshowHint = SplitScreenUtils.createLabel(this, "", 14, SplitScreenUtils.primaryTextColor);
            SeekBar slideshowSlider = new SeekBar(this);
            slideshowSlider.setContentDescription("Интервал смены фона");
            // One task handles both the hint text and the slider. The unit chips and the slider
            // listener both call it, and it is run once below for the initial state.
            MultiActionTask refreshInterval = new MultiActionTask(this, slideshowHint, slideshowSlider, 6);
            slideshowSlider.setOnSeekBarChangeListener(new SettingsSeekListener(this, refreshInterval, 0));
            addChoiceRow(slideshowOptions, "wallpaper_slideshow_unit",
                    new String[] { "При включении", "Минуты", "Часы" }, 0, refreshInterval);
            slideshowOptions.addView(slideshowHint, blockParams(14, -2));
            slideshowOptions.addView(slideshowSlider, blockParams(4, -2));
            refreshInterval.run();
            LinearLayout desktopColumn = addTabPage(body);
            // The default for several desktops comes from HomeActivity.multipleDesktopsDefault
            // instead of a constant.
            addPrefSwitch(addSection(desktopColumn, "Рабочие столы", "Листайте столы свайпом и переносите "
                    + "виджеты к краю экрана. При выключении останется только основной стол. Виджеты на "
                    + "остальных сохранятся и появятся после включения."), "Несколько рабочих столов",
                    "multiple_desktop_pages", HomeActivity.multipleDesktopsDefault(this), new SplitScreenTask(2));
            addChoiceRow(addSection(desktopColumn, "Вход в редактирование",
                    "Сколько держать палец на рабочем столе, доке или виджете, чтобы начать перемещать "
                    + "и настраивать виджеты. Долгое удержание защищает от случайного входа в редактирование."),
                    "edit_long_press_delay",
                    new String[] { "Стандартно", "1 секунда", "2 секунды", "3 секунды" }, 0,
                    new SplitScreenTask(2));
            LinearLayout hiding = addSection(desktopColumn, "Скрытие виджетов",
                    "Можно спрятать все виджеты, включая часы, док и громкость: останется только фон. "
                    + "Повторное действие или вход в редактирование возвращают их.");
            addPrefSwitch(hiding, "Скрывать двойным касанием", "hide_widgets_double_tap", false,
                    new SplitScreenTask(2));
            addPrefSwitch(hiding, "Скрывать кнопкой «Домой» панели климата", "hide_widgets_panel_home", false,
                    new SplitScreenTask(2));
            hiding.addView(addHint("На основном рабочем столе кнопка «Домой» прячет и возвращает виджеты. "
                    + "С другого стола сначала возвращает на основной, а из приложения — показывает рабочий "
                    + "стол с виджетами. Нужны включённый перехват «Домой» на вкладке «Система» и служба "
                    + "специальных возможностей."));
            addChoiceRow(addSection(desktopColumn, "Отступ виджетов по бокам",
                    "Сужает сетку с обеих сторон. Виджеты, которые больше не помещаются, переносятся."),
                    "widget_side_margin",
                    new String[] { "Нет", "½ ячейки", "1 ячейка", "5% экрана" }, 3, new SplitScreenTask(2));
            // Created with an empty label. The DispatchRunnable then sets the text, and the click
            // listener given at creation is replaced by a ClickDispatcher that can refresh that
            // label.
            View allAppsButton = addButton(addSection(desktopColumn, "Все приложения",
                    "Что открывают кнопка «Все приложения» в доке и такая же кнопка на панели климата."),
                    "", new SplitScreenTask(2));
            DispatchRunnable allAppsLabel = new DispatchRunnable(this, allAppsButton, 14);
            allAppsLabel.run();
            allAppsButton.setOnClickListener(new ClickDispatcher(this, allAppsLabel, 7));
            LinearLayout gesturesColumn = addTabPage(body);
            LinearLayout gestures = addSection(gesturesColumn, "Жесты",
                    "Два пальца вверх и вниз: громкость в центре экрана, температура у левого и правого "
                    + "края. Три пальца вверх и вниз: яркость, влево и вправо: обдув (в AUTO — его профиль). "
                    + "Щипок четырьмя пальцами: главный экран, пятью (как будто сгребаете экран): открытые "
                    + "приложения. Четыре пальца вверх: как кнопка «Все приложения». Жест начинается между "
                    + "верхней и климатической панелями. Температуре и яркости нужен GInputBridge. Касания "
                    + "в этой области проходят через GeeLauncher, а не через штатную службу жестов.");
            addPrefSwitch(gestures, "Жесты несколькими пальцами", "gestures_enabled", false,
                    new SplitScreenTask(2));
            addPrefSwitch(gestures, "Жесты важнее приложений", "gestures_priority", false,
                    new SplitScreenTask(2));
            gestures.addView(addHint("Включено: касание несколькими пальцами сначала проверяется как жест, "
                    + "и приложение не сдвигается под ним. Масштаб и поворот в картах начнутся немного "
                    + "позже, до полусекунды. Выключено: приложение получает касание сразу, а при "
                    + "срабатывании жеста оно отменяется."));
            gestures.addView(addHint("Нужно разрешение «Поверх других приложений»: без него не будет "
                    + "карточек с температурой и яркостью, а жесты четырьмя пальцами не смогут открыть "
                    + "главный экран и приложения поверх другого приложения."));
            addButton(gestures, "Разрешить показ поверх приложений  ↗", new SettingsActionRunnable(this, 6));
            addChoiceRow(addSection(gesturesColumn, "Срабатывание жестов",
                    "Раньше: жест срабатывает после более короткого движения, но чаще перехватывает "
                    + "прокрутку и масштаб в приложениях. Позже: нужно движение длиннее."),
                    "gestures_trigger",
                    new String[] { "Раньше", "Средне", "Позже" }, 1, new SplitScreenTask(2));
            LinearLayout scale = addSection(gesturesColumn, "Шкала на весь экран",
                    "После срабатывания жеста значение задаёт положение пальцев: внизу минимум, вверху "
                    + "максимум, у обдува — слева и справа. Значение сразу переходит туда, где пальцы, "
                    + "поэтому начинайте жест примерно у нужного уровня. Выключенные регулировки меняются "
                    + "по шагам.");
            // The four bits 1, 2, 4 and 8 together make up the "gestures_scale_kinds" mask read by
            // addGestureScaleSwitch.
            addGestureScaleSwitch(scale, "Громкость", 1);
            addGestureScaleSwitch(scale, "Температура", 2);
            addGestureScaleSwitch(scale, "Яркость", 4);
            addGestureScaleSwitch(scale, "Обдув", 8);
            LinearLayout systemColumn = addTabPage(body);
            LinearLayout system = addSection(systemColumn, "Система",
                    "Домашнее приложение и настройки Android.");
            addButton(addSection(systemColumn, "Команды через Shizuku",
                    "Диагностические команды и собственная команда через Shizuku. Для своей команды "
                    + "будет показано подтверждение."),
                    "Открыть ADB-команды", new SettingsActionRunnable(this, 19));
            addButton(system, "Настройки HOME в Android  ↗", new SettingsActionRunnable(this, 0));
            addButton(system, "Открыть штатный Launcher3  ↗", new SettingsActionRunnable(this, 1));
            addButton(system, "Настройки устройства  ↗", new SettingsActionRunnable(this, 2));
            addPrefSwitch(addSection(systemColumn, "Приборная панель",
                    "Яркость приборки меняется вместе с яркостью экрана: ползунки в шторке встают на "
                    + "одно деление. Ползунок приборки по-прежнему работает, но до следующего изменения "
                    + "яркости экрана."),
                    "Яркость как у экрана", "cluster_brightness_follows_screen", false, new SplitScreenTask(2));
            LinearLayout climatePanel = addSection(systemColumn, "Панель климата",
                    "«Домой» и «Все приложения» на панели всегда открывают штатный Launcher3. GeeLauncher "
                    + "может перехватывать их сразу по нажатию: «Домой» откроет рабочий стол GeeLauncher, "
                    + "«Все приложения» — то же, что кнопка в доке, а при обеих включённых функциях — "
                    + "поверх текущего приложения. Когда функции выключены, служба не получает событий.");
            addPrefSwitch(climatePanel, "Скрывать панель на главном экране", "climate_panel_hidden", true,
                    new SplitScreenTask(2));
            addPrefSwitch(climatePanel, "«Домой»: возвращать на GeeLauncher", "stock_home_redirect", false,
                    new SettingsActionRunnable(this, 3));
            addPrefSwitch(climatePanel, "«Все приложения»: как кнопка в доке", "stock_all_apps_redirect", false,
                    new SettingsActionRunnable(this, 3));
            stockRedirectBanner = newColumn();
            stockRedirectBanner.addView(addHint(""));
            addButton(stockRedirectBanner, "Специальные возможности Android  ↗",
                    new SettingsActionRunnable(this, 4));
            climatePanel.addView(stockRedirectBanner);
            LinearLayout statusBar = addSection(systemColumn, "Строка GeeLauncher",
                    "Время, включённые подогревы и обогрев стёкол, температура за бортом, музыка, "
                    + "Wi\u2011Fi и Bluetooth поверх всех приложений. Время — на главный экран, значки "
                    + "климата — панель климата, трек — пауза, долгое нажатие — плеер.");
            // One shared task is the follow-up for every status-bar switch. The main switch wraps
            // it in a DispatchRunnable.
            SettingsActionRunnable statusBarUpdate = new SettingsActionRunnable(this, 11);
            View showStatusBar = addPrefSwitch(statusBar, "Показывать строку", "gee_status_bar", true,
                    new DispatchRunnable(this, statusBarUpdate, 17));
            addPrefSwitch(statusBar, "Климат и температура за бортом", "gee_status_climate", true,
                    statusBarUpdate);
            addPrefSwitch(statusBar, "Музыка", "gee_status_music", true, statusBarUpdate);
            addPrefSwitch(statusBar, "Wi\u2011Fi и Bluetooth", "gee_status_links", true, statusBarUpdate);
            View hideOneOs = addPrefSwitch(statusBar, "Скрывать строку OneOS", "gee_status_hide_oneos", false,
                    statusBarUpdate);
            // Without WRITE_SECURE_SETTINGS the last switch is disabled, and a hint with the adb
            // grant command for this package is shown.
            if (checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
                hideOneOs.setEnabled(false);
                statusBar.addView(addHint("Чтобы скрывать строку OneOS, один раз выполните: adb shell pm grant "
                        + getPackageName() + " android.permission.WRITE_SECURE_SETTINGS"));
            }
            showStatusBar.setContentDescription("Показывать строку GeeLauncher");
            statusBar.addView(addHint("Свайп вниз по строке открывает шторку GeeLauncher."));
            addButton(statusBar, "Выдать права всем приложениям", new SettingsActionRunnable(this, 12));
            addButton(statusBar, "Собрать шторку", new SettingsActionRunnable(this, 13));
            statusBar.addView(addHint("«Открытые приложения» (кнопка в доке, плитка шторки, щипок пятью "
                    + "пальцами) работают вместе со строкой и через Shizuku."));
            addButton(statusBar, "Что показывать в открытых приложениях", new SettingsActionRunnable(this, 14));
            addPrefSwitch(statusBar, "Нижняя панель", "nav_bar_enabled", true, statusBarUpdate);
            statusBar.addView(addHint("Домой, Назад, настройки авто, климат, яркость, звук, окна, открытые "
                    + "и все приложения. Приложения открываются между строкой и панелью (нужен Shizuku): "
                    + "сначала на миг во весь экран, потом в своей области."));
            addButton(statusBar, "Приложения на весь экран", new SettingsActionRunnable(this, 15));
            addButton(statusBar, "Сбросить расположение карточек", new SettingsActionRunnable(this, 16));
            ClimateController climate = ClimateController.getInstance(this);
            LinearLayout cabinSensor = addSection(systemColumn, "Поправка датчика салона",
                    "Если салон теплее или холоднее, чем показывает машина, климат держит не ту "
                    + "температуру. Укажите, насколько врёт датчик: GeeLauncher покажет нужную вам "
                    + "температуру, а машине отправит уставку с поправкой. Полоса климата OneOS и штатное "
                    + "приложение показывают уставку без поправки.");
            LinearLayout offsetRow = new LinearLayout(this);
            offsetRow.setGravity(Gravity.CENTER_VERTICAL);
            Button minus = SplitScreenUtils.createButton(this, "−");
            Button plus = SplitScreenUtils.createButton(this, "+");
            TextView offsetValue = SplitScreenUtils.createLabel(this, "", 18, SplitScreenUtils.primaryTextColor);
            offsetValue.setGravity(Gravity.CENTER);
            TextView offsetHint = SplitScreenUtils.createLabel(this, "", 14, SplitScreenUtils.secondaryTextColor);
            // The updater fills the value and hint and is given both buttons. Each step listener
            // gets the controller and this updater, and it is run once below to show the current
            // offset.
            TempDisplayUpdater offsetUpdate = new TempDisplayUpdater(climate, offsetValue, offsetHint, minus, plus);
            minus.setOnClickListener(new TempStepClickListener(climate, offsetUpdate, 0));
            plus.setOnClickListener(new TempStepClickListener(climate, offsetUpdate, 1));
            offsetRow.addView(minus, new LinearLayout.LayoutParams(SplitScreenUtils.dpToPx(this, 64),
                    SplitScreenUtils.dpToPx(this, 48)));
            offsetRow.addView(offsetValue, new LinearLayout.LayoutParams(SplitScreenUtils.dpToPx(this, 96), LinearLayout.LayoutParams.WRAP_CONTENT));
            offsetRow.addView(plus, new LinearLayout.LayoutParams(SplitScreenUtils.dpToPx(this, 64),
                    SplitScreenUtils.dpToPx(this, 48)));
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            hintParams.leftMargin = SplitScreenUtils.dpToPx(this, 16);
            offsetRow.addView(offsetHint, hintParams);
            cabinSensor.addView(offsetRow, blockParams(14, -2));
            offsetUpdate.run();
            LinearLayout settingsUi = addSection(systemColumn, "Интерфейс настроек",
                    "Меняет размер этого экрана без изменения системного масштаба ГУ и рабочего стола.");
            LinearLayout scaleRow = new LinearLayout(this);
            scaleRow.addView(SplitScreenUtils.createLabel(this, "Масштаб", 14, SplitScreenUtils.primaryTextColor),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            TextView scaleValue = SplitScreenUtils.createLabel(this, "", 14, SplitScreenUtils.secondaryTextColor);
            scaleRow.addView(scaleValue);
            settingsUi.addView(scaleRow, blockParams(14, -2));
            SeekBar scaleSlider = new SeekBar(this);
            // Range 10..20 in tenths, so 1.0× to 2.0× through formatScale.
            scaleSlider.setMin(10);
            scaleSlider.setMax(20);
            scaleSlider.setContentDescription("Масштаб");
            scaleSlider.setOnSeekBarChangeListener(new SettingsSeekListener(this, scaleValue, 1));
            // The listener is attached before setProgress; the label is then set directly from the
            // current progress, so it is correct in either case.
            scaleSlider.setProgress(DensityActivity.getUiScale(this));
            scaleValue.setText(formatScale(scaleSlider.getProgress()));
            settingsUi.addView(scaleSlider, blockParams(4, -2));
            LinearLayout backup = addSection(systemColumn, "Резервная копия",
                    "Сохраняет рабочий стол, виджеты, док, строку, шторку, жесты и климат в JSON-файл. "
                    + "Загрузите его на другой машине — настройки встанут как здесь. Свои фон, видео и "
                    + "изображения остаются на устройстве и в файл не входят.");
            addButton(backup, "Сохранить в файл", new SettingsActionRunnable(this, 5));
            addButton(backup, "Загрузить из файла", new SettingsActionRunnable(this, 20));
            addButton(addSection(systemColumn, getString(R.string.geeapp_title), getString(R.string.geeapp_hint)),
                    getString(R.string.geeapp_button), new SettingsActionRunnable(this, 21));
            systemColumn.addView(SplitScreenUtils.createLabel(this, getString(R.string.geeapp_credit), 12,
                    SplitScreenUtils.secondaryTextColor), blockParams(4, -2));
            // Runs after all four pages exist, so the saved tab can be shown; it is clamped in
            // selectTab.
            selectTab(prefs.getInt("settings_tab", 0));
        } else {
            LinearLayout fullScreen = addSection(body, "На весь экран",
                    "Включённые приложения открываются на весь экран, а строка и нижняя панель на это "
                    + "время прячутся. Нужно камерам парковки и приложениям, которые в своей области "
                    + "выглядят криво.");
            // Current full-screen package list. It seeds the checklist and its StringFilter
            // decides each switch's initial state.
            ArrayList enabled = OneOsMediaClient.readFullScreenPackages(prefs);
            addAppChecklist(fullScreen, enabled, new StringFilter(enabled, 0),
                    new SwitchToggleConsumer(this, 1));
        }
        setContentView(root);
        // From API 35 windows are drawn edge to edge. The padding built above, including the
        // optional 96 px top, is passed to the insets listener together with the root.
        if (Build.VERSION.SDK_INT >= 35) {
            int paddingLeft = root.getPaddingLeft();
            int paddingTop = root.getPaddingTop();
            int paddingRight = root.getPaddingRight();
            int paddingBottom = root.getPaddingBottom();
            root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(paddingLeft, paddingTop,
                    paddingRight, paddingBottom));
            // Asks for insets again, so the listener runs even if the window already delivered
            // them.
            root.requestApplyInsets();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers or empty results change nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // Code 5 writes a backup to the chosen document and 6 reads one. Both run on their own
        // named thread so file I/O stays off the UI thread.
        if (requestCode == 5) {
            if (data.getData() != null) {
                Uri output = data.getData();
                new Thread(new BackupIoTask(this, output, 0), "backup-write").start();
            }
            return;
        }
        if (requestCode == 6) {
            if (data.getData() != null) {
                Uri input = data.getData();
                new Thread(new BackupIoTask(this, input, 1), "backup-read").start();
            }
            return;
        }
        // Code 1 is a single image or animation and 3 a video. A persistent read grant is taken
        // first, so the URI can still be read after a restart.
        if (requestCode == 1 || requestCode == 3) {
            if (data.getData() == null) {
                return;
            }
            Uri uri = data.getData();
            try {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A video is stored beside the still wallpaper key and turns the slideshow off.
                // Its grant must already be stored before stale grants are released.
                if (requestCode == 3) {
                    prefs.edit().putString("wallpaper_video", uri.toString())
                            .putBoolean("wallpaper_slideshow", false).apply();
                    slideshowSwitch.setChecked(false);
                    // Same order as applyWallpaper: store the new video URI first, then release
                    // grants nothing refers to any more.
                    releaseStaleUriPermissions();
                    refreshWallpaper();
                } else {
                    applyWallpaper(uri.toString());
                }
            } catch (SecurityException e) {
                Toast.makeText(this, "Нет доступа к файлу", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Code 2 adds slideshow images. A multi-selection arrives as ClipData and a single pick as
        // getData, so count is the item count, 1, or 0.
        if (requestCode == 2) {
            int count = 0;
            boolean denied = false;
            ClipData clip = data.getClipData();
            if (clip != null) {
                count = clip.getItemCount();
            } else if (data.getData() != null) {
                count = 1;
            }
            ArrayList images = HomeActivity.loadSlideshowImages(this);
            for (int i = 0; i < count; i++) {
                // A failed grant marks denied but does not stop the loop. The other images are
                // still added, and URIs already in the list are not added twice.
                Uri uri = clip != null ? clip.getItemAt(i).getUri() : data.getData();
                try {
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (!images.contains(uri.toString())) {
                        images.add(uri.toString());
                    }
                } catch (SecurityException e) {
                    denied = true;
                }
            }
            // Saved even when some items failed, so the successful ones are kept.
            HomeActivity.saveSlideshowImages(this, images);
            if (denied) {
                Toast.makeText(this, "Нет доступа к части изображений", Toast.LENGTH_SHORT).show();
            }
            refreshCustomImages();
        }
    }

    /**
     * Rebuilds the custom-image strip from the stored slideshow list and skips built-in
     * wallpapers.
     */
    public final void refreshCustomImages() {
        customWallpaperStrip.removeAllViews();
        ArrayList images = HomeActivity.loadSlideshowImages(this);
        // If every entry passes CheckedFilter(0), nothing is shown, not even the heading. An empty
        // list always takes this path, since allMatch on an empty stream is true.
        if (images.stream().allMatch(new CheckedFilter(0))) {
            return;
        }
        customWallpaperStrip.addView(addHeading("Свои изображения · нажмите, чтобы убрать"));
        LinearLayout strip = addHorizontalStrip(customWallpaperStrip);
        List path = images;
        int length = path.size();
        for (int i = 0; i < length; i++) {
            Object raw = path.get(i);
            String uri = (String) raw;
            if (HomeActivity.isBuiltInWallpaper(uri)) {
                continue;
            }
            View thumb = addThumbnail(strip, uri, "Своё изображение");
            // Custom images are always drawn with the ring; the heading tells the user that a tap
            // removes one.
            setSelectedHighlight(thumb, true);
            thumb.setOnClickListener(new SettingsClickListener(this, uri, 0));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Runs the saved preview update for request code 4 whether or not the permission was
        // granted, so the preview shows the current state either way.
        if (requestCode == 4 && pendingPermissionAction != null) {
            pendingPermissionAction.run();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A theme change while paused rebuilds the activity. The early return skips the status
        // update, because the new instance runs onResume again.
        if (themeSnapshot != SplitScreenUtils.isDarkTheme) {
            recreate();
            return;
        }
        updateRedirectStatus();
    }

    @Override
    public final void onDestroy() {
        // Balances the registration in onCreate.
        unregisterReceiver(themeReceiver);
        // shutdownNow drops queued thumbnail and preview tasks and interrupts the one running.
        executor.shutdownNow();
        super.onDestroy();
    }
}
