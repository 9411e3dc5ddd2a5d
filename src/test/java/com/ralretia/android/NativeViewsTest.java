/*
 * Checks the native view controllers under Robolectric: the shared container, bottom-left
 * coordinates, posted work and locking, text-box focus and colours, web-view loading and
 * expansion-file pages, and YouTube playback. Controllers post their changes to the main looper,
 * so tests call idle() before reading views and use nothingQueued() to show that a call posted
 * nothing. Calls made to native code are read from NativeCalls.calls.
 */
package com.ralretia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ralretia.smallworld2.GameTestCase;
import com.ralretia.smallworld2.NativeCalls;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class NativeViewsTest extends GameTestCase {
    @After
    public void dropContainer() {
        // This static state outlives the test activity; without the reset, the next test would
        // start with this test's container and view count.
        ReflectionHelpers.setStaticField(NativeViewController.class, "s_NativeViewsContainer", null);
        ReflectionHelpers.setStaticField(NativeViewController.class, "s_NbViewsOnScreen", 0);
    }

    private static boolean nothingQueued() {
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static <T extends NativeViewController> T shown(T controller) {
        controller.createView();
        // Places the view at x 10, y 100 with a size of 300 by 200; idle() then runs the posted
        // layout.
        controller.addToSuperview(0, 10, 100, 300, 200);
        idle();
        return controller;
    }

    @Test
    public void viewsShareOneContainerMadeForTheFirstAndDroppedWithTheLast() {
        ViewGroup content = NativeViewController.getApplicationContentView();
        NativeViewController text = shown(MultilineTextBoxController.newInstance(5));
        NativeViewController web = shown(WebViewController.newInstance(6));
        ViewGroup container = (ViewGroup) text.fView.getParent();
        assertSame(container, web.fView.getParent());
        assertSame(content, container.getParent());

        // Bottom-left origin: y 100 and height 200 put the top edge 300 below the content's top.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text.fView.getLayoutParams();
        // The content height must be positive, or the margin check would prove little.
        assertTrue(content.getHeight() > 0);
        assertEquals(Arrays.asList(10, content.getHeight() - 300, 300, 200),
                Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        // These are the same values as before, so nothing is posted.
        text.setTransform(0, 10, 100, 300, 200);
        assertTrue(nothingQueued());
        // With y 0 and height 200, the top edge moves to H - 200.
        text.setTransform(0, 20, 0, 300, 200);
        idle();
        assertEquals(content.getHeight() - 200, params.topMargin);

        // New views start invisible; the second setVisible(true) below changes nothing and posts
        // nothing.
        assertEquals(View.INVISIBLE, text.fView.getVisibility());
        text.setVisible(true);
        idle();
        assertEquals(View.VISIBLE, text.fView.getVisibility());
        text.setVisible(true);
        assertTrue(nothingQueued());

        // The container stays while web is still in it, and is detached only when the last view
        // leaves.
        text.removeFromSuperview();
        idle();
        assertSame(content, container.getParent());
        web.removeFromSuperview();
        idle();
        assertNull(container.getParent());
        shown(text);
        // Showing the view again after the last removal builds a fresh container under content
        // instead of reusing the old one.
        assertTrue(text.fView.getParent() != container && text.fView.getParent().getParent() == content);
    }

    @Test
    public void lockedBlocksWaitForTheLastUnlockThenRunInOrder() {
        // Locks nest: two locks need two unlocks before the queued blocks run, and they then run
        // in queue order.
        NativeViewController view = shown(WebViewController.newInstance(6));
        List<Integer> order = new ArrayList<Integer>();
        view.lockHandler();
        view.lockHandler();
        view.asyncExecute(() -> order.add(1));
        view.asyncExecute(() -> order.add(2));
        view.unlockHandler();
        // One unlock is not enough, so nothing has been posted yet.
        assertTrue(nothingQueued());
        view.unlockHandler();
        idle();
        assertEquals(Arrays.asList(1, 2), order);
    }

    @Test
    public void textBoxEditsAndHoldsTheKeyboardFocus() {
        MultilineTextBoxController box = shown((MultilineTextBoxController) MultilineTextBoxController.newInstance(5));
        EditText edit = box.editText();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Focus gives the edit text focus, shows the soft keyboard, records node 5 as focused and
        // tells native code that editing began.
        box.retainFocus();
        idle();
        assertTrue(edit.hasFocus() && shadowOf(keyboard).isSoftInputVisible());
        assertEquals(5, NativeViewController.getNodeImplWithKeyboardFocus());
        assertTrue(NativeCalls.calls.contains("textBoxDidStartEditing(5)"));

        box.setText("Hello");
        assertEquals("Hello", box.getText());
        // Colour bytes come in red, green, blue, alpha order: (255, 0, 128, 255) gives ARGB
        // 0xFFFF0080, and (0, 0, 255, 200) gives 0xC80000FF. (byte) 255 is -1 in Java, so these
        // only match when the bytes are read unsigned.
        box.setTextColor((byte) 255, (byte) 0, (byte) 128, (byte) 255);
        box.setBackgroundColor((byte) 0, (byte) 0, (byte) 255, (byte) 200);
        // The size is in scaled pixels, 20 times scaledDensity, as checked below.
        box.setFont("monospace", 20);
        idle();
        assertTrue(NativeCalls.calls.contains("textBoxDidChange(5, Hello)"));
        assertEquals(0xFFFF0080, edit.getCurrentTextColor());
        assertEquals(0xC80000FF, ((ColorDrawable) edit.getBackground()).getColor());
        assertEquals(20f * activity.getResources().getDisplayMetrics().scaledDensity, edit.getTextSize(), 0.01f);

        // Releasing hides the keyboard, hands focus back to the GL surface and resets the focused
        // node to 0.
        box.releaseFocus();
        idle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertTrue(activity.gLSurfaceView().hasFocus());
        assertEquals(0, NativeViewController.getNodeImplWithKeyboardFocus());
        assertTrue(NativeCalls.calls.containsAll(Arrays.asList("sendCloseKeyboardNotification()", "textBoxDidEndEditing(5)")));
    }

    @Test
    public void webViewLoadsPagesAndServesExpansionFilePages() throws Exception {
        WebViewController controller = shown((WebViewController) WebViewController.newInstance(8));
        WebView web = controller.webView();
        controller.loadUrl("file://assets/credits/index.html");
        assertEquals("file://assets/credits/index.html", controller.getUrl());
        idle();
        assertEquals("file:///android_asset/credits/index.html", shadowOf(web).getLastLoadedUrl());
        controller.loadHTML("<p>Hi</p>");
        controller.evaluateJavascript("start()");
        idle();
        assertNull(controller.getUrl());
        assertEquals("<p>Hi</p>", shadowOf(web).getLastLoadData().data);
        assertEquals("start()", shadowOf(web).getLastEvaluatedJavascript());

        // The client's callbacks are called directly, and each one forwards to native code with
        // the controller id 8.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "http://a.b/c", null);
        assertEquals("http://a.b/c", controller.getUrl());
        client.onPageFinished(web, "http://a.b/c");
        client.onReceivedError(web, -2, "host lookup", "http://a.b/c");
        assertTrue(client.shouldOverrideUrlLoading(web, "game://open"));
        assertEquals(Arrays.asList("onPageStarted(8)", "onPageFinished(8)", "onReceivedError(8, -2, host lookup, http://a.b/c)",
                "shouldOverrideUrlLoading(8, game://open)"), NativeCalls.calls);

        writeObb("assets/compendium/rules.html", "<h1>Rules</h1>", "assets/compendium2/a.css", "p{}",
                "assets/compendium/notes.txt", "notes", "assets/other/page.html", "other");
        WebResourceResponse page = client.shouldInterceptRequest(web, "file:///android_asset/compendium/rules.html");
        assertEquals("text/html", page.getMimeType());
        assertEquals("<h1>Rules</h1>", new Scanner(page.getData()).useDelimiter("\\A").next());
        // A plain prefix: compendium2 is served too.
        assertEquals("text/css", client.shouldInterceptRequest(web, "file:///android_asset/compendium2/a.css").getMimeType());
        // A .txt file, a missing page and a page outside compendium all give null, which leaves
        // the WebView to load them itself.
        for (String defaultLoaded : Arrays.asList("compendium/notes.txt", "compendium/missing.html", "other/page.html")) {
            assertNull(client.shouldInterceptRequest(web, "file:///android_asset/" + defaultLoaded));
        }
    }

    @Test
    public void youtubeMoviePlaysInTheYoutubeAppElseOnTheEmbedPage() {
        // Without an app that resolves the player intent, the movie opens as a view intent on the
        // embed page with rel=0.
        NativeViewController youtube = YoutubeViewController.newInstance(9);
        ((YoutubeViewController) youtube).playMovie("abc");
        idle();
        assertEquals(Uri.parse("http://www.youtube.com/embed/abc?rel=0"), shadowOf(activity).getNextStartedActivity().getData());

        Intent player = YouTubeStandalonePlayer.createVideoIntent(activity, "", "abc");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.google.android.youtube";
        app.activityInfo.name = "Player";
        // Registering a resolver for the player intent makes the YouTube app look installed, so
        // the next playMovie starts the standalone player with the key and the video id.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(player, app);
        ((YoutubeViewController) youtube).playMovie("abc");
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("YOUR_YOUTUBE_API_KEY", started.getStringExtra(YouTubeStandalonePlayer.EXTRA_DEVELOPER_KEY));
        assertEquals("abc", started.getStringExtra(YouTubeStandalonePlayer.EXTRA_VIDEO_ID));
    }
}
