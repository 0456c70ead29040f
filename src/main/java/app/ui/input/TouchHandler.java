/*
 * Dispatches each touch by tag. Tag 0 times ACTION_UP on a dropdown against the last dismissal.
 * Tag 1 drives player gestures: a task delayed 350 ms, vertical swipes that set volume or
 * brightness, and taps that act only when the finger stayed put. Any other tag reveals WA's
 * settings button and restarts a 3 second timer. Tags 0 and WA return false, so the view still
 * handles the event. Tag 1 consumes events except unhandled action masks while unlocked.
 */
package app.ui.input;

import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import app.download.ControlsRunnable;
import app.download.GestureType;
import app.download.ViewFadeTask;

import com.lornelor.PA;
import com.lornelor.R;
import com.lornelor.WA;

import kotlin.ranges.RangesKt;

/**
 * Touch listener shared by several owners.
 * The "type" tag tells onTouch which inline branch to execute.
 */
public final class TouchHandler implements View.OnTouchListener {

    /**
     * type selects the cast of owner: 0 expects a DropdownEndIconDelegate, 1 a PA, and any other value a WA.
     * A mismatched owner throws ClassCastException on the first touch.
     */
    public final int type;
    public final Object owner;

    public TouchHandler(int type, Object owner) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (type) {

            case 0: {
                final DropdownEndIconDelegate self = (DropdownEndIconDelegate) owner;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    long tapDiff = SystemClock.uptimeMillis() - self.lastTapTime;
                    // Example: a dismissal at 1000 ms and an ACTION_UP at 1200 ms give 200, which
                    // keeps pressed true. 400 ms, or a negative difference, clears it before
                    // release() runs.
                    if (tapDiff < 0 || tapDiff > 300) {
                        self.pressed = false;
                    }
                    self.release();
                    self.pressed = true;
                    // Re-stamping here makes the next ACTION_UP be timed from this tap.
                    self.lastTapTime = SystemClock.uptimeMillis();
                }
                // Always return false; we only observe, never consume.

                return false;
            }

