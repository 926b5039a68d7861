/*
 * Carries out one media panel action, picked by the fixed action code, with all shared state kept
 * in the host MediaPanel. Code 0 builds the queue overlay as a view tree, attaches it to the host,
 * registers a close task in the activity's closeActions and posts a scroll to the active row.
 * Other codes switch the source, refresh now-playing state, or call the media-center service
 * through host.serviceClient. Several codes chain work by posting new ActionTask objects back to
 * the host: 8 schedules 9 after 1500 ms, and 14, 19, 20 and 21 post 16 to refresh.
 */
package app.launcher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaDescription;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.geely.geelauncher.R;
import com.renverix.atlaslauncher.HomeActivity;

import java.util.List;

/**
 * {@link Runnable} that performs one of the media panel's actions, chosen by
 * {@code action}.
 */
public final class ActionTask implements Runnable {
    /**
     * Fixed at construction; any value not listed in the switch, including negatives and values
     * above 24, reaches the default branch, which turns favorites-only on.
     */
    public final int action;
    public final MediaPanel host;

    public ActionTask(MediaPanel host, int action) { this.action = action; this.host = host; }

    @Override public void run() {
        switch (action) {
            case 0: {  // queue overlay of the current media session
                // The old overlay is removed before the null and empty checks, so with no
                // controller or an empty queue the action still closes the previous overlay and
                // attaches nothing new.
                host.removeOverlay();
                MediaController controller = host.murglarController;
                if (controller == null) break;
                List<MediaSession.QueueItem> queue = controller.getQueue();
                if (queue == null || queue.isEmpty()) break;
                HomeActivity context = host.homeActivity;
                // The overlay is kept on the host so that removeOverlay, the close button and
                // close task 11 can later find and detach it.
                host.overlayView = new LinearLayout(context);
                host.overlayView.setOrientation(LinearLayout.VERTICAL);
                host.overlayView.setPadding(SplitScreenUtils.floatDpToPx(context, 28f), SplitScreenUtils.floatDpToPx(context, 24f),
                        SplitScreenUtils.floatDpToPx(context, 20f), SplitScreenUtils.floatDpToPx(context, 20f));
                // A clickable root consumes taps on the overlay's empty areas, so they do not fall
                // through to the panel views beneath it.
                host.overlayView.setClickable(true);
                GradientDrawable fill = new GradientDrawable();
                fill.setColor(0xFF14111F);
                fill.setCornerRadius(SplitScreenUtils.floatDpToPx(context, 44f));
                // The plain fill sits under the StateBackground border and uses the same 44 dp
                // corner radius, so the outline follows the rounded edge of the fill.
                host.overlayView.setBackground(new LayerDrawable(new Drawable[] {
                        fill, new StateBackground(1, SplitScreenUtils.floatDpToPx(context, 44f), SplitScreenUtils.floatDpToPx(context, 2f))}));

                LinearLayout header = new LinearLayout(context);
                header.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout titles = new LinearLayout(context);
                titles.setOrientation(LinearLayout.VERTICAL);
                titles.addView(SplitScreenUtils.createTextView(context, "Очередь", 28f, SplitScreenUtils.idleTextColor, true));
                CharSequence queueTitle = host.murglarController.getQueueTitle();
                TextView queueTitleView = SplitScreenUtils.createTextView(context, queueTitle == null ? "" : queueTitle.toString(),
                        18f, SplitScreenUtils.accentColor, false);
                queueTitleView.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams queueTitleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                queueTitleParams.topMargin = SplitScreenUtils.floatDpToPx(context, 6f);
                titles.addView(queueTitleView, queueTitleParams);
                // Zero width with weight 1 gives the titles whatever width the fixed 60 dp close
                // button leaves, so a long queue title is ellipsized instead of pushing the button
                // out.
                header.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
                View close = SplitScreenUtils.createIcon(context, R.drawable.ic_win_close, SplitScreenUtils.idleTextColor);
                close.setPadding(SplitScreenUtils.floatDpToPx(context, 16f), SplitScreenUtils.floatDpToPx(context, 16f),
                        SplitScreenUtils.floatDpToPx(context, 16f), SplitScreenUtils.floatDpToPx(context, 16f));
                close.setBackground(new StateBackground(2, SplitScreenUtils.floatDpToPx(context, 30f), SplitScreenUtils.floatDpToPx(context, 1.5f)));
                close.setContentDescription("Закрыть очередь");
                // Mode 6 is not a listed case in MediaPanelClickListener, so it reaches that
                // listener's default branch, which calls host.removeOverlay().
                close.setOnClickListener(new MediaPanelClickListener(host, 6));
                header.addView(close, new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(context, 60f), SplitScreenUtils.floatDpToPx(context, 60f)));
                host.overlayView.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

                ScrollView scroll = new ScrollView(context);
                scroll.setVerticalScrollBarEnabled(false);
                scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
                LinearLayout list = new LinearLayout(context);
                list.setOrientation(LinearLayout.VERTICAL);
                scroll.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                // Height 0 with weight 1 makes the scroll view take all the height left below the
                // header, so the list scrolls inside the overlay instead of growing past it.
                LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
                scrollParams.topMargin = SplitScreenUtils.floatDpToPx(context, 14f);
                host.overlayView.addView(scroll, scrollParams);

                PlaybackState state = host.murglarController.getPlaybackState();
                // Without a playback state activeId is -1, so a row is highlighted only if an
                // item's queue id is also -1.
                long activeId = state == null ? -1L : state.getActiveQueueItemId();
                LinearLayout activeRow = null;
                // One row is built per queue item, in queue order. If several items match
                // activeId, each is highlighted and activeRow ends up as the last of them.
                for (MediaSession.QueueItem item : queue) {
                    boolean active = item.getQueueId() == activeId;
                    LinearLayout row = new LinearLayout(context);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(SplitScreenUtils.floatDpToPx(context, 10f), SplitScreenUtils.floatDpToPx(context, 8f),
                            SplitScreenUtils.floatDpToPx(context, 16f), SplitScreenUtils.floatDpToPx(context, 8f));
                    MediaDescription description = item.getDescription();
                    CharSequence title = description.getTitle();
                    CharSequence subtitle = description.getSubtitle();
                    String titleText = title == null ? "" : title.toString();

                    // artwork with the title's first letter underneath as a placeholder
                    FrameLayout art = new FrameLayout(context);
                    art.setBackground(host.cornerBackground(SplitScreenUtils.floatDpToPx(context, 12f)));
                    art.setClipToOutline(true);
                    // The placeholder is the first char of the title, for example "Song" gives
                    // "S". An empty title gives an empty placeholder.
                    art.addView(SplitScreenUtils.createTextView(context, titleText.isEmpty() ? "" : titleText.substring(0, 1), 24f,
                            SplitScreenUtils.idleTextColor, true), new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
                    // The image is added after the letter, so it is drawn above it; the letter
                    // stays visible only until an image is set.
                    ImageView artImage = new ImageView(context);
                    artImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    art.addView(artImage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                    Uri iconUri = description.getIconUri();
                    if (iconUri == null) {
                        // Falls back to art the host cached under parseOwnerId of the media id. The
                        // result may still be null.
                        iconUri = (Uri) host.artUris.get(MediaPanel.parseOwnerId(description.getMediaId()));
                    }
                    // A bitmap carried in the description takes precedence over any URI, including
                    // the cached one. Otherwise ImageLoader gets the URI, which may be null, at
                    // the 64 dp tile size.
                    if (description.getIconBitmap() != null) {
                        artImage.setImageBitmap(description.getIconBitmap());
                    } else {
                        ImageLoader.load(artImage, iconUri, SplitScreenUtils.floatDpToPx(context, 64f));
                    }
                    row.addView(art, new LinearLayout.LayoutParams(SplitScreenUtils.floatDpToPx(context, 64f), SplitScreenUtils.floatDpToPx(context, 64f)));

                    LinearLayout texts = new LinearLayout(context);
                    texts.setOrientation(LinearLayout.VERTICAL);
                    // Only the active row's title uses StateBackground.colorMiddle; the other rows
                    // use the idle text color.
                    TextView titleView = SplitScreenUtils.createTextView(context, titleText, 21f,
                            active ? StateBackground.colorMiddle : SplitScreenUtils.idleTextColor, true);
                    TextView subtitleView = SplitScreenUtils.createTextView(context, subtitle == null ? "" : subtitle.toString(), 17f,
                            SplitScreenUtils.accentColor, false);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                    texts.addView(titleView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                    subtitleParams.topMargin = SplitScreenUtils.floatDpToPx(context, 4f);
                    texts.addView(subtitleView, subtitleParams);
                    LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
                    textsParams.leftMargin = SplitScreenUtils.floatDpToPx(context, 16f);
                    row.addView(texts, textsParams);

                    if (active) {
                        row.setBackground(new StateBackground(2, SplitScreenUtils.floatDpToPx(context, 20f), SplitScreenUtils.floatDpToPx(context, 1.5f)));
                    }
                    // Reads the text back from the views, so null fields appear as empty strings;
                    // for example a title "Song" with no subtitle gives "Song, ".
                    row.setContentDescription(titleView.getText() + ", " + subtitleView.getText());
                    row.setOnClickListener(new ClickDispatcher(host, item, 5));
                    list.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    if (active) activeRow = row;
                }
                // The overlay is attached to the host only after every row is built, filling the
                // host in both directions.
                host.addView(host.overlayView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                ActionTask closeTask = new ActionTask(host, 11);
                // Close task 11 only calls removeOverlay. It is registered in the activity's
                // closeActions only when the context is not null.
                if (context != null) context.closeActions.add(closeTask);
                // Posted to the scroll view so MultiActionTask runs after the row has been laid out.
                if (activeRow != null) scroll.post(new MultiActionTask(host, scroll, activeRow, 5));
                break;
            }
            // Codes 1 to 6 pick the source, either as a package name or as one of the keys "fm",
            // "bt" and "carplay" that MediaPanelClickListener compares against.
            case 1:  host.setSource("com.badmanners.murglar2"); break;
            // For this package, a missing radioController also triggers connectSource right after
            // the switch.
            case 2:  host.setSource("ru.yandex.mobile.fmradio"); if (host.radioController == null) host.connectSource(); break;
            // Codes 3 and 10 behave the same, as do 12 and 13, and 16 and 17.
            case 3:  host.openPlayerApp(null); break;
            case 4:  host.setSource("fm"); break;
            case 5:  host.setSource("bt"); break;
            case 6:  host.setSource("carplay"); break;
            case 7:  host.setFavoritesOnly(false); break;
            case 8:  // tune the saved frequency, refresh later
                // The station is set for the current band, then tuned to the saved fm_frequency.
                // With no saved value the fallback is 101700 when band is 1 and 99900 otherwise.
                host.serviceClient.setStation(host.band);
                host.serviceClient.tune(host.band, host.prefs.getInt("fm_frequency",
                        host.band == 1 ? 101700 : 99900));
                // The display is refreshed 1500 ms later through code 9 instead of right after the
                // tune call.
                host.postDelayed(new ActionTask(host, 9), 1500);
                break;
            // Clears the tuner-request flag and resets lastRenderKey before updateNowPlaying runs.
            case 9:  host.tunerRequested = false; host.lastRenderKey = ""; host.updateNowPlaying(); break;
            case 10: host.openPlayerApp(null); break;
            case 11: host.removeOverlay(); break;
            case 12: host.rebuildQueue(); host.updateNowPlaying(); break;
            case 13: host.rebuildQueue(); host.updateNowPlaying(); break;
            // Code 14 sets media-center index 7, then posts code 16 so the now-playing refresh
            // runs later on the host's queue.
            case 14: host.serviceClient.setMediaCenterIndex(7); host.post(new ActionTask(host, 16)); break;
            case 15: host.serviceClient.setMediaCenterIndex(3); break;
            case 16: host.updateNowPlaying(); break;
            case 17: host.updateNowPlaying(); break;
            case 18: host.rebuildQueue(); break;
            case 19: {  // radio: bit 0 of call 21 chooses between call 19 and restoring the frequency
                IBinder radio = host.serviceClient.getMediaCenterBinder(6);
                // A null binder or a failed call yields -1, which is negative, so it counts as not
                // playing and the frequency is restored.
                if ((radio == null ? -1 : OneOsMediaClient.queryRadioInt(radio, 21)) % 2 == 1) {
                    // The binder is looked up again for call 19, which is skipped if this lookup
                    // returns null.
                    IBinder radioAgain = host.serviceClient.getMediaCenterBinder(6);
                    if (radioAgain != null) OneOsMediaClient.queryRadioInt(radioAgain, 19);
                } else {
                    host.restoreFrequency();
                }
                // The refresh is posted whichever branch ran.
                host.post(new ActionTask(host, 16));
                break;
            }
            case 20:  // toggle play/pause
                // A Bluetooth session controller takes precedence. Without one, the music-manager
                // binder at index 5 gets transactInts with 4 and 2, and nothing is sent if that
                // binder is null.
                if (host.btController != null) {
                    if (MediaSessionTracker.isPlaying(host.btController.getPlaybackState())) {
                        host.btController.getTransportControls().pause();
                    } else {
                        host.btController.getTransportControls().play();
                    }
                } else {
                    IBinder b = host.serviceClient.getMediaCenterBinder(5);
                    if (b != null) OneOsMediaClient.transactInts(b,
                            "com.geely.lib.oneosapi.mediacenter.IMusicManager", 4, 2);
                }
                host.post(new ActionTask(host, 16));
                break;
            case 21:  // resume source
                // Unlike code 20, code 21 sets media-center index 2 and always asks for play
                // without checking the current state.
                host.serviceClient.setMediaCenterIndex(2);
                if (host.btController != null) {
                    host.btController.getTransportControls().play();
                } else {
                    IBinder b = host.serviceClient.getMediaCenterBinder(5);
                    if (b != null) OneOsMediaClient.transactInts(b,
                            "com.geely.lib.oneosapi.mediacenter.IMusicManager", 4, 2);
                }
                host.post(new ActionTask(host, 16));
                break;
            case 22: host.connectSource(); break;
            // RemoteCallTask code 1 is deferred until the service client is bound.
            case 23: host.serviceClient.runWhenBound(new RemoteCallTask(host.serviceClient, 1)); break;
            case 24: {
                HomeActivity activity = host.homeActivity;
                // The picker receives a DispatchConsumer with code 3, a supplier of queue items,
                // and an ActionTask with code 18, which rebuilds the queue when run.
                Dialog stationPicker = new StationPickerDialog(activity,
                        new DispatchConsumer(3, host),
                        new QueueItemsSupplier(host),
                        new ActionTask(host, 18));
                stationPicker.show();
                DispatchRunnable2 dismissTask = new DispatchRunnable2(9, stationPicker);
                // The task holding the dialog is added to the activity's closeActions only when
                // the activity is not null.
                if (activity != null) activity.closeActions.add(dismissTask);
                break;
            }
            default: host.setFavoritesOnly(true); break;
        }
    }
}
