/*
 * One class multiplexes many unrelated adapters. The integer kind, fixed at construction, chooses
 * what the untyped delegate holds, and most methods cast delegate to the one type they expect.
 * Those types include ContentInfo, ContentInfo.Builder, NestedScrollView, CascadingPopup,
 * ActionPresenter, SwipeDismissBehavior, SelectionState, InputStream and ArrayPool. A method whose
 * cast does not match the held delegate throws ClassCastException, so callers must pair each
 * instance only with the methods of its kind. createHelper and toString branch on kind directly,
 * and several callbacks are empty or return fixed values.
 */
package imagepool;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputContentInfo;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.SubMenuBuilder;
import androidx.core.os.HandlerCompat;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewConfigurationCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.util.LruCache;
import com.google.common.base.Splitter;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import accessibility.LegacyNodeProvider;
import accessibility.ModernNodeProvider;
import accessibility.ViewCommand;

import choice.SelectionState;

import common.ValueHolder;

import config.SourceConfig;

import legacy.LegacyController;

import menu.CascadingPopup;
import menu.HoverRunnable;
import menu.MenuCallback;
import menu.PopupInfo;
import menu.SessionFactory;

import loaders.CachedLoader;
import loaders.Loader;
import loaders.LoaderFactory;
import loaders.SharedCache;

import loading.DataEncoder;

import modelloaders.WrappedLoader;

import widget.ActionPresenter;
import widget.HoverListener;
import widget.ItemListener;

import splitting.SplitIterator;
import splitting.SplitStrategy;

import imageheader.ImageHeaderReader;
import imageheader.EndOfStreamException;

import pager.PageCallback;

import viewcompat.ContentBuilder;
import viewcompat.ContentCompat;
import viewcompat.FlingTarget;
import viewcompat.InsetsController;