            case 1: { // PA swipe and tap gestures
                final PA self = (PA) owner;
                // The lock flag is read once per event and picks the branch for the whole event.
                final boolean locked = self.playerLocked;
                final ViewFadeTask fadeTask = self.speedBoostRunnable;
                final Handler handler = self.handler;

                if (locked) {
                    int width = v.getWidth();
                    // Width is kept at least 1 so the edge-zone test works on a view that is not
                    // laid out.
                    if (width < 1) width = 1;
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            self.downX = event.getX();
                            self.downY = event.getY();
                            self.moved = false;
                            handler.removeCallbacks(fadeTask);
                            // The delayed task is posted only when the press starts inside the
                            // middle 94% of the width. Example: width 1000 allows x from 30 to
                            // 970; edge presses post nothing.
                            if (event.getX() > width*0.03f && event.getX() < width*0.97f) handler.postDelayed(fadeTask, 350);

                            break;
                        case MotionEvent.ACTION_MOVE:
                            final float absDx = Math.abs(event.getX()-self.downX);
                            final float absDy = Math.abs(event.getY()-self.downY);

                            // Moving more than 22 dp on either axis cancels the pending task, so
                            // it fires only if the finger stays within that radius for 350 ms.
                            if (absDx > self.dp(22) || absDy > self.dp(22)) {
                                self.moved = true;
                                handler.removeCallbacks(fadeTask);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            handler.removeCallbacks(fadeTask);

                            // Releasing ends an active speed boost. Otherwise only an unmoved tap
                            // flashes the lock icon.
                            if (self.speedBoostActive) self.setSpeedBoost(false);
                            else {
                                if (!self.moved) {

                                    self.flashLockIcon();
                                }
                            }

                            self.moved = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            handler.removeCallbacks(fadeTask);
                            self.setSpeedBoost(false);
                            // Setting moved to true keeps a cancelled touch from counting as a
                            // tap; the next ACTION_DOWN resets it.
                            self.moved = true;
                            break;
                    }
                } else {
                    int width = v.getWidth();
                    if (width < 1) width = 1;
                    int height = v.getHeight();
                    // Height is kept at least 1 because it divides dy in both swipe formulas.
                    if (height < 1) height = 1;
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            self.downX = event.getX();
                            self.downY = event.getY();
                            self.moved = false;
                            self.gestureType = GestureType.NONE;
                            // The stream maximum is kept at least 1.
                            if ((self.maxVolume = self.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) < 1) self.maxVolume = 1;
                            // startVolume is the snapshot each swipe is measured from. Starting at
                            // 100 or more sets volumeAtMax, which allows values above 100 later.
                            if ((self.startVolume = self.volumeLevel) >= 100) {
                                self.volumeAtMax = true;
                            } else {
                                self.volumeAtMax = false;
                            }

                            // A negative window brightness (no override) is read as 0.5, and any
                            // other value is raised to at least 0.01.
                            if ((self.startBrightness = self.getWindow().getAttributes().screenBrightness) < 0.0f) self.startBrightness = 0.5f;
                            else self.startBrightness = RangesKt.coerceAtLeast(self.startBrightness, 0.01f);
                            handler.removeCallbacks(fadeTask);
                            if (event.getX() > width*0.03f && event.getX() < width*0.97f) handler.postDelayed(fadeTask, 350);

                            break;
                        case MotionEvent.ACTION_MOVE:
                            final float dx = event.getX()-self.downX;
                            final float dy = event.getY()-self.downY;
                            final float absDx = Math.abs(dx);
                            final float absDy = Math.abs(dy);

                            // Decide which gesture to use once the user has moved far enough.
                            if (self.gestureType == GestureType.NONE && absDy > self.dp(18) && absDy > absDx) {
                                self.moved = true;
                                handler.removeCallbacks(fadeTask);
                                // Only a vertical-dominant move past 18 dp picks a gesture, and
                                // the choice holds until ACTION_UP or ACTION_CANCEL. Example:
                                // width 1000 with downX 400 gives VOLUME; downX 600 gives
                                // BRIGHTNESS.
                                self.gestureType = self.downX < width/2f ? GestureType.VOLUME : GestureType.BRIGHTNESS;
                            }
                            switch (self.gestureType) {
                                case BRIGHTNESS:
                                    // A full-height upward swipe adds 1.15. Starting at 0.5 and
                                    // moving up half the height gives 0.5 + 0.575 = 1.075, kept
                                    // at 1.0: the window value stays within 0.02..1 and the label
                                    // within 2..100%.
                                    final float brightness = RangesKt.coerceIn(self.startBrightness+(-dy/height)*1.15f, 0.02f, 1f);
                                    final android.view.Window window = self.getWindow();
                                    final android.view.WindowManager.LayoutParams lp = self.getWindow().getAttributes();
                                    lp.screenBrightness = brightness;
                                    window.setAttributes(lp);
                                    final int percent = RangesKt.coerceIn((int)(brightness*100f), 2, 100);
                                    self.txtBrightnessGesture.setText("Brightness  "+percent+"%");
                                    self.txtBrightnessGesture.setVisibility(View.VISIBLE);
                                    self.txtBrightnessGesture.setAlpha(1f);
                                    self.txtVolumeGesture.setVisibility(View.GONE);

                                    break;
                                case VOLUME:
                                    // A full-height upward swipe adds 230 units, clamped to
                                    // 0..200. Example: startVolume 60 and dy of minus a quarter
                                    // height give 60 + 57.5, truncated to 117.
                                    int volume = RangesKt.coerceIn((int)(self.startVolume+(-dy/height)*200*1.15f), 0, 200);
                                    // Continuing the example, 117 with volumeAtMax false is cut to
                                    // 100. Only a swipe that began at 100 or more can go up to
                                    // 200.
                                    if (!self.volumeAtMax && volume > 100) volume = 100;
                                    else if (self.volumeAtMax && self.startVolume == 100 && volume > 100 && volume < 101) volume = 101;
                                    self.setVolume(volume, true);

                                    break;
                                case NONE:
                                    // Without a gesture, movement past 22 dp on either axis still
                                    // cancels the delayed task and rules out a tap.
                                    if (absDx > self.dp(22) || absDy > self.dp(22)) {
                                        self.moved = true;
                                        handler.removeCallbacks(fadeTask);
                                    }
                                    break;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            handler.removeCallbacks(fadeTask);
                            // A finished swipe only resets the gesture. A tap first ends a speed
                            // boost. Otherwise an unmoved tap flashes the lock icon when locked,
                            // starts a download when downloadable, or toggles the controls.
                            if (self.gestureType != GestureType.NONE) { self.resetGesture();
                            } else {
                                if (self.speedBoostActive) self.setSpeedBoost(false);
                                else if (!self.moved) {
                                    if (self.playerLocked) self.flashLockIcon();
                                    else if (self.isDownloadable) self.startDownload();
                                    else self.toggleControls(true);
                                }
                            }

                            self.gestureType = GestureType.NONE;
                            self.volumeAtMax = false;
                            // Clearing per-touch state here means the next ACTION_DOWN starts
                            // fresh.
                            self.moved = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            handler.removeCallbacks(fadeTask);
                            self.setSpeedBoost(false);
                            self.resetGesture();
                            self.gestureType = GestureType.NONE;
                            self.volumeAtMax = false;
                            // Cancel undoes boost and gesture, and marks the touch moved so it is
                            // not taken as a tap.
                            self.moved = true;
                            break;
                        default:
                            // Other action masks, such as extra pointers, are left unconsumed
                            // while unlocked.
                            return false;
                    }

                }
                return true;

            }

