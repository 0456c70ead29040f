/*
 * Routes one WebView's navigation, page events and resource requests into the native playback
 * state held on the activity field. Injected page scripts send episode hints and play taps to the
 * NativeEpisodeBridge, NativeDirectPlayBridge and NativeWatchBridge window objects, and may drop
 * history changes toward /watch. shouldOverrideUrlLoading and onPageStarted catch /watch loads
 * that still get through: they replay a pending hint, play from the last /movie/ or /series/ page,
 * or start the hidden resolver session. While hiddenWatchResolver.active is set, stream detection
 * is skipped and media requests get empty replies; shouldInterceptRequest also proxies the public
 * movie and series API to keep playbackHelper.snapshot.
 */
package app.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import com.lornelor.WA;

import app.download.DeferredTaskRunnable;
import app.download.MediaInfoParser;
import app.download.NativePlayResolver;
import app.download.StreamContent;
import app.download.StreamEpisode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The class keeps no state of its own; every callback reads and writes fields on the one activity
 * object given at construction.
 */
public final class HlsWebViewClient extends WebViewClient {

    /**
     * Every callback below reads or changes state through this reference, such as currentPageUrl,
     * pendingStreamUrl, loader, playbackHelper and hiddenWatchResolver.
     */
    public final WA activity;

    /**
     * Only stores the reference; nothing is injected or registered until WebView starts calling
     * the overrides.
     */
    public HlsWebViewClient(WA activity) {
        this.activity = activity;
    }