public class PlatformCompatDelegate implements HoverListener, LoaderFactory, DataEncoder, ViewCommand, MenuCallback, SessionFactory,
        ItemListener, SplitStrategy, ImageHeaderReader, PageCallback, ContentCompat, ContentBuilder, FlingTarget {
    /**
     * Set once per constructor: 19 builder, 20 ContentInfo, 21 insets, 0 context, 15 config, 23
     * input content, or the value passed in.
     */
    public final int kind;
    /**
     * Untyped payload whose real type depends on kind and on which constructor ran.
     */
    public Object delegate;

    public PlatformCompatDelegate(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    /**
     * Derives the delegate from kind alone. 3 leaves it null, 7 gives a SharedCache, 8 an LruCache
     * of max size 500, 14 a nested kind-8 delegate, 22 an accessibility provider, 27 a main-looper
     * handler, and any other kind a SelectionState.
     */
    public PlatformCompatDelegate(int kind) {
        this.kind = kind;
        switch (kind) {
            case 3:
                this.delegate = null;
                return;
            case 7:
                this.delegate = new SharedCache(7);
                return;
            case 8:
                this.delegate = new LruCache(500L);
                return;
            case 14:
                // This nested delegate is what createHelper's default branch passes to
                // WrappedLoader.
                this.delegate = new PlatformCompatDelegate(8);
                return;
            case 22:
                // API 26 and above get ModernNodeProvider, older levels LegacyNodeProvider; both
                // receive this instance.
                if (Build.VERSION.SDK_INT >= 26) {
                    this.delegate = new ModernNodeProvider(this);
                } else {
                    this.delegate = new LegacyNodeProvider(this);
                }
                return;
            case 27:
                {
                    Looper mainLooper = Looper.getMainLooper();
                    Handler handler;
                    // From API 28, HandlerCompat.createAsync builds the handler. Earlier levels
                    // call the (Looper, Callback, boolean) constructor by reflection, passing TRUE
                    // as the third argument.
                    if (Build.VERSION.SDK_INT >= 28) {
                        handler = HandlerCompat.createAsync(mainLooper);
                    } else {
                        try {
                            Class[] parameterTypes = {Looper.class, Handler.Callback.class, boolean.class};
                            handler = (Handler) Handler.class.getDeclaredConstructor(parameterTypes)
                                    .newInstance(mainLooper, null, Boolean.TRUE);
                        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException exception) {
                            Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor",
                                    exception);
                            handler = new Handler(mainLooper);
                        } catch (InvocationTargetException exception) {
                            Throwable cause = exception.getCause();
                            if (cause instanceof RuntimeException) {
                                throw (RuntimeException) cause;
                            }
                            if (cause instanceof Error) {
                                throw (Error) cause;
                            }
                            throw new RuntimeException(cause);
                        }
                    }
                    this.delegate = handler;
                    return;
                }
            default:
                this.delegate = new SelectionState(2);
                return;
        }
    }

    /**
     * Sets only kind, so delegate stays null.
     */
    public PlatformCompatDelegate(int kind, boolean arg) {
        this.kind = kind;
    }

    /**
     * Always false: no menu item is reported active.
     */
    @Override
    public boolean hasActiveMenuItem(MenuBuilder menu, MenuItem item) {
        return false;
    }

    public PlatformCompatDelegate(ContentInfo info) {
        this.kind = 20;
        // getClass() acts as a null check: a null info throws NullPointerException before it is
        // stored.
        info.getClass();
        this.delegate = info;
    }

    public PlatformCompatDelegate(View view) {
        this.kind = 21;
        // API 30 and above use an InsetsController with its view field set explicitly; older
        // levels use LegacyController.
        if (Build.VERSION.SDK_INT >= 30) {
            InsetsController controller = new InsetsController(view);
            controller.view = view;
            this.delegate = controller;
        } else {
            LegacyController controller = new LegacyController(view);
            this.delegate = controller;
        }
    }

    public PlatformCompatDelegate(ClipData clip, int source) {
        this.kind = 19;
        // setSource, setLinkUri, setExtras and build all operate on this builder.
        this.delegate = new ContentInfo.Builder(clip, source);
    }

    public PlatformCompatDelegate(Context context) {
        super();
        this.kind = 0;
        this.delegate = new ContextHelper(context, 3);
    }


    public PlatformCompatDelegate(SourceConfig config) {
        this.kind = 15;
        this.delegate = config;
    }

    public PlatformCompatDelegate(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.kind = 23;
        // API 25 and above store a platform InputContentInfo; below that, a ValueHolder keeps the
        // same three values.
        if (Build.VERSION.SDK_INT >= 25) {
            this.delegate = new InputContentInfo(contentUri, description, linkUri);
        } else {
            this.delegate = new ValueHolder(contentUri, description, linkUri, 18, false);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        // Closing a submenu also closes the root of its parent menu, passing false. The close is
        // then forwarded to the presenter's callback when one is set.
        if (menu instanceof SubMenuBuilder) {
            SubMenuBuilder subMenu = (SubMenuBuilder) menu;
            ((MenuBuilder) subMenu.getParentMenu()).getRootMenu().close(false);
        }
        MenuCallback callback = ((ActionPresenter) this.delegate).callback;
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing);
        }
    }

    @Override
    public ClipData getClip() {
        return ((ContentInfo) this.delegate).getClip();
    }

    /* negative */
    @Override
    public float getVerticalScrollFactor() {
        // Both the ViewConfiguration and the factor lookup use the scroll view's context.
        return -ViewConfigurationCompat.getScaledVerticalScrollFactor(ViewConfiguration.get(((NestedScrollView) this.delegate).getContext()), ((NestedScrollView) this.delegate).getContext());
    }

    @Override
    public int getFlags() {
        return ((ContentInfo) this.delegate).getFlags();
    }

    /**
     * Only checked = true changes the selection. False just null-checks the selection and leaves
     * it as is.
     */
    public void setChecked(int childViewIndex, boolean checked) {
        SelectionState selection = (SelectionState) this.delegate;
        if (checked) {
            selection.check(childViewIndex);
        } else {
            selection.getClass();
        }
    }

    @Override
    public boolean fling(float velocityY) {
        // Zero velocity returns false and does nothing. Otherwise stopScroll runs first and the
        // velocity is truncated to int, so 1234.9 flings at 1234.
        boolean flung = true;
        if (velocityY == 0.0f) {
            flung = false;
        } else {
            this.stopScroll();
             NestedScrollView layout = (NestedScrollView) this.delegate;
            layout.fling((int) velocityY);
        }
        return  flung;
    }

    /**
     * No-op, so fling's call to it has no effect here.
     */
    @Override
    public void stopScroll() {
    }

    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    public AccessibilityNodeInfoCompat getPrimaryItem(int virtualViewId) {
        return null;
    }

    public AccessibilityNodeInfoCompat getSecondaryItem(int virtualViewId) {
        return null;
    }

    @Override
    public int getSource() {
        return ((ContentInfo) this.delegate).getSource();
    }

    @Override
    public ContentInfo getContentInfo() {
        return (ContentInfo) this.delegate;
    }

    @Override
    public void postMenuItemDelayed(MenuBuilder menu, MenuItemImpl item) {
        CascadingPopup popup = (CascadingPopup) this.delegate;
        Handler menuHandler = popup.handler;
        PopupInfo nextPopup = null;
        // Cleared before the search, so even a menu not in the list cancels all pending hover
        // tasks.
        menuHandler.removeCallbacksAndMessages(null);
        ArrayList items = popup.items;
        int size = items.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            if (menu == ((PopupInfo) items.get(i)).menu) {
                index = i;
                break;
            }
        }
        // A menu not shown by any popup schedules nothing.
        if (index == -1) {
            return;
        }
        index++;
        if (index < items.size()) {
            nextPopup = (PopupInfo) items.get(index);
        }
        long uptimeToRunAt = SystemClock.uptimeMillis() + 200L;
        HoverRunnable hoverTask = new HoverRunnable(this, nextPopup, item, menu);
        // menu is the token, which lets removeMenuItemCallbacks cancel this task.
        menuHandler.postAtTime(hoverTask, menu, uptimeToRunAt);
    }


    @Override
    public void removeMenuItemCallbacks(MenuBuilder menu, MenuItem menuItem) {
        ((CascadingPopup) this.delegate).handler.removeCallbacksAndMessages(menu);
    }

    @Override
    public boolean collapseSubMenu(MenuBuilder menu) {
        ActionPresenter presenter = (ActionPresenter) this.delegate;
        if (menu == presenter.menu) {
            return false;
        } else {
            ((SubMenuBuilder) menu).getItem().getClass();
            presenter.getClass();
            MenuCallback callback = presenter.callback;
            if (callback != null) {
                return callback.collapseSubMenu(menu);
            }

            return false;
        }
    }

    /**
     * Kind 7 returns a CachedLoader over its SharedCache. Every other kind requires delegate to be
     * a PlatformCompatDelegate, as kind 14 provides.
     */
    @Override
    public Loader createHelper(MultiModelLoaderFactory multiFactory) {
        switch (this.kind) {
            case 7:
                return new CachedLoader(1, (SharedCache) this.delegate);
            default:
                return new WrappedLoader((PlatformCompatDelegate) this.delegate);
        }
    }

    @Override
    public void setSource(int source) {
        ((ContentInfo.Builder) this.delegate).setSource(source);
    }

    @Override
    public void setLinkUri(Uri linkUri) {
        ((ContentInfo.Builder) this.delegate).setLinkUri(linkUri);
    }

    @Override
    public void setExtras(Bundle extras) {
        ((ContentInfo.Builder) this.delegate).setExtras(extras);
    }

    @Override
    public ContentInfoCompat build() {
        // Finishes the platform ContentInfo and converts it to the compat type.
        return ContentInfoCompat.toContentInfoCompat(((ContentInfo.Builder) this.delegate).build());
    }

    @Override
    public String toString() {
        String text;
        // Only kind 20 prints the wrapped ContentInfo inside ContentInfoCompat{...}; other kinds
        // use Object's default text.
        switch (this.kind) {
            case 20:
                text = "ContentInfoCompat{" + (ContentInfo) this.delegate + "}";
                break;
            default:
                text = super.toString();
        }

        return text;
    }

    @Override
    public void onItemSelected(int position) {
    }

    @Override
    public boolean dismissView(View child) {
        SwipeDismissBehavior behavior = (SwipeDismissBehavior) this.delegate;
        boolean isSwipe = behavior.canSwipeDismissView(child);
        boolean isRtl = false;
        if (isSwipe) {

            if (child.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                isRtl = true;
            }
            // The direction is fixed at ANY, so neither condition matches and the offset is always
            // the positive width: 300 for a 300 px wide child.
            int dismissDirection = SwipeDismissBehavior.SWIPE_DIRECTION_ANY;
            int offset;
            if (dismissDirection == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && isRtl
                    || dismissDirection == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && !isRtl) {
                offset = -child.getWidth();
            } else {
                offset = child.getWidth();
            }
            child.offsetLeftAndRight(offset);
            child.setAlpha(0.0f);
            if (behavior.getListener() != null) behavior.getListener().onDismiss(child);
            return true;
        }
        return false;
    }

    /**
     * Combines two single-byte reads, high byte first: 0x12 then 0x34 gives 0x1234 (4660). End of
     * stream on either read throws.
     */
    @Override
    public int readUnsignedShort() throws IOException {
        int high = this.readShort();
        return high << 8 | this.readShort();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        InputStream stream = (InputStream) this.delegate;
        if (byteCount < 0L) {
            return 0L;
        } else {
            long remaining;
            long skippedRead;
            for (remaining = byteCount; remaining > 0L; remaining -= skippedRead) {
                long skipped = stream.skip(remaining);
                skippedRead = skipped;
                if (skipped <= 0L) {
                    if (stream.read() == -1) {
                        break;
                    }

                    skippedRead = 1L;
                }
            }

            return byteCount - remaining;
        }
    }

    @Override
    public short readShort() throws IOException {
        InputStream stream = (InputStream) this.delegate;
        int firstByte = stream.read();
        if (firstByte != -1) {
            return (short) firstByte;
        }
        throw new EndOfStreamException();
    }

    @Override
    public int readFully(int total, byte[] buffer) throws IOException {
        InputStream stream = (InputStream) this.delegate;
        int totalRead;
        int count = 0;
        for (totalRead = 0; totalRead < total; totalRead += count) {
            count = stream.read(buffer, totalRead, total - totalRead);
            if (count == -1) {
                break;
            }
        }

        if (totalRead != 0 || count != -1) {
            return totalRead;
        }
        throw new EndOfStreamException();
    }

    @Override
    public void forwardMenuChange(MenuBuilder menu) {
    }

    @Override
    public void onProgressChanged(int progress, float offset) {
    }

    @Override
    public Iterator iterateMatches(Splitter splitter, CharSequence toSplit) {
        // Each call builds a fresh SplitIterator over the text with this instance as its strategy.
        return new SplitIterator(this, splitter, toSplit, 0);
    }

    @Override
    public boolean encodeStream(Object data, File file, Options options) {
        InputStream input = (InputStream) data;
        ArrayPool arrayPool = (ArrayPool) this.delegate;

        byte[] buffer = arrayPool.get(ArrayPool.STANDARD_BUFFER_SIZE_BYTES, byte[].class);

        OutputStream os = null;
        boolean success = false;
        try {
            os = new FileOutputStream(file);

            for (int n; (n = input.read(buffer)) != -1; ) {
                os.write(buffer, 0, n);
            }
            os.close();
            success = true;

        } catch (IOException e) {
            // IO failures surface only as the false return, with a debug log when that level is
            // enabled.
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e);
            }
        } finally {
            // This second close covers the path where the file opened but an IOException hit
            // before the close in the try.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            // The pooled buffer is returned in finally, on success or failure.
            arrayPool.put(buffer);
        }
        return success;

    }


}