            default: { // WA touch handler
                final WA self = (WA) owner;

                // Touches with two or more fingers are consumed.
                final boolean multiTouch = event.getPointerCount() > 1;

                if (multiTouch) {



                    return true;
                }

                // Only ACTION_DOWN changes the buttons; other single-finger events pass straight
                // through.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final Handler handler = self.mainHandler;

                    if (self.btnSettings != null) {
                        // 1. Show the active downloads icon on the settings button
                        if (self.btnActiveDownloads != null && self.btnActiveDownloads.getDrawable() != null) {
                            self.btnSettings.setImageDrawable(self.btnActiveDownloads.getDrawable());
                        }

                        // 2. Slide settings in and keep it completely visible
                        if (self.btnSettings.getVisibility() != View.VISIBLE) {
                            self.btnSettings.setVisibility(View.VISIBLE);
                            self.btnSettings.setAlpha(1f);
                            // The slide-in plays only when the button was hidden, so repeated
                            // touches do not replay it. Alpha is forced to 1 in both cases.
                            self.btnSettings.startAnimation(AnimationUtils.loadAnimation(self, R.anim.slide_in_right));
                        } else {
                            self.btnSettings.setAlpha(1f);
                        }
                    }

                    // 3. Hide the active downloads button
                    if (self.btnActiveDownloads != null) {
                        self.btnActiveDownloads.setVisibility(View.GONE);
                        self.btnActiveDownloads.setAlpha(1f);
                    }

                    // 4. Restart the 3 second idle timer.
                    handler.removeCallbacksAndMessages(null);
                    // removeCallbacksAndMessages(null) drops every pending post on mainHandler,
                    // not just an earlier ControlsRunnable, so at most this one stays queued.
                    handler.postDelayed(new ControlsRunnable(self, 1), 3000);
                }
                // Returning false lets the touched view still receive the event.
                return false;
            }
        }
    }
}