    /* ── History ─────────────────────────────────────────────────────── */
    // Remembers the last non-watch URL and (re)installs the watch resolver hooks.
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Null or blank URLs leave currentPageUrl alone, and /watch URLs never overwrite it, so it
        // keeps the last non-watch page; onPageStarted falls back to that value when a /watch load
        // has to be redirected.
        if (url != null && !StringsKt.isBlank(url)) {
            if (!activity.isWatchPage(url)) {
                activity.currentPageUrl = url;
            }
        }
        // The URL bookkeeping above still runs when the view is null; only the script injection
        // needs a view.
        if (view == null) {
            return;
        }
        // The injected script installs once per document: the __hdgNativeWatchResolverInstalled
        // window flag makes later injections, including the identical one in onPageFinished,
        // return at once. On /movie/<slug> and /series/<slug> paths it listens in the capture
        // phase: pointerdown only sends an episode hint to NativeEpisodeBridge.capture, while
        // pointerup and click on a hero play button or series episode card stop the event and call
        // NativeDirectPlayBridge.play with the page URL and collected context, unless
        // window.AndroidPlayer.setWatchContext exists. It also wraps history.pushState and
        // replaceState so a same-site /watch URL first asks NativeWatchBridge.beginWatch; a strict
        // true return drops that history change.
        view.evaluateJavascript(
"(function () {\n" +
"\n" +
"  if (\n" +
"    window.__hdgNativeWatchResolverInstalled\n" +
"  ) {\n" +
"    return;\n" +
"  }\n" +
"\n" +
"  window.__hdgNativeWatchResolverInstalled =\n" +
"    true;\n" +
"\n" +
"  function normalizedText(el) {\n" +
"    return (\n" +
"      el &&\n" +
"      (\n" +
"        el.innerText ||\n" +
"        el.textContent ||\n" +
"        ''\n" +
"      )\n" +
"    )\n" +
"      .replace(/\\s+/g, ' ')\n" +
"      .trim();\n" +
"  }\n" +
"\n" +
"  function isDetailPage() {\n" +
"    try {\n" +
"      var path =\n" +
"        window.location.pathname || '';\n" +
"\n" +
"      return (\n" +
"        /^\\/movie\\/[^\\/?#]+/i.test(path) ||\n" +
"        /^\\/series\\/[^\\/?#]+/i.test(path)\n" +
"      );\n" +
"    } catch(e) {\n" +
"      return false;\n" +
"    }\n" +
"  }\n" +
"\n" +
"  function collectEpisodeContext(node) {\n" +
"\n" +
"    var el =\n" +
"      node;\n" +
"\n" +
"    var data = {\n" +
"      episodeId: '',\n" +
"      id: '',\n" +
"      season: null,\n" +
"      episode: null,\n" +
"      text: ''\n" +
"    };\n" +
"\n" +
"    function intFrom(value) {\n" +
"      if (value == null) {\n" +
"        return null;\n" +
"      }\n" +
"\n" +
"      var match =\n" +
"        String(value)\n" +
"          .match(/\\d+/);\n" +
"\n" +
"      return match\n" +
"        ? parseInt(\n" +
"            match[0],\n" +
"            10\n" +
"          )\n" +
"        : null;\n" +
"    }\n" +
"\n" +
"    for (\n" +
"      var i = 0;\n" +
"      el && i < 8;\n" +
"      i++,\n" +
"      el = el.parentElement\n" +
"    ) {\n" +
"\n" +
"      if (\n" +
"        !el.getAttribute\n" +
"      ) {\n" +
"        continue;\n" +
"      }\n" +
"\n" +
"      var epId =\n" +
"        el.getAttribute(\n" +
"          'data-episode-id'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-episodeid'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-ep-id'\n" +
"        ) ||\n" +
"        '';\n" +
"\n" +
"      var genericId =\n" +
"        el.getAttribute(\n" +
"          'data-id'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-key'\n" +
"        ) ||\n" +
"        '';\n" +
"\n" +
"      var season =\n" +
"        el.getAttribute(\n" +
"          'data-season-number'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-season'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-s'\n" +
"        );\n" +
"\n" +
"      var episode =\n" +
"        el.getAttribute(\n" +
"          'data-episode-number'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-episode'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-ep'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-e'\n" +
"        );\n" +
"\n" +
"      if (\n" +
"        !data.episodeId &&\n" +
"        epId\n" +
"      ) {\n" +
"        data.episodeId =\n" +
"          epId;\n" +
"      }\n" +
"\n" +
"      if (\n" +
"        !data.id &&\n" +
"        genericId\n" +
"      ) {\n" +
"        data.id =\n" +
"          genericId;\n" +
"      }\n" +
"\n" +
"      if (\n" +
"        data.season == null\n" +
"      ) {\n" +
"        data.season =\n" +
"          intFrom(\n" +
"            season\n" +
"          );\n" +
"      }\n" +
"\n" +
"      if (\n" +
"        data.episode == null\n" +
"      ) {\n" +
"        data.episode =\n" +
"          intFrom(\n" +
"            episode\n" +
"          );\n" +
"      }\n" +
"\n" +
"      var text =\n" +
"        normalizedText(\n" +
"          el\n" +
"        );\n" +
"\n" +
"      if (\n" +
"        text &&\n" +
"        text.length < 500\n" +
"      ) {\n" +
"        data.text +=\n" +
"          ' ' + text;\n" +
"      }\n" +
"    }\n" +
"\n" +
"    data.text =\n" +
"      data.text\n" +
"        .replace(\n" +
"          /\\s+/g,\n" +
"          ' '\n" +
"        )\n" +
"        .trim()\n" +
"        .substring(\n" +
"          0,\n" +
"          500\n" +
"        );\n" +
"\n" +
"    if (\n" +
"      data.season == null\n" +
"    ) {\n" +
"      var seasonMatch =\n" +
"        data.text\n" +
"          .match(\n" +
"            /(?:season|s)\\s*[:#-]?\\s*(\\d+)/i\n" +
"          );\n" +
"\n" +
"      if (\n" +
"        seasonMatch\n" +
"      ) {\n" +
"        data.season =\n" +
"          parseInt(\n" +
"            seasonMatch[1],\n" +
"            10\n" +
"          );\n" +
"      }\n" +
"    }\n" +
"\n" +
"    if (\n" +
"      data.episode == null\n" +
"    ) {\n" +
"      var episodeMatch =\n" +
"        data.text\n" +
"          .match(\n" +
"            /(?:episode|ep|e)\\s*[:#-]?\\s*(\\d+)/i\n" +
"          );\n" +
"\n" +
"      if (\n" +
"        episodeMatch\n" +
"      ) {\n" +
"        data.episode =\n" +
"          parseInt(\n" +
"            episodeMatch[1],\n" +
"            10\n" +
"          );\n" +
"      }\n" +
"    }\n" +
"\n" +
"    return data;\n" +
"  }\n" +
"\n" +
"  /*\n" +
"   * Avoid JS -> native bridge calls for ordinary/non-episode\n" +
"   * interactions. Native bridge has the same guard as a second\n" +
"   * safety layer, so old fallback behavior stays intact.\n" +
"   */\n" +
"  function hasMeaningfulEpisodeHint(data) {\n" +
"    if (\n" +
"      !data\n" +
"    ) {\n" +
"      return false;\n" +
"    }\n" +
"\n" +
"    return !!(\n" +
"      (\n" +
"        data.episodeId &&\n" +
"        String(data.episodeId).trim()\n" +
"      ) ||\n" +
"      (\n" +
"        data.id &&\n" +
"        String(data.id).trim()\n" +
"      ) ||\n" +
"      (\n" +
"        data.season != null &&\n" +
"        Number(data.season) > 0\n" +
"      ) ||\n" +
"      (\n" +
"        data.episode != null &&\n" +
"        Number(data.episode) > 0\n" +
"      )\n" +
"    );\n" +
"  }\n" +
"\n" +
"  function findHeroPlayButton(node) {\n" +
"\n" +
"    if (\n" +
"      !node ||\n" +
"      !node.closest\n" +
"    ) {\n" +
"      return null;\n" +
"    }\n" +
"\n" +
"    var button =\n" +
"      node.closest(\n" +
"        'button'\n" +
"      );\n" +
"\n" +
"    if (\n" +
"      !button\n" +
"    ) {\n" +
"      return null;\n" +
"    }\n" +
"\n" +
"    var text =\n" +
"      normalizedText(\n" +
"        button\n" +
"      );\n" +
"\n" +
"    if (\n" +
"      /^Play Now$/i.test(\n" +
"        text\n" +
"      ) ||\n" +
"      /^Play\\s+S\\d+\\s+E\\d+$/i.test(\n" +
"        text\n" +
"      )\n" +
"    ) {\n" +
"      return button;\n" +
"    }\n" +
"\n" +
"    return null;\n" +
"  }\n" +
"\n" +
"  function findEpisodeCard(node) {\n" +
"\n" +
"    if (\n" +
"      !node ||\n" +
"      !node.closest\n" +
"    ) {\n" +
"      return null;\n" +
"    }\n" +
"\n" +
"    /*\n" +
"     * Website ke actual action/download buttons ko native play\n" +
"     * trigger nahi banana.\n" +
"     */\n" +
"    var nestedButton =\n" +
"      node.closest(\n" +
"        'button'\n" +
"      );\n" +
"\n" +
"    if (\n" +
"      nestedButton\n" +
"    ) {\n" +
"      return null;\n" +
"    }\n" +
"\n" +
"    var nestedLink =\n" +
"      node.closest(\n" +
"        'a'\n" +
"      );\n" +
"\n" +
"    if (\n" +
"      nestedLink\n" +
"    ) {\n" +
"      return null;\n" +
"    }\n" +
"\n" +
"    var el =\n" +
"      node.nodeType === 1\n" +
"        ? node\n" +
"        : node.parentElement;\n" +
"\n" +
"    /*\n" +
"     * Mobile + desktop layouts dono support:\n" +
"     *\n" +
"     * Card ke andar h3/heading ka text:\n" +
"     *   E1 Episode 1\n" +
"     *   E7 Some Episode\n" +
"     *\n" +
"     * img[alt=\"Episode ...\"] optional hai.\n" +
"     */\n" +
"    for (\n" +
"      var i = 0;\n" +
"      el && i < 9;\n" +
"      i++,\n" +
"      el = el.parentElement\n" +
"    ) {\n" +
"\n" +
"      if (\n" +
"        !el.querySelector\n" +
"      ) {\n" +
"        continue;\n" +
"      }\n" +
"\n" +
"      var heading =\n" +
"        el.querySelector(\n" +
"          'h3, h4, [data-episode-title]'\n" +
"        );\n" +
"\n" +
"      var headingText =\n" +
"        normalizedText(\n" +
"          heading\n" +
"        );\n" +
"\n" +
"      if (\n" +
"        !/^E\\s*\\d+\\b/i.test(\n" +
"          headingText\n" +
"        )\n" +
"      ) {\n" +
"        continue;\n" +
"      }\n" +
"\n" +
"      /*\n" +
"       * Card ko random parent container se distinguish karne ke liye\n" +
"       * episode-specific evidence require karo.\n" +
"       */\n" +
"      var episodeImage =\n" +
"        el.querySelector(\n" +
"          'img[alt^=\"Episode\"], img[alt*=\"Episode\"]'\n" +
"        );\n" +
"\n" +
"      var hasPointerClass =\n" +
"        !!(\n" +
"          el.classList &&\n" +
"          (\n" +
"            el.classList.contains(\n" +
"              'cursor-pointer'\n" +
"            ) ||\n" +
"            el.classList.contains(\n" +
"              'group'\n" +
"            )\n" +
"          )\n" +
"        );\n" +
"\n" +
"      var hasEpisodeData =\n" +
"        !!(\n" +
"          el.getAttribute &&\n" +
"          (\n" +
"            el.getAttribute(\n" +
"              'data-episode-id'\n" +
"            ) ||\n" +
"            el.getAttribute(\n" +
"              'data-episode-number'\n" +
"            ) ||\n" +
"            el.getAttribute(\n" +
"              'data-episode'\n" +
"            ) ||\n" +
"            el.getAttribute(\n" +
"              'data-ep'\n" +
"            )\n" +
"          )\n" +
"        );\n" +
"\n" +
"      if (\n" +
"        episodeImage ||\n" +
"        hasPointerClass ||\n" +
"        hasEpisodeData\n" +
"      ) {\n" +
"        return el;\n" +
"      }\n" +
"    }\n" +
"\n" +
"    return null;\n" +
"  }\n" +
"\n" +
"\n" +
"\n" +
"  function findDetailPlayTarget(node) {\n" +
"\n" +
"    if (\n" +
"      !isDetailPage()\n" +
"    ) {\n" +
"      return null;\n" +
"    }\n" +
"\n" +
"    var hero =\n" +
"      findHeroPlayButton(\n" +
"        node\n" +
"      );\n" +
"\n" +
"    if (\n" +
"      hero\n" +
"    ) {\n" +
"      return hero;\n" +
"    }\n" +
"\n" +
"    try {\n" +
"      if (\n" +
"        /^\\/series\\/[^\\/?#]+/i.test(\n" +
"          window.location.pathname || ''\n" +
"        )\n" +
"      ) {\n" +
"\n" +
"        return findEpisodeCard(\n" +
"          node\n" +
"        );\n" +
"      }\n" +
"    } catch(e) {}\n" +
"\n" +
"    return null;\n" +
"  }\n" +
"\n" +
"  /*\n" +
"   * DETAIL PAGE:\n" +
"   * Native player opens directly.\n" +
"   *\n" +
"   * Series cards on the site can route during the click cycle.\n" +
"   * pointerup capture happens before the normal click handler, so\n" +
"   * /watch never gets a chance to mount.\n" +
"   */\n" +
"  var __hdgDirectLaunchAt = 0;\n" +
"\n" +
"  function launchDirectFromEvent(event) {\n" +
"\n" +
"    /*\n" +
"     * Updated frontend supplies exact metadata itself and then runs\n" +
"     * the normal /watch navigation. Do not steal its click in the\n" +
"     * capture phase.\n" +
"     *\n" +
"     * Old DOM direct-play code below is intentionally retained as a\n" +
"     * fallback for pages/builds where AndroidPlayer is unavailable.\n" +
"     */\n" +
"    try {\n" +
"      if (\n" +
"        window.AndroidPlayer &&\n" +
"        typeof window.AndroidPlayer.setWatchContext ===\n" +
"          'function'\n" +
"      ) {\n" +
"        return false;\n" +
"      }\n" +
"    } catch(e) {}\n" +
"\n" +
"    var target =\n" +
"      findDetailPlayTarget(\n" +
"        event.target\n" +
"      );\n" +
"\n" +
"    if (\n" +
"      !target\n" +
"    ) {\n" +
"      return false;\n" +
"    }\n" +
"\n" +
"    var now =\n" +
"      Date.now();\n" +
"\n" +
"    if (\n" +
"      now -\n" +
"      __hdgDirectLaunchAt <\n" +
"      800\n" +
"    ) {\n" +
"      try {\n" +
"        event.preventDefault();\n" +
"        event.stopPropagation();\n" +
"        event.stopImmediatePropagation();\n" +
"      } catch(e) {}\n" +
"\n" +
"      return true;\n" +
"    }\n" +
"\n" +
"    __hdgDirectLaunchAt =\n" +
"      now;\n" +
"\n" +
"    try {\n" +
"      event.preventDefault();\n" +
"      event.stopPropagation();\n" +
"      event.stopImmediatePropagation();\n" +
"    } catch(e) {}\n" +
"\n" +
"    var payload =\n" +
"      collectEpisodeContext(\n" +
"        target\n" +
"      );\n" +
"\n" +
"    try {\n" +
"      if (\n" +
"        hasMeaningfulEpisodeHint(\n" +
"          payload\n" +
"        ) &&\n" +
"        window.NativeEpisodeBridge &&\n" +
"        window.NativeEpisodeBridge.capture\n" +
"      ) {\n" +
"        window.NativeEpisodeBridge.capture(\n" +
"          JSON.stringify(\n" +
"            payload\n" +
"          )\n" +
"        );\n" +
"      }\n" +
"    } catch(e) {}\n" +
"\n" +
"    try {\n" +
"      if (\n" +
"        window.NativeDirectPlayBridge &&\n" +
"        window.NativeDirectPlayBridge.play\n" +
"      ) {\n" +
"        window.NativeDirectPlayBridge.play(\n" +
"          window.location.href,\n" +
"          JSON.stringify(\n" +
"            payload\n" +
"          )\n" +
"        );\n" +
"      }\n" +
"    } catch(e) {}\n" +
"\n" +
"    return true;\n" +
"  }\n" +
"\n" +
"  document.addEventListener(\n" +
"    'pointerup',\n" +
"    function(event) {\n" +
"      launchDirectFromEvent(\n" +
"        event\n" +
"      );\n" +
"    },\n" +
"    true\n" +
"  );\n" +
"\n" +
"  document.addEventListener(\n" +
"    'click',\n" +
"    function(event) {\n" +
"      launchDirectFromEvent(\n" +
"        event\n" +
"      );\n" +
"    },\n" +
"    true\n" +
"  );\n" +
"\n" +
"  /*\n" +
"   * Pointer-down only records an exact episode hint.\n" +
"   * It does NOT launch playback by itself.\n" +
"   */\n" +
"  document.addEventListener(\n" +
"    'pointerdown',\n" +
"    function(event) {\n" +
"\n" +
"      var target =\n" +
"        findDetailPlayTarget(\n" +
"          event.target\n" +
"        );\n" +
"\n" +
"      if (\n" +
"        !target\n" +
"      ) {\n" +
"        return;\n" +
"      }\n" +
"\n" +
"      try {\n" +
"        var hint =\n" +
"          collectEpisodeContext(\n" +
"            target\n" +
"          );\n" +
"\n" +
"        if (\n" +
"          hasMeaningfulEpisodeHint(\n" +
"            hint\n" +
"          ) &&\n" +
"          window.NativeEpisodeBridge &&\n" +
"          window.NativeEpisodeBridge.capture\n" +
"        ) {\n" +
"          window.NativeEpisodeBridge.capture(\n" +
"            JSON.stringify(\n" +
"              hint\n" +
"            )\n" +
"          );\n" +
"        }\n" +
"      } catch(e) {}\n" +
"\n" +
"    },\n" +
"    true\n" +
"  );\n" +
"\n" +
"  function isWatchUrl(value) {\n" +
"    try {\n" +
"      var url =\n" +
"        new URL(\n" +
"          value,\n" +
"          window.location.href\n" +
"        );\n" +
"\n" +
"      var host =\n" +
"        (\n" +
"          url.hostname ||\n" +
"          ''\n" +
"        )\n" +
"          .toLowerCase();\n" +
"\n" +
"      var path =\n" +
"        (\n" +
"          url.pathname ||\n" +
"          ''\n" +
"        )\n" +
"          .replace(\n" +
"            /\\/+$/,\n" +
"            ''\n" +
"          )\n" +
"          .toLowerCase();\n" +
"\n" +
"      var currentHost =\n" +
"        (window.location.hostname || '')\n" +
"          .toLowerCase()\n" +
"          .replace(/^www\\./, '');\n" +
"\n" +
"      var candidateHost =\n" +
"        host.replace(/^www\\./, '');\n" +
"\n" +
"      return (\n" +
"        (\n" +
"          candidateHost === currentHost ||\n" +
"          candidateHost.endsWith('.' + currentHost)\n" +
"        ) &&\n" +
"        path === '/watch'\n" +
"      );\n" +
"    } catch(e) {\n" +
"      return false;\n" +
"    }\n" +
"  }\n" +
"\n" +
"  /*\n" +
"   * HOME / WATCH RECENT / SEARCH fallback only.\n" +
"   *\n" +
"   * Detail-page play is consumed above and never reaches this.\n" +
"   */\n" +
"  function beginNativeResolver(type) {\n" +
"\n" +
"    try {\n" +
"      if (\n" +
"        window.NativeWatchBridge &&\n" +
"        window.NativeWatchBridge.beginWatch\n" +
"      ) {\n" +
"\n" +
"        var stateJson =\n" +
"          'null';\n" +
"\n" +
"        try {\n" +
"          stateJson =\n" +
"            JSON.stringify(\n" +
"              history.state\n" +
"            );\n" +
"        } catch(ignore) {}\n" +
"\n" +
"        /*\n" +
"         * true  = frontend hint consumed; DO NOT enter /watch.\n" +
"         * false = no hint; preserve the old hidden-resolver flow.\n" +
"         */\n" +
"        return window.NativeWatchBridge.beginWatch(\n" +
"          window.location.href,\n" +
"          stateJson,\n" +
"          type\n" +
"        ) === true;\n" +
"      }\n" +
"    } catch(e) {}\n" +
"\n" +
"    return false;\n" +
"  }\n" +
"\n" +
"  var originalPushState =\n" +
"    history.pushState;\n" +
"\n" +
"  history.pushState =\n" +
"    function() {\n" +
"\n" +
"      var next =\n" +
"        arguments.length > 2\n" +
"          ? arguments[2]\n" +
"          : null;\n" +
"\n" +
"      if (\n" +
"        next &&\n" +
"        isWatchUrl(\n" +
"          next\n" +
"        )\n" +
"      ) {\n" +
"        if (\n" +
"          beginNativeResolver(\n" +
"            'push'\n" +
"          )\n" +
"        ) {\n" +
"          return;\n" +
"        }\n" +
"      }\n" +
"\n" +
"      return originalPushState\n" +
"        .apply(\n" +
"          history,\n" +
"          arguments\n" +
"        );\n" +
"    };\n" +
"\n" +
"  var originalReplaceState =\n" +
"    history.replaceState;\n" +
"\n" +
"  history.replaceState =\n" +
"    function() {\n" +
"\n" +
"      var next =\n" +
"        arguments.length > 2\n" +
"          ? arguments[2]\n" +
"          : null;\n" +
"\n" +
"      if (\n" +
"        next &&\n" +
"        isWatchUrl(\n" +
"          next\n" +
"        )\n" +
"      ) {\n" +
"        if (\n" +
"          beginNativeResolver(\n" +
"            'replace'\n" +
"          )\n" +
"        ) {\n" +
"          return;\n" +
"        }\n" +
"      }\n" +
"\n" +
"      return originalReplaceState\n" +
"        .apply(\n" +
"          history,\n" +
"          arguments\n" +
"        );\n" +
"    };\n" +
"\n" +
"})();", null
        );
    }

    /**
     * Only main-frame failures of the four listed kinds react here; a null request or error,
     * subresource failures and any other error code do nothing. The reaction is launched on the IO
     * dispatcher inside the lifecycle scope taken from activity, so this callback returns at once
     * and the work is cancelled along with that scope.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        if (request != null && request.isForMainFrame() && error != null) {
            int code = error.getErrorCode();
            // ERROR_UNKNOWN is in the list, so main-frame failures WebView cannot classify also
            // start the check.
            if (code == WebViewClient.ERROR_TIMEOUT ||
                code == WebViewClient.ERROR_CONNECT ||
                code == WebViewClient.ERROR_HOST_LOOKUP ||
                code == WebViewClient.ERROR_UNKNOWN) {
                // ActivityAction is built from activity and the constant 2 and handed to
                // LinkCheckBlock; launch with CoroutineStart.DEFAULT schedules the block without
                // waiting for it.
                ActivityAction action = new ActivityAction(activity, 2);
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), Dispatchers.getIO(), CoroutineStart.DEFAULT, new LinkCheckBlock(action));
            }
        }
    }

    /* ══════════════════════════════════════════════════════════════════
       NAVIGATION INTERCEPT — watch-page shields + stream auto-detect
       ══════════════════════════════════════════════════════════════════ */

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The URL is trimmed before any prefix test. A null request gives "", which
        // matches no branch and ends at the final return true, blocking the load.
        String url = request != null ? StringsKt.trim(String.valueOf(request.getUrl())).toString() : "";
        // Every navigation is logged with its trimmed URL under WEB_NAV before any branch is
        // chosen.
        Log.d("WEB_NAV", "NAVIGATION = " + url);

        // --- Watch page: hand playback to the native side ---
        if (activity.isWatchPage(url)) {
            // When playbackHelper.startPendingFetch() returns true, that wins over all other
            // /watch handling and the watch page is never loaded. pendingStreamUrl is set to the
            // page the user came from: the WebView's current URL when it is non-blank and not
            // itself a /watch page, else currentPageUrl. Example: the view shows a /series/abc
            // page and the site navigates to /watch, so the /series/abc URL is stored.
            if (activity.playbackHelper != null && activity.playbackHelper.startPendingFetch()) {
                String viewUrl = view.getUrl();
                String sourceUrl = null;
                if (viewUrl != null && !StringsKt.isBlank(viewUrl) && !activity.isWatchPage(viewUrl)) {
                    sourceUrl = viewUrl;
                }
                activity.pendingStreamUrl = sourceUrl != null ? sourceUrl : activity.currentPageUrl;
                Log.d("NATIVE_PLAY", "FRONTEND HINT handled at native /watch return=" + activity.pendingStreamUrl);
                // stopLoading also halts any load already running in the view, besides the /watch
                // navigation that returning true cancels.
                view.stopLoading();
                return true; // consumed
            }
            // Without a pending fetch, the page the WebView shows now decides. A null URL becomes
            // empty and a null path is treated as empty, which matches neither detail prefix.
            String currentUrl = view.getUrl();
            if (currentUrl == null) currentUrl = "";
            String path = "";
            try {
                path = Uri.parse(currentUrl).getPath();
            } catch (Throwable t) {} 
            
            if (path == null) path = "";
            // The prefix test is case-sensitive and needs the trailing slash, so a bare /movie
            // path or /Movie/x falls through to the resolver branch; matching pages play through
            // handleDirectPlay with that page's URL.
            if (path.startsWith("/movie/") || path.startsWith("/series/")) {
                Log.d("NATIVE_PLAY", "BLOCK DETAIL /watch fallback current=" + currentUrl);
                activity.playbackHelper.handleDirectPlay(currentUrl, null);
                return true; // block ordinary /watch
            }

            // --- Native Watch Resolver (Navigation fallback) ---
            // Explicit navigation to /watch should start the hidden resolver session
            if (activity.hiddenWatchResolver != null && !activity.hiddenWatchResolver.active) {
                activity.playbackHelper.resolving.set(false);
                Log.d("NATIVE_PLAY", "RESOLVER SESSION START");
                // The session gets the URL the WebView shows now, which is empty when getUrl
                // returned null, tagged with the source string navigation.
                activity.hiddenWatchResolver.startSession(currentUrl, "navigation");
            }

            // Allow the main WebView to proceed with /watch navigation
            return false; 
        }

        // Check if this redirect/navigation itself is a direct stream
        // Skip stream detection if the Hidden Watch Resolver session is active
        final String streamUrl = WA.extractHlsUrl(activity, url);
        // A non-blank result from WA.extractHlsUrl hands the extracted value and the navigated URL
        // to WA.onHlsDetected and cancels the navigation. During an active resolver session this
        // test is skipped, and the URL goes on to the scheme checks below, where a same-server
        // http(s) URL loads in the WebView.
        if (streamUrl != null && !StringsKt.isBlank(streamUrl)) {
            if (activity.hiddenWatchResolver == null || !activity.hiddenWatchResolver.active) {
                Log.d("HLS_AUTO", "BLOCKED NAVIGATION = " + url);
                Log.d("HLS_AUTO", "DETECTED STREAM = " + streamUrl);
                WA.onHlsDetected(activity, streamUrl, url);
                return true; // consumed
            }
        }

        // Hand mail, phone and SMS links to the system.
        if (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("sms:")) {
            // The scheme prefixes are matched case-sensitively on the trimmed URL. When no app
            // handles the URI the exception is swallowed; the navigation is consumed either way,
            // so the WebView never loads these schemes itself.
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception ignored) {}
            return true;
        }
        // Intent.parseUri throws on a malformed intent URI and startActivity throws when nothing
        // matches; both are swallowed and the URL is still consumed.
        if (url.startsWith("intent://")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Web pages may only reach browsable activities, never explicit components.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                // The selector is cleared as well, because a selector intent is resolved in place
                // of the main intent and could carry its own component.
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (Exception ignored) {}
            return true;
        }

        // HTTP/HTTPS: stay in the WebView on the same site, open other
        // domains in an external app.
        if (StringsKt.startsWith(url, "http://", true) || StringsKt.startsWith(url, "https://", true)) {
            // The http and https prefix tests ignore case. With no resolvedServerUrl, or when
            // either URL fails HttpUrl.get, sameServer stays false and the link is sent to an
            // external app.
            String server = activity.resolvedServerUrl;
            boolean sameServer = false;
            if (server != null) {
                HttpUrl serverHttpUrl = null;
                try {
                    serverHttpUrl = HttpUrl.get(server);
                } catch (IllegalArgumentException ignored) {}
                if (serverHttpUrl != null) {
                    HttpUrl requestHttpUrl = null;
                    try {
                        requestHttpUrl = HttpUrl.get(url);
                    } catch (IllegalArgumentException ignored) {}
                    if (requestHttpUrl != null) {
                        // Compare registrable domains; IP hosts are compared as they are.
                        String serverHost = serverHttpUrl.host();
                        // Other hosts are reduced to their registrable domain by the public suffix
                        // list, so subdomains of one site count as the same server. When no
                        // registrable domain exists, the raw host is used.
                        String serverDomain = serverHttpUrl.topPrivateDomain();
                        String requestHost = requestHttpUrl.host();
                        String requestDomain = requestHttpUrl.topPrivateDomain();
                        // Each side falls back to its raw host when topPrivateDomain is null, and
                        // the comparison ignores case, so hosts differing only in letter case or
                        // subdomain count as the same server. An IP server host only matches a
                        // request to the same IP string.
                        sameServer = StringsKt.equals(serverDomain != null ? serverDomain : serverHost, requestDomain != null ? requestDomain : requestHost, true);
                    }
                }
            }

            // Same-site links load inside the WebView; they have already passed the /watch and
            // stream checks above.
            if (sameServer) return false;  // navigate inside WebView

            try {
                Intent externalIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                );
                // Other http(s) URLs go to whatever app handles ACTION_VIEW; when none does, the
                // failure is logged and a short toast is shown. Either way the method returns true
                // and the WebView stays on its page.
                activity.startActivity(externalIntent);
            } catch (Exception exception) {
                Log.e("EXTERNAL_URL", "Unable to open external URL: " + url, exception);
                Toast.makeText(activity, "Unable to open link", Toast.LENGTH_SHORT).show();
            }
        }

        // Reached after any external http(s) open, failed or not, and by every scheme not handled
        // above, such as about:, file: or javascript:, so none of these load in the WebView.
        return true;
    }

    /* ── Progress ────────────────────────────────────────────────────── */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        // --- Watch Page Shield ---
        boolean isWatch = false;
        // Same bookkeeping as doUpdateVisitedHistory: a non-blank, non-watch URL becomes
        // currentPageUrl. isWatch records whether this load is a /watch page for the branch below.
        if (url != null && !StringsKt.isBlank(url)) {
            if (!activity.isWatchPage(url)) {
                activity.currentPageUrl = url;
            }
            if (activity.isWatchPage(url)) {
                isWatch = true;
                // A true startPendingFetch ends handling here. pendingStreamUrl keeps its value
                // unless it is null or itself a /watch URL, in which case currentPageUrl is used;
                // currentPageUrl was not overwritten above because this URL is a watch page. The
                // loader is hidden and the stream check below never runs.
                if (activity.playbackHelper != null && activity.playbackHelper.startPendingFetch()) {
                    String pending = activity.pendingStreamUrl;
                    if (pending != null && activity.isWatchPage(pending)) pending = null;
                    activity.pendingStreamUrl = pending != null ? pending : activity.currentPageUrl;
                    Log.d("NATIVE_PLAY", "FRONTEND HINT handled at onPageStarted return=" + activity.pendingStreamUrl);
                    if (view != null) view.stopLoading();
                    activity.loader.setVisibility(View.GONE);
                    return;
                }
            }

        }

        // On a watch URL, play straight from the last detail page or start the resolver
        if (isWatch) {
            // Here the last non-watch URL recorded in currentPageUrl decides, not the incoming
            // /watch URL. A null currentPageUrl skips the detail test and goes straight to the
            // resolver branch.
            String currentUrl = activity.currentPageUrl;
            String path = null;
            if (currentUrl != null) {
                try {
                    path = Uri.parse(currentUrl).getPath();
                    // When Uri.parse throws, path stays null and the detail branch is skipped; a
                    // null path from a successful parse becomes empty, which also fails both
                    // prefixes.
                    if (path == null) path = "";
                } catch (Throwable t) {}
                if (path != null && (path.startsWith("/movie/") || path.startsWith("/series/"))) {
                    // A blank currentUrl or a missing playbackHelper skips direct play and falls
                    // to the resolver branch. On direct play the load is stopped, pendingStreamUrl
                    // is set to the detail URL, and the method returns after hiding the loader.
                    if (!StringsKt.isBlank(currentUrl) && activity.playbackHelper != null) {
                        Log.d("NATIVE_PLAY", "STOP slipped /watch; direct from stable URL=" + currentUrl);
                        if (view != null) view.stopLoading();
                        activity.pendingStreamUrl = currentUrl;
                        activity.playbackHelper.handleDirectPlay(currentUrl, null);
                        activity.loader.setVisibility(View.GONE);
                        return;
                    }
                }
            }
            // The session source is currentPageUrl, or the WebView's own URL when no page has been
            // recorded yet. Unlike the direct-play branch this path does not return: it continues
            // to the stream check and ends by showing the loader.
            if (activity.hiddenWatchResolver != null && !activity.hiddenWatchResolver.active) {
                Log.d("NATIVE_PLAY", "NATIVE NAV fallback /watch");
                activity.playbackHelper.resolving.set(false);
                Log.d("NATIVE_PLAY", "RESOLVER SESSION START");
                activity.hiddenWatchResolver.startSession(
                    activity.currentPageUrl != null ? activity.currentPageUrl : 
                        activity.webView.getUrl(),
                    "navigation"
                );
            }
        }

        // Stop page loads that are themselves a stream.
        final String streamUrl = url != null && !StringsKt.isBlank(url) ? WA.extractHlsUrl(activity, url) : null;
        // Null or blank URLs never reach WA.extractHlsUrl. On a non-blank result with no active
        // resolver, the load is stopped, the view goes back one entry when it can so it does not
        // stay on the stream address, WA.onHlsDetected receives both values and the loader is
        // hidden.
        if (streamUrl != null && !StringsKt.isBlank(streamUrl)) {
            // Skip stream detection if the Hidden Watch Resolver session is active
            if (activity.hiddenWatchResolver == null || !activity.hiddenWatchResolver.active) {
                Log.d("HLS_AUTO", "PAGE START BLOCKED = " + url);
                if (view != null) view.stopLoading();
                if (view != null && view.canGoBack()) view.goBack();
                WA.onHlsDetected(activity, streamUrl, url);
                activity.loader.setVisibility(View.GONE);
                return;
            }
        }
        // Ordinary loads show the loader and onPageFinished hides it again; each of the three
        // early returns above hides it instead.
        activity.loader.setVisibility(View.VISIBLE);
    }

    /**
     * Persistence, host bookkeeping and script injection run in a fixed order with
     * syncWatchHistory last. evaluateJavascript only queues the scripts and returns before they
     * run in the page, so syncWatchHistory may run before the hooks exist.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // Persist the last loaded URL.
        if (url != null && !StringsKt.isBlank(url)) {
            // Stored under the key lastWebViewUrl in the private preferences file named browser.
            // apply() writes asynchronously, so this callback does not wait on disk; each finished
            // URL, /watch pages included, replaces the previous value.
            activity.getSharedPreferences("browser", Context.MODE_PRIVATE)
                    .edit().putString("lastWebViewUrl", url).apply();
        }

        // Record the base URL once, after the first finished load.
        if (!activity.recentUrlSaved) {
            // saveRecentUrl for baseUrl runs the first time a page finishes while baseUrl is
            // non-blank. recentUrlSaved is set only after that save, so with a blank baseUrl the
            // attempt repeats on every finished page.
            String base = activity.baseUrl;
            if (base != null && !StringsKt.isBlank(base)) {
                WA.saveRecentUrl(activity, activity.baseUrl);
                activity.recentUrlSaved = true;
            }
        }
        if (url != null && activity.baseUrl != null) {
            String newHost = Uri.parse(url).getHost();
            newHost = newHost != null ? StringsKt.removePrefix(newHost, "www.") : url;
            String baseHost = Uri.parse(activity.baseUrl).getHost();
            baseHost = baseHost != null ? StringsKt.removePrefix(baseHost, "www.") : activity.baseUrl;

            if (!newHost.equals(baseHost)) {
                WA.saveRecentUrl(activity, url);
            }
        }

        if (activity.serverHost == null && url != null) {
            String host = Uri.parse(url).getHost();
            activity.serverHost = host != null ? StringsKt.removePrefix(host, "www.").toLowerCase(Locale.ROOT) : null;
        }

        // Hidden before the scripts are queued, so the loader never waits on injection.
        activity.loader.setVisibility(View.GONE);
        if (activity.playbackHelper != null && view != null) {
            // Injected only when playbackHelper exists, and once per document through the
            // __hdgNativeEpisodeCaptureInstalled flag. Its capture-phase pointerdown listener
            // sends the context of every tapped element to NativeEpisodeBridge.capture, on any
            // page and without a meaningful-hint filter. collect walks the target and at most
            // seven ancestors, keeping the first episode id, generic id, season and episode
            // attribute found and appending each element text under 500 characters; the joined
            // text is cut to 500, then season and episode fall back to regex matches on it.
            // Example: text S2 E5 gives season 2, episode 5.
            view.evaluateJavascript(
"(function () {\n" +
"\n" +
"  if (\n" +
"    window.__hdgNativeEpisodeCaptureInstalled\n" +
"  ) {\n" +
"    return;\n" +
"  }\n" +
"\n" +
"  window.__hdgNativeEpisodeCaptureInstalled =\n" +
"    true;\n" +
"\n" +
"  function intFrom(value) {\n" +
"\n" +
"    if (\n" +
"      value == null\n" +
"    ) {\n" +
"      return null;\n" +
"    }\n" +
"\n" +
"    var match =\n" +
"      String(value)\n" +
"        .match(/\\d+/);\n" +
"\n" +
"    return match\n" +
"      ? parseInt(\n" +
"          match[0],\n" +
"          10\n" +
"        )\n" +
"      : null;\n" +
"  }\n" +
"\n" +
"  function collect(node) {\n" +
"\n" +
"    var el =\n" +
"      node;\n" +
"\n" +
"    var data = {\n" +
"      episodeId: '',\n" +
"      id: '',\n" +
"      season: null,\n" +
"      episode: null,\n" +
"      text: ''\n" +
"    };\n" +
"\n" +
"    for (\n" +
"      var i = 0;\n" +
"      el && i < 8;\n" +
"      i++,\n" +
"      el = el.parentElement\n" +
"    ) {\n" +
"\n" +
"      if (\n" +
"        !el.getAttribute\n" +
"      ) {\n" +
"        continue;\n" +
"      }\n" +
"\n" +
"      var episodeId =\n" +
"        el.getAttribute(\n" +
"          'data-episode-id'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-episodeid'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-ep-id'\n" +
"        ) ||\n" +
"        '';\n" +
"\n" +
"      var genericId =\n" +
"        el.getAttribute(\n" +
"          'data-id'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-key'\n" +
"        ) ||\n" +
"        '';\n" +
"\n" +
"      var season =\n" +
"        el.getAttribute(\n" +
"          'data-season-number'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-season'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-s'\n" +
"        );\n" +
"\n" +
"      var episode =\n" +
"        el.getAttribute(\n" +
"          'data-episode-number'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-episode'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-ep'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-e'\n" +
"        );\n" +
"\n" +
"      if (\n" +
"        !data.episodeId &&\n" +
"        episodeId\n" +
"      ) {\n" +
"        data.episodeId =\n" +
"          episodeId;\n" +
"      }\n" +
"\n" +
"      if (\n" +
"        !data.id &&\n" +
"        genericId\n" +
"      ) {\n" +
"        data.id =\n" +
"          genericId;\n" +
"      }\n" +
"\n" +
"      if (\n" +
"        data.season == null\n" +
"      ) {\n" +
"        data.season =\n" +
"          intFrom(\n" +
"            season\n" +
"          );\n" +
"      }\n" +
"\n" +
"      if (\n" +
"        data.episode == null\n" +
"      ) {\n" +
"        data.episode =\n" +
"          intFrom(\n" +
"            episode\n" +
"          );\n" +
"      }\n" +
"\n" +
"      var text =\n" +
"        (\n" +
"          el.innerText ||\n" +
"          el.textContent ||\n" +
"          ''\n" +
"        )\n" +
"          .replace(\n" +
"            /\\s+/g,\n" +
"            ' '\n" +
"          )\n" +
"          .trim();\n" +
"\n" +
"      if (\n" +
"        text &&\n" +
"        text.length < 500\n" +
"      ) {\n" +
"        data.text +=\n" +
"          ' ' + text;\n" +
"      }\n" +
"    }\n" +
"\n" +
"    data.text =\n" +
"      data.text\n" +
"        .replace(\n" +
"          /\\s+/g,\n" +
"          ' '\n" +
"        )\n" +
"        .trim()\n" +
"        .substring(\n" +
"          0,\n" +
"          500\n" +
"        );\n" +
"\n" +
"    if (\n" +
"      data.season == null\n" +
"    ) {\n" +
"\n" +
"      var seasonMatch =\n" +
"        data.text\n" +
"          .match(\n" +
"            /(?:season|s)\\s*[:#-]?\\s*(\\d+)/i\n" +
"          );\n" +
"\n" +
"      if (\n" +
"        seasonMatch\n" +
"      ) {\n" +
"        data.season =\n" +
"          parseInt(\n" +
"            seasonMatch[1],\n" +
"            10\n" +
"          );\n" +
"      }\n" +
"    }\n" +
"\n" +
"    if (\n" +
"      data.episode == null\n" +
"    ) {\n" +
"\n" +
"      var episodeMatch =\n" +
"        data.text\n" +
"          .match(\n" +
"            /(?:episode|ep|e)\\s*[:#-]?\\s*(\\d+)/i\n" +
"          );\n" +
"\n" +
"      if (\n" +
"        episodeMatch\n" +
"      ) {\n" +
"        data.episode =\n" +
"          parseInt(\n" +
"            episodeMatch[1],\n" +
"            10\n" +
"          );\n" +
"      }\n" +
"    }\n" +
"\n" +
"    return data;\n" +
"  }\n" +
"\n" +
"  document.addEventListener(\n" +
"    'pointerdown',\n" +
"    function (event) {\n" +
"\n" +
"      try {\n" +
"\n" +
"        if (\n" +
"          !window.NativeEpisodeBridge ||\n" +
"          !window.NativeEpisodeBridge.capture\n" +
"        ) {\n" +
"          return;\n" +
"        }\n" +
"\n" +
"        window.NativeEpisodeBridge.capture(\n" +
"          JSON.stringify(\n" +
"            collect(\n" +
"              event.target\n" +
"            )\n" +
"          )\n" +
"        );\n" +
"\n" +
"      } catch(e) {}\n" +
"    },\n" +
"    true\n" +
"  );\n" +
"\n" +
"})();", null
            );
        }
        // Sends the same resolver script again after each load; if doUpdateVisitedHistory already
        // installed it in this document the shared flag makes this a no-op, otherwise this is
        // where the hooks first appear. Unlike the capture script it does not depend on
        // playbackHelper.
        if (view != null) {
            // In launchDirectFromEvent a launch stamps the time, and any pointerup or click on a
            // target within 800 ms after it is stopped without a second launch; example: pointerup
            // at 1000 ms launches, the click at 1050 ms (50 < 800) is only stopped.
            // findEpisodeCard ignores taps inside a button or link and accepts the first of nine
            // elements, the start element plus eight ancestors, whose first h3, h4 or
            // data-episode-title text starts with E and digits and which has an Episode image, a
            // cursor-pointer or group class, or episode data. isWatchUrl strips trailing slashes,
            // so /watch/ counts.
            view.evaluateJavascript(
"(function () {\n" +
"\n" +
"  if (\n" +
"    window.__hdgNativeWatchResolverInstalled\n" +
"  ) {\n" +
"    return;\n" +
"  }\n" +
"\n" +
"  window.__hdgNativeWatchResolverInstalled =\n" +
"    true;\n" +
"\n" +
"  function normalizedText(el) {\n" +
"    return (\n" +
"      el &&\n" +
"      (\n" +
"        el.innerText ||\n" +
"        el.textContent ||\n" +
"        ''\n" +
"      )\n" +
"    )\n" +
"      .replace(/\\s+/g, ' ')\n" +
"      .trim();\n" +
"  }\n" +
"\n" +
"  function isDetailPage() {\n" +
"    try {\n" +
"      var path =\n" +
"        window.location.pathname || '';\n" +
"\n" +
"      return (\n" +
"        /^\\/movie\\/[^\\/?#]+/i.test(path) ||\n" +
"        /^\\/series\\/[^\\/?#]+/i.test(path)\n" +
"      );\n" +
"    } catch(e) {\n" +
"      return false;\n" +
"    }\n" +
"  }\n" +
"\n" +
"  function collectEpisodeContext(node) {\n" +
"\n" +
"    var el =\n" +
"      node;\n" +
"\n" +
"    var data = {\n" +
"      episodeId: '',\n" +
"      id: '',\n" +
"      season: null,\n" +
"      episode: null,\n" +
"      text: ''\n" +
"    };\n" +
"\n" +
"    function intFrom(value) {\n" +
"      if (value == null) {\n" +
"        return null;\n" +
"      }\n" +
"\n" +
"      var match =\n" +
"        String(value)\n" +
"          .match(/\\d+/);\n" +
"\n" +
"      return match\n" +
"        ? parseInt(\n" +
"            match[0],\n" +
"            10\n" +
"          )\n" +
"        : null;\n" +
"    }\n" +
"\n" +
"    for (\n" +
"      var i = 0;\n" +
"      el && i < 8;\n" +
"      i++,\n" +
"      el = el.parentElement\n" +
"    ) {\n" +
"\n" +
"      if (\n" +
"        !el.getAttribute\n" +
"      ) {\n" +
"        continue;\n" +
"      }\n" +
"\n" +
"      var epId =\n" +
"        el.getAttribute(\n" +
"          'data-episode-id'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-episodeid'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-ep-id'\n" +
"        ) ||\n" +
"        '';\n" +
"\n" +
"      var genericId =\n" +
"        el.getAttribute(\n" +
"          'data-id'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-key'\n" +
"        ) ||\n" +
"        '';\n" +
"\n" +
"      var season =\n" +
"        el.getAttribute(\n" +
"          'data-season-number'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-season'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-s'\n" +
"        );\n" +
"\n" +
"      var episode =\n" +
"        el.getAttribute(\n" +
"          'data-episode-number'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-episode'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-ep'\n" +
"        ) ||\n" +
"        el.getAttribute(\n" +
"          'data-e'\n" +
"        );\n" +
"\n" +
"      if (\n" +
"        !data.episodeId &&\n" +
"        epId\n" +
"      ) {\n" +
"        data.episodeId =\n" +
"          epId;\n" +
"      }\n" +
"\n" +
"      if (\n" +
"        !data.id &&\n" +
"        genericId\n" +
"      ) {\n" +
"        data.id =\n" +
"          genericId;\n" +
"      }\n" +
"\n" +
"      if (\n" +
"        data.season == null\n" +
"      ) {\n" +
"        data.season =\n" +
"          intFrom(\n" +
"            season\n" +
"          );\n" +
"      }\n" +
"\n" +
"      if (\n" +
"        data.episode == null\n" +
"      ) {\n" +
"        data.episode =\n" +
"          intFrom(\n" +
"            episode\n" +
"          );\n" +
"      }\n" +
"\n" +
"      var text =\n" +
"        normalizedText(\n" +
"          el\n" +
"        );\n" +
"\n" +
"      if (\n" +
"        text &&\n" +
"        text.length < 500\n" +
"      ) {\n" +
"        data.text +=\n" +
"          ' ' + text;\n" +
"      }\n" +
"    }\n" +
"\n" +
"    data.text =\n" +
"      data.text\n" +
"        .replace(\n" +
"          /\\s+/g,\n" +
"          ' '\n" +
"        )\n" +
"        .trim()\n" +
"        .substring(\n" +
"          0,\n" +
"          500\n" +
"        );\n" +
"\n" +
"    if (\n" +
"      data.season == null\n" +
"    ) {\n" +
"      var seasonMatch =\n" +
"        data.text\n" +
"          .match(\n" +
"            /(?:season|s)\\s*[:#-]?\\s*(\\d+)/i\n" +
"          );\n" +
"\n" +
"      if (\n" +
"        seasonMatch\n" +
"      ) {\n" +
"        data.season =\n" +
"          parseInt(\n" +
"            seasonMatch[1],\n" +
"            10\n" +
"          );\n" +
"      }\n" +
"    }\n" +
"\n" +
"    if (\n" +
"      data.episode == null\n" +
"    ) {\n" +
"      var episodeMatch =\n" +
"        data.text\n" +
"          .match(\n" +
"            /(?:episode|ep|e)\\s*[:#-]?\\s*(\\d+)/i\n" +
"          );\n" +
"\n" +
"      if (\n" +
"        episodeMatch\n" +
"      ) {\n" +
"        data.episode =\n" +
"          parseInt(\n" +
"            episodeMatch[1],\n" +
"            10\n" +
"          );\n" +
"      }\n" +
"    }\n" +
"\n" +
"    return data;\n" +
"  }\n" +
"\n" +
"  /*\n" +
"   * Avoid JS -> native bridge calls for ordinary/non-episode\n" +
"   * interactions. Native bridge has the same guard as a second\n" +
"   * safety layer, so old fallback behavior stays intact.\n" +
"   */\n" +
"  function hasMeaningfulEpisodeHint(data) {\n" +
"    if (\n" +
"      !data\n" +
"    ) {\n" +
"      return false;\n" +
"    }\n" +
"\n" +
"    return !!(\n" +
"      (\n" +
"        data.episodeId &&\n" +
"        String(data.episodeId).trim()\n" +
"      ) ||\n" +
"      (\n" +
"        data.id &&\n" +
"        String(data.id).trim()\n" +
"      ) ||\n" +
"      (\n" +
"        data.season != null &&\n" +
"        Number(data.season) > 0\n" +
"      ) ||\n" +
"      (\n" +
"        data.episode != null &&\n" +
"        Number(data.episode) > 0\n" +
"      )\n" +
"    );\n" +
"  }\n" +
"\n" +
"  function findHeroPlayButton(node) {\n" +
"\n" +
"    if (\n" +
"      !node ||\n" +
"      !node.closest\n" +
"    ) {\n" +
"      return null;\n" +
"    }\n" +
"\n" +
"    var button =\n" +
"      node.closest(\n" +
"        'button'\n" +
"      );\n" +
"\n" +
"    if (\n" +
"      !button\n" +
"    ) {\n" +
"      return null;\n" +
"    }\n" +
"\n" +
"    var text =\n" +
"      normalizedText(\n" +
"        button\n" +
"      );\n" +
"\n" +
"    if (\n" +
"      /^Play Now$/i.test(\n" +
"        text\n" +
"      ) ||\n" +
"      /^Play\\s+S\\d+\\s+E\\d+$/i.test(\n" +
"        text\n" +
"      )\n" +
"    ) {\n" +
"      return button;\n" +
"    }\n" +
"\n" +
"    return null;\n" +
"  }\n" +
"\n" +
"  function findEpisodeCard(node) {\n" +
"\n" +
"    if (\n" +
"      !node ||\n" +
"      !node.closest\n" +
"    ) {\n" +
"      return null;\n" +
"    }\n" +
"\n" +
"    /*\n" +
"     * Website ke actual action/download buttons ko native play\n" +
"     * trigger nahi banana.\n" +
"     */\n" +
"    var nestedButton =\n" +
"      node.closest(\n" +
"        'button'\n" +
"      );\n" +
"\n" +
"    if (\n" +
"      nestedButton\n" +
"    ) {\n" +
"      return null;\n" +
"    }\n" +
"\n" +
"    var nestedLink =\n" +
"      node.closest(\n" +
"        'a'\n" +
"      );\n" +
"\n" +
"    if (\n" +
"      nestedLink\n" +
"    ) {\n" +
"      return null;\n" +
"    }\n" +
"\n" +
"    var el =\n" +
"      node.nodeType === 1\n" +
"        ? node\n" +
"        : node.parentElement;\n" +
"\n" +
"    /*\n" +
"     * Mobile + desktop layouts dono support:\n" +
"     *\n" +
"     * Card ke andar h3/heading ka text:\n" +
"     *   E1 Episode 1\n" +
"     *   E7 Some Episode\n" +
"     *\n" +
"     * img[alt=\"Episode ...\"] optional hai.\n" +
"     */\n" +
"    for (\n" +
"      var i = 0;\n" +
"      el && i < 9;\n" +
"      i++,\n" +
"      el = el.parentElement\n" +
"    ) {\n" +
"\n" +
"      if (\n" +
"        !el.querySelector\n" +
"      ) {\n" +
"        continue;\n" +
"      }\n" +
"\n" +
"      var heading =\n" +
"        el.querySelector(\n" +
"          'h3, h4, [data-episode-title]'\n" +
"        );\n" +
"\n" +
"      var headingText =\n" +
"        normalizedText(\n" +
"          heading\n" +
"        );\n" +
"\n" +
"      if (\n" +
"        !/^E\\s*\\d+\\b/i.test(\n" +
"          headingText\n" +
"        )\n" +
"      ) {\n" +
"        continue;\n" +
"      }\n" +
"\n" +
"      /*\n" +
"       * Card ko random parent container se distinguish karne ke liye\n" +
"       * episode-specific evidence require karo.\n" +
"       */\n" +
"      var episodeImage =\n" +
"        el.querySelector(\n" +
"          'img[alt^=\"Episode\"], img[alt*=\"Episode\"]'\n" +
"        );\n" +
"\n" +
"      var hasPointerClass =\n" +
"        !!(\n" +
"          el.classList &&\n" +
"          (\n" +
"            el.classList.contains(\n" +
"              'cursor-pointer'\n" +
"            ) ||\n" +
"            el.classList.contains(\n" +
"              'group'\n" +
"            )\n" +
"          )\n" +
"        );\n" +
"\n" +
"      var hasEpisodeData =\n" +
"        !!(\n" +
"          el.getAttribute &&\n" +
"          (\n" +
"            el.getAttribute(\n" +
"              'data-episode-id'\n" +
"            ) ||\n" +
"            el.getAttribute(\n" +
"              'data-episode-number'\n" +
"            ) ||\n" +
"            el.getAttribute(\n" +
"              'data-episode'\n" +
"            ) ||\n" +
"            el.getAttribute(\n" +
"              'data-ep'\n" +
"            )\n" +
"          )\n" +
"        );\n" +
"\n" +
"      if (\n" +
"        episodeImage ||\n" +
"        hasPointerClass ||\n" +
"        hasEpisodeData\n" +
"      ) {\n" +
"        return el;\n" +
"      }\n" +
"    }\n" +
"\n" +
"    return null;\n" +
"  }\n" +
"\n" +
"\n" +
"\n" +
"  function findDetailPlayTarget(node) {\n" +
"\n" +
"    if (\n" +
"      !isDetailPage()\n" +
"    ) {\n" +
"      return null;\n" +
"    }\n" +
"\n" +
"    var hero =\n" +
"      findHeroPlayButton(\n" +
"        node\n" +
"      );\n" +
"\n" +
"    if (\n" +
"      hero\n" +
"    ) {\n" +
"      return hero;\n" +
"    }\n" +
"\n" +
"    try {\n" +
"      if (\n" +
"        /^\\/series\\/[^\\/?#]+/i.test(\n" +
"          window.location.pathname || ''\n" +
"        )\n" +
"      ) {\n" +
"\n" +
"        return findEpisodeCard(\n" +
"          node\n" +
"        );\n" +
"      }\n" +
"    } catch(e) {}\n" +
"\n" +
"    return null;\n" +
"  }\n" +
"\n" +
"  /*\n" +
"   * DETAIL PAGE:\n" +
"   * Native player opens directly.\n" +
"   *\n" +
"   * Series cards on the site can route during the click cycle.\n" +
"   * pointerup capture happens before the normal click handler, so\n" +
"   * /watch never gets a chance to mount.\n" +
"   */\n" +
"  var __hdgDirectLaunchAt = 0;\n" +
"\n" +
"  function launchDirectFromEvent(event) {\n" +
"\n" +
"    /*\n" +
"     * Updated frontend supplies exact metadata itself and then runs\n" +
"     * the normal /watch navigation. Do not steal its click in the\n" +
"     * capture phase.\n" +
"     *\n" +
"     * Old DOM direct-play code below is intentionally retained as a\n" +
"     * fallback for pages/builds where AndroidPlayer is unavailable.\n" +
"     */\n" +
"    try {\n" +
"      if (\n" +
"        window.AndroidPlayer &&\n" +
"        typeof window.AndroidPlayer.setWatchContext ===\n" +
"          'function'\n" +
"      ) {\n" +
"        return false;\n" +
"      }\n" +
"    } catch(e) {}\n" +
"\n" +
"    var target =\n" +
"      findDetailPlayTarget(\n" +
"        event.target\n" +
"      );\n" +
"\n" +
"    if (\n" +
"      !target\n" +
"    ) {\n" +
"      return false;\n" +
"    }\n" +
"\n" +
"    var now =\n" +
"      Date.now();\n" +
"\n" +
"    if (\n" +
"      now -\n" +
"      __hdgDirectLaunchAt <\n" +
"      800\n" +
"    ) {\n" +
"      try {\n" +
"        event.preventDefault();\n" +
"        event.stopPropagation();\n" +
"        event.stopImmediatePropagation();\n" +
"      } catch(e) {}\n" +
"\n" +
"      return true;\n" +
"    }\n" +
"\n" +
"    __hdgDirectLaunchAt =\n" +
"      now;\n" +
"\n" +
"    try {\n" +
"      event.preventDefault();\n" +
"      event.stopPropagation();\n" +
"      event.stopImmediatePropagation();\n" +
"    } catch(e) {}\n" +
"\n" +
"    var payload =\n" +
"      collectEpisodeContext(\n" +
"        target\n" +
"      );\n" +
"\n" +
"    try {\n" +
"      if (\n" +
"        hasMeaningfulEpisodeHint(\n" +
"          payload\n" +
"        ) &&\n" +
"        window.NativeEpisodeBridge &&\n" +
"        window.NativeEpisodeBridge.capture\n" +
"      ) {\n" +
"        window.NativeEpisodeBridge.capture(\n" +
"          JSON.stringify(\n" +
"            payload\n" +
"          )\n" +
"        );\n" +
"      }\n" +
"    } catch(e) {}\n" +
"\n" +
"    try {\n" +
"      if (\n" +
"        window.NativeDirectPlayBridge &&\n" +
"        window.NativeDirectPlayBridge.play\n" +
"      ) {\n" +
"        window.NativeDirectPlayBridge.play(\n" +
"          window.location.href,\n" +
"          JSON.stringify(\n" +
"            payload\n" +
"          )\n" +
"        );\n" +
"      }\n" +
"    } catch(e) {}\n" +
"\n" +
"    return true;\n" +
"  }\n" +
"\n" +
"  document.addEventListener(\n" +
"    'pointerup',\n" +
"    function(event) {\n" +
"      launchDirectFromEvent(\n" +
"        event\n" +
"      );\n" +
"    },\n" +
"    true\n" +
"  );\n" +
"\n" +
"  document.addEventListener(\n" +
"    'click',\n" +
"    function(event) {\n" +
"      launchDirectFromEvent(\n" +
"        event\n" +
"      );\n" +
"    },\n" +
"    true\n" +
"  );\n" +
"\n" +
"  /*\n" +
"   * Pointer-down only records an exact episode hint.\n" +
"   * It does NOT launch playback by itself.\n" +
"   */\n" +
"  document.addEventListener(\n" +
"    'pointerdown',\n" +
"    function(event) {\n" +
"\n" +
"      var target =\n" +
"        findDetailPlayTarget(\n" +
"          event.target\n" +
"        );\n" +
"\n" +
"      if (\n" +
"        !target\n" +
"      ) {\n" +
"        return;\n" +
"      }\n" +
"\n" +
"      try {\n" +
"        var hint =\n" +
"          collectEpisodeContext(\n" +
"            target\n" +
"          );\n" +
"\n" +
"        if (\n" +
"          hasMeaningfulEpisodeHint(\n" +
"            hint\n" +
"          ) &&\n" +
"          window.NativeEpisodeBridge &&\n" +
"          window.NativeEpisodeBridge.capture\n" +
"        ) {\n" +
"          window.NativeEpisodeBridge.capture(\n" +
"            JSON.stringify(\n" +
"              hint\n" +
"            )\n" +
"          );\n" +
"        }\n" +
"      } catch(e) {}\n" +
"\n" +
"    },\n" +
"    true\n" +
"  );\n" +
"\n" +
"  function isWatchUrl(value) {\n" +
"    try {\n" +
"      var url =\n" +
"        new URL(\n" +
"          value,\n" +
"          window.location.href\n" +
"        );\n" +
"\n" +
"      var host =\n" +
"        (\n" +
"          url.hostname ||\n" +
"          ''\n" +
"        )\n" +
"          .toLowerCase();\n" +
"\n" +
"      var path =\n" +
"        (\n" +
"          url.pathname ||\n" +
"          ''\n" +
"        )\n" +
"          .replace(\n" +
"            /\\/+$/,\n" +
"            ''\n" +
"          )\n" +
"          .toLowerCase();\n" +
"\n" +
"      var currentHost =\n" +
"        (window.location.hostname || '')\n" +
"          .toLowerCase()\n" +
"          .replace(/^www\\./, '');\n" +
"\n" +
"      var candidateHost =\n" +
"        host.replace(/^www\\./, '');\n" +
"\n" +
"      return (\n" +
"        (\n" +
"          candidateHost === currentHost ||\n" +
"          candidateHost.endsWith('.' + currentHost)\n" +
"        ) &&\n" +
"        path === '/watch'\n" +
"      );\n" +
"    } catch(e) {\n" +
"      return false;\n" +
"    }\n" +
"  }\n" +
"\n" +
"  /*\n" +
"   * HOME / WATCH RECENT / SEARCH fallback only.\n" +
"   *\n" +
"   * Detail-page play is consumed above and never reaches this.\n" +
"   */\n" +
"  function beginNativeResolver(type) {\n" +
"\n" +
"    try {\n" +
"      if (\n" +
"        window.NativeWatchBridge &&\n" +
"        window.NativeWatchBridge.beginWatch\n" +
"      ) {\n" +
"\n" +
"        var stateJson =\n" +
"          'null';\n" +
"\n" +
"        try {\n" +
"          stateJson =\n" +
"            JSON.stringify(\n" +
"              history.state\n" +
"            );\n" +
"        } catch(ignore) {}\n" +
"\n" +
"        /*\n" +
"         * true  = frontend hint consumed; DO NOT enter /watch.\n" +
"         * false = no hint; preserve the old hidden-resolver flow.\n" +
"         */\n" +
"        return window.NativeWatchBridge.beginWatch(\n" +
"          window.location.href,\n" +
"          stateJson,\n" +
"          type\n" +
"        ) === true;\n" +
"      }\n" +
"    } catch(e) {}\n" +
"\n" +
"    return false;\n" +
"  }\n" +
"\n" +
"  var originalPushState =\n" +
"    history.pushState;\n" +
"\n" +
"  history.pushState =\n" +
"    function() {\n" +
"\n" +
"      var next =\n" +
"        arguments.length > 2\n" +
"          ? arguments[2]\n" +
"          : null;\n" +
"\n" +
"      if (\n" +
"        next &&\n" +
"        isWatchUrl(\n" +
"          next\n" +
"        )\n" +
"      ) {\n" +
"        if (\n" +
"          beginNativeResolver(\n" +
"            'push'\n" +
"          )\n" +
"        ) {\n" +
"          return;\n" +
"        }\n" +
"      }\n" +
"\n" +
"      return originalPushState\n" +
"        .apply(\n" +
"          history,\n" +
"          arguments\n" +
"        );\n" +
"    };\n" +
"\n" +
"  var originalReplaceState =\n" +
"    history.replaceState;\n" +
"\n" +
"  history.replaceState =\n" +
"    function() {\n" +
"\n" +
"      var next =\n" +
"        arguments.length > 2\n" +
"          ? arguments[2]\n" +
"          : null;\n" +
"\n" +
"      if (\n" +
"        next &&\n" +
"        isWatchUrl(\n" +
"          next\n" +
"        )\n" +
"      ) {\n" +
"        if (\n" +
"          beginNativeResolver(\n" +
"            'replace'\n" +
"          )\n" +
"        ) {\n" +
"          return;\n" +
"        }\n" +
"      }\n" +
"\n" +
"      return originalReplaceState\n" +
"        .apply(\n" +
"          history,\n" +
"          arguments\n" +
"        );\n" +
"    };\n" +
"\n" +
"})();", null
            );
        }
        // Runs after every finished page, whether or not a view was passed, once the scripts have
        // been queued.
        activity.syncWatchHistory();

    }

    /* ══════════════════════════════════════════════════════════════════
       RESOURCE INTERCEPT — public API proxy + resolver media block
       ══════════════════════════════════════════════════════════════════ */

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // WebView calls this off the UI thread, which is why the proxy below can make a blocking
        // OkHttp execute() call. A null request gives an empty URL and skips both the proxy and
        // the media block.
        Uri requestUrl = request != null ? request.getUrl() : null;
        String url = requestUrl != null ? StringsKt.trim(requestUrl.toString()).toString() : "";

        // --- Site Playback Api Proxy ---
        // Fetches public movie/series API responses natively, keeps a snapshot of
        // the parsed data and hands the response back to the WebView.
        if (request != null && activity.playbackHelper != null && !StringsKt.isBlank(url)) {
            // Any exception from parsing or the host and path gate is dropped by the outer catch,
            // and the request then continues to the media block.
            try {
                // parsedUri serves only the outer host and path gate; the proxy below parses the
                // request URL again.
                Uri parsedUri = Uri.parse(StringsKt.trim(url).toString());
                String host = parsedUri.getHost();
                if (host != null) {
                    host = host.toLowerCase(Locale.ROOT);
                }

                // A null host is tested as an empty string.
                if (activity.isAllowedHost(host != null ? host : "")) {
                    String path = parsedUri.getPath();
                    if (path != null) {
                        path = path.toLowerCase(Locale.ROOT);
                    }
                    if (path == null) path = "";

                    // The path was lower-cased above, so this case-sensitive prefix test also
                    // matches mixed-case spellings of the two API paths.
                    if (StringsKt.startsWith(path, "/api/movies/public/", false) ||
                            StringsKt.startsWith(path, "/api/series/public/", false)) {

                        NativePlayResolver playbackHelper = activity.playbackHelper;
                        
                        // Read once before the network call, so the snapshot log and the
                        // deferred-task decision both use the resolver state at request time.
                        boolean isResolverActive = (activity.hiddenWatchResolver != null) && 
                                (activity.hiddenWatchResolver.active);

                        WebResourceResponse bridgeResponse = null;
                        try {
                            String method = request.getMethod();
                            String trimmedUrl = StringsKt.trim(String.valueOf(request.getUrl())).toString();
                            // Only GET requests are proxied; other methods leave bridgeResponse
                            // null and load normally through super.
                            if (StringsKt.equals(method, "GET", true)) {
                                Uri requestUri = null;
                                try { requestUri = Uri.parse(trimmedUrl); } catch (Throwable t) {}
                                if (requestUri != null) {
                                    String reqHost = requestUri.getHost();
                                    if (reqHost != null) {
                                        reqHost = reqHost.toLowerCase(Locale.ROOT);
                                    }
                                    // A missing host becomes an empty string before it is passed
                                    // to matchesHost.
                                    if (reqHost == null) reqHost = "";

                                    String requestPath = requestUri.getPath();
                                    if (requestPath == null) requestPath = "";

                                    // The host is checked twice, once with isAllowedHost on the
                                    // outer parse and again with playbackHelper.matchesHost here. Both
                                    // must pass before a native request is made. The path test
                                    // here is case-insensitive, while the outer test ran on a
                                    // lower-cased path.
                                    if (playbackHelper.matchesHost(reqHost) && 
                                        (StringsKt.contains(requestPath, "/api/movies/public/", true) || 
                                        StringsKt.contains(requestPath, "/api/series/public/", true))) {
                                        
                                        // The request is rebuilt from the trimmed URL string, so
                                        // query parameters are sent unchanged.
                                        Request.Builder builder = new Request.Builder();
                                        builder.url(trimmedUrl);
                                        builder.get();

                                        // Forward select client headers (exclude encoding issues)
                                        Map<String, String> reqHeaders = request.getRequestHeaders();
                                        // Accept-Encoding is left out so OkHttp adds its own and
                                        // decompresses gzip transparently, keeping responseBytes
                                        // plain; Content-Length is dropped because a GET carries
                                        // no body. Blank values are skipped, and a header OkHttp
                                        // rejects, for example one with illegal characters, is
                                        // silently dropped.
                                        for (Map.Entry<String, String> entry : reqHeaders.entrySet()) {
                                            String headerName = entry.getKey();
                                            String headerValue = entry.getValue();
                                            if (StringsKt.equals(headerName, "Accept-Encoding", true) || StringsKt.equals(headerName, "Content-Length", true)) continue;
                                            if (headerValue != null && !StringsKt.isBlank(headerValue)) {
                                                try { builder.header(headerName, headerValue); } catch (Throwable t) {}
                                            }
                                        }
                                        
                                        // Accept defaults to application/json only when the page
                                        // sent none under that exact key.
                                        CharSequence accept = request.getRequestHeaders().get("Accept");
                                        if (accept == null || StringsKt.isBlank(accept)) {
                                            builder.header("Accept", "application/json");
                                        }

                                        // execute() blocks this worker thread until the response
                                        // headers arrive; an IOException goes to the catch below,
                                        // which logs it and leaves WebView to fetch the URL
                                        // itself.
                                        Response okRes = playbackHelper.httpClient.newCall(builder.build()).execute();
                                        WebResourceResponse proxiedResponse;
                                        try {
                                            ResponseBody body = okRes.body();
                                            // The whole body is read into memory because it feeds
                                            // both the parser and the WebView, and an OkHttp body
                                            // can be read only once; a missing body becomes zero
                                            // bytes.
                                            byte[] responseBytes = (body != null) ? body.bytes() : new byte[0];
                                            // Decoded as UTF-8 whatever charset the server
                                            // declared.
                                            String bodyString = new String(responseBytes, Charsets.UTF_8);

                                            // A non-null result replaces playbackHelper.snapshot,
                                            // so the latest API response wins; a null result
                                            // leaves the previous snapshot in place.
                                            StreamContent info = MediaInfoParser.parseMediaInfo(trimmedUrl, bodyString);
                                            if (info != null) {
                                                playbackHelper.snapshot = info;
                                                    Log.d("NATIVE_PLAY",
                                                            "API SNAPSHOT kind=" + info.kind +
                                                                    " id=" + info.id +
                                                                    " resolver=" + isResolverActive);
                                                    // Work is posted only when a resolver session was
                                                    // active at request time and at least one episode
                                                    // has a non-empty variants list; it runs through
                                                    // playbackHelper.mainHandler rather than on this
                                                    // request thread.
                                                    if (isResolverActive && !info.episodes.isEmpty()) {
                                                        boolean hasVariants = false;
                                                        for (StreamEpisode episode : info.episodes) {
                                                            if (!episode.variants.isEmpty()) {
                                                                hasVariants = true;
                                                                break;
                                                            }
                                                        }
                                                        if (hasVariants) {
                                                            playbackHelper.mainHandler.post(new DeferredTaskRunnable(playbackHelper, info, 0));
                                                        }
                                                    }
                                            }

                                            // Construct headers map
                                            Map<String, String> mergedHeaders = new LinkedHashMap<>();
                                            // Upstream headers keep their order in the
                                            // LinkedHashMap; for a repeated name, such as several
                                            // Set-Cookie lines, put keeps only the last value.
                                            Iterator<Pair<String, String>> headerIterator = okRes.headers().iterator();
                                            while (headerIterator.hasNext()) {
                                                Pair<String, String> header = headerIterator.next();
                                                String hdrName = header.getFirst();
                                                // Content-Encoding, Content-Length and
                                                // Transfer-Encoding are not copied. The bytes handed
                                                // back are already decoded and complete, so those
                                                // headers would describe a different body. Header
                                                // names are compared ignoring case.
                                                if (StringsKt.equals(hdrName, "content-encoding", true) || 
                                                    StringsKt.equals(hdrName, "content-length", true) || 
                                                    StringsKt.equals(hdrName, "transfer-encoding", true)) {
                                                    continue;
                                                }
                                                mergedHeaders.put(hdrName, header.getSecond());
                                            }
                                            // Added after the copy loop, so it replaces an
                                            // upstream Cache-Control stored under the same
                                            // spelling; it keeps WebView from caching the proxied
                                            // API data.
                                            mergedHeaders.put("Cache-Control", "no-store");

                                            String contentType = okRes.header("Content-Type");
                                            // Example: Content-Type application/json;
                                            // charset=utf-8 gives the MIME type application/json.
                                            // With no Content-Type header the MIME type defaults
                                            // to application/json, and the encoding is always
                                            // UTF-8, matching the decoding above.
                                            String mimeType = contentType != null ? StringsKt.substringBefore(contentType, ';', contentType) : "application/json";
                                            String encoding = "UTF-8";
                                            int code = okRes.code();
                                            String message = okRes.message();
                                            // WebResourceResponse rejects an empty reason phrase.
                                            // HTTP/2 replies often have none, so one is made up
                                            // from the status: "OK" for a successful reply,
                                            // otherwise "HTTP".
                                            String reason = (message == null || StringsKt.isBlank(message)) ? (okRes.isSuccessful() ? "OK" : "HTTP") : message;
                                            // The stream wraps the bytes already read, so the
                                            // OkHttp response can be closed in the finally block
                                            // before WebView consumes the body.
                                            InputStream inputStream = new ByteArrayInputStream(responseBytes);

                                            // Passing the upstream status, reason and headers lets
                                            // the page see error statuses as errors rather than a
                                            // plain 200.
                                            proxiedResponse = new WebResourceResponse(mimeType, encoding, code, reason, mergedHeaders, inputStream);
                                        } finally {
                                            // Closing here releases the connection whether
                                            // building the response succeeded or threw.
                                            okRes.close();
                                        }
                                        bridgeResponse = proxiedResponse;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("NATIVE_PLAY", "API proxy failed: " + url, e);
                        }

                        // A null bridgeResponse means the proxy did not run or failed, and the
                        // request continues to the media block.
                        if (bridgeResponse != null) {
                            return bridgeResponse;
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        // --- Native Watch Resolver Media Block ---
        if (request != null && activity.hiddenWatchResolver != null && activity.hiddenWatchResolver.active) {
            // The fragment is removed and the URL lower-cased before matching. .m3u8 and .m4s
            // match anywhere; the other extensions must end the URL or be followed by a question
            // mark. Example: /seg/0001.ts?tok=1 matches .ts?, while /data.json matches neither .js
            // nor .js? and passes.
            String cleanUrl = StringsKt.substringBefore(url, '#', url).toLowerCase(Locale.ROOT);
            boolean isBlockedResource = StringsKt.contains(cleanUrl, ".m3u8", false) ||
                    StringsKt.contains(cleanUrl, ".m4s", false) ||
                    StringsKt.endsWith(cleanUrl, ".ts", false) ||
                    StringsKt.contains(cleanUrl, ".ts?", false) ||
                    StringsKt.endsWith(cleanUrl, ".aac", false) ||
                    StringsKt.contains(cleanUrl, ".aac?", false) ||
                    StringsKt.endsWith(cleanUrl, ".mp4", false) ||
                    StringsKt.contains(cleanUrl, ".mp4?", false) ||
                    StringsKt.endsWith(cleanUrl, ".jpg", false) ||
                    StringsKt.contains(cleanUrl, ".jpg?", false) ||
                    StringsKt.endsWith(cleanUrl, ".js", false) ||
                    StringsKt.contains(cleanUrl, ".js?", false);
            // While a resolver session is active, matching playlists, segments, .mp4, .jpg and .js
            // requests get an empty 204 reply instead of reaching the network; the API proxy above
            // still runs first.
            if (isBlockedResource) {
                Log.d("NATIVE_PLAY", "RESOLVER BLOCK MEDIA " + url);
                return new WebResourceResponse(
                        "text/plain", "UTF-8", 204, "No Content",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0])
                );
            }
        }

        // Everything not answered above is left to WebView's default loading.
        return super.shouldInterceptRequest(view, request);
    }
    
}
