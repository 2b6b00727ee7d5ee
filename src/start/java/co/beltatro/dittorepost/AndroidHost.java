/*
 * Drives the app's activities by hand, through Robolectric ActivityControllers kept in a stack
 * that mirrors the back stack. A second list marks the ones that are stopped under another. Every
 * user action ends in settle(), which pumps the main looper frame by frame. Each round turns
 * started intents into new activities, singleTask deliveries or entries in external, and unwinds
 * finishing activities, until a second passes with nothing to do. find, windows and screen read
 * the top activity and its dialogs. screen drains external, so each printout lists only what was
 * started since the one before.
 */
package co.beltatro.dittorepost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Android's part, played under Robolectric for the start (RunApp) and the tests: it creates the
 * manifest's providers, starts activities from the manifest and hands them intents (singleTask
 * included), runs the main looper until the app is idle, and acts for the user: taps, text, ratings,
 * permission answers and back. Intents for other apps are kept in {@link #external}.
 */
class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * screen() clears this after listing it, so a test reading it sees only intents started since
     * the last screen() call.
     */
    final List<Intent> external = new ArrayList<>();

    /**
     * Bottom to top: the last entry is the visible activity, and every controller here has been
     * set up and not yet destroyed.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Membership decides how an activity comes back: one in here needs restart(), while one not in
     * here only needs pause() before onNewIntent. close() also checks it to know whether pause and
     * stop already ran.
     */
    private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answeredRequest;
    /**
     * Toast count already reported by screen(), so each toast is printed once.
     */
    private int toastsShown;

    @SuppressWarnings("unchecked")
    AndroidHost() throws Exception {
        // A new app process: FileProvider keeps each authority's folders in a static cache, which
        // would still name the data folder of the app that Robolectric ran before this one.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Each provider the manifest declares is built and attached with its own ProviderInfo, as
        // at process start, so content URIs of its authority resolve for the app.
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name))
                    .create(provider);
        }
    }

    /** The launcher activity, as the home screen starts it. */
    Activity launch() throws Exception {
        // Resolved through deliver() like any other intent, so the manifest's launcher activity
        // and its launch mode decide what starts.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        deliver(intent);
        settle();
        return top();
    }

    /** A text shared to the app, as Instagram's share sheet sends it. */
    Activity share(String text) throws Exception {
        deliver(sharedText(text));
        settle();
        return top();
    }

    private Intent sharedText(String text) {
        // The package is set so resolution stays inside this app and never picks another app's
        // share target.
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).setPackage(app.getPackageName());
    }

    /** Starts the intent's activity, or hands the intent to a singleTask one that is running. */
    private void deliver(Intent intent) throws Exception {
        // Precondition: an activity of this package accepts the intent; otherwise resolved is null
        // and the step throws here.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        ActivityInfo info = resolved.activityInfo;
        Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
        // The stack is searched from the top, so the nearest instance of the class wins. For
        // example, with stack [Start, Main, X] and Start singleTask, X and Main are closed. Start
        // was stopped, so it is restarted, then gets the intent through onNewIntent and resumes.
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == type) {
                    while (stack.size() > i + 1) {
                        close(stack.get(stack.size() - 1));
                    }
                    ActivityController<? extends Activity> controller = stack.get(i);
                    // restart() takes a stopped activity back through onRestart and onStart. One
                    // that was never covered is only paused, since onNewIntent comes between
                    // onPause and onResume.
                    if (stopped.remove(controller)) {
                        controller.restart();
                    } else {
                        controller.pause();
                    }
                    controller.newIntent(intent).resume();
                    return;
                }
            }
        }
        // The covered activity is paused before the new one is created and stopped only
        // afterwards, the order Android keeps when one activity starts another.
        ActivityController<? extends Activity> covered = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (covered != null) {
            covered.pause();
        }
        // setup() runs create, start, postCreate, resume and visible, so the new activity is on
        // screen when it is pushed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        if (covered != null) {
            covered.stop();
            stopped.add(covered);
        }
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the app until nothing is left to do: no message due, no spinner, no new activity. Its
     * clock goes on a frame (16 ms) each round.
     */
    void settle() throws Exception {
        // Wall-clock limit of 30 s; an app that never goes quiet fails the step with the exception
        // at the end.
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            // Busy is read before the frame runs, so work that was already due counts even when
            // this round finishes it.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || spinning();
            // Delayed messages come due over the rounds: one posted 500 ms ahead runs in about the
            // 32nd round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Intent started;
            // Drains every activity start recorded during the frame, in order, whether the app or
            // a step made it.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                busy = true;
                // Neither delivered nor kept in external; the activity's request is read through
                // pendingPermission() and answered by an Allow or Deny step.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    continue; // the system's permission prompt: see pendingPermission()
                }
                // Only explicit intents to this package count as in-app; an implicit intent, even
                // one this app could handle, goes to external.
                if (started.getComponent() != null
                        && app.getPackageName().equals(started.getComponent().getPackageName())) {
                    deliver(started);
                } else {
                    external.add(started);
                }
            }
            // An activity that called finish() is torn down here, one per round, and the one under
            // it comes back through onRestart, onStart and onResume.
            if (top() != null && top().isFinishing()) {
                busy = true;
                close(stack.get(stack.size() - 1));
                if (!stack.isEmpty()) {
                    ActivityController<? extends Activity> uncovered = stack.get(stack.size() - 1);
                    stopped.remove(uncovered);
                    // Taken out of stopped first, since after restart() it is running again.
                    uncovered.restart().resume();
                }
            }
            // Any activity in a round restarts the quiet period. The loop returns only after more
            // than 1000 ms of wall time with an idle looper, no spinner and no starts, roughly 50
            // rounds of the 20 ms sleep.
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1000) {
                return;
            }
            // A real sleep, so threads outside the main looper get time to run and post their
            // results back to it.
            Thread.sleep(20);
        }
        throw new IllegalStateException("the app did not settle");
    }

    private void close(ActivityController<? extends Activity> controller) {
        // A stopped controller has already been paused and stopped; a running one must go through
        // both before destroy.
        if (!stopped.remove(controller)) {
            controller.pause().stop();
        }
        controller.destroy();
        stack.remove(controller);
    }

    private static boolean spinning() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Any showing ProgressDialog, BaseActivity's spinner among them, counts as work in
            // progress, so settle() waits until it is dismissed.
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * One user step, then runs the app until idle: "share=TEXT" shares a text to the app, "back"
     * presses back, "Allow" or "Deny" answers a permission request, "NAME=VALUE" types a text,
     * sets a rating or swipes to a page (from 1), and anything else taps a menu item, or a view by its id name or its text.
     */
    void tap(String step) throws Exception {
        // Checked before the NAME=VALUE split, so a shared text may itself contain '='.
        if (step.startsWith("share=")) {
            deliver(sharedText(step.substring("share=".length())));
        } else if (step.equals("back")) {
            // Called on the activity directly; any finish it causes is handled by the settle() at
            // the end.
            top().onBackPressed();
        } else if (step.equals("Allow") || step.equals("Deny")) {
            answerPermission(step.equals("Allow"));
        } else {
            String value = null;
            int equals = step.indexOf('=');
            // An '=' at index 0 is not a split, so a step such as "=x" is taken whole as a name or
            // text to tap.
            if (equals > 0) {
                value = step.substring(equals + 1);
                step = step.substring(0, equals);
            }
            // A showing popup menu is tried first, so a menu item wins over a screen view with the
            // same text.
            if (!tapMenuItem(step)) {
                View view = find(step);
                if (view == null) {
                    throw new IllegalArgumentException("nothing on the screen is " + step + "\n" + screen());
                }
                // The view's kind decides the action. A RatingBar takes the value as a float, and
                // a ViewPager takes a page from 1 (view_pager=2 selects index 1). Any other view
                // given a value must be a TextView and gets the text.
                if (view instanceof RatingBar) {
                    ((RatingBar) view).setRating(Float.parseFloat(value));
                } else if (view instanceof ViewPager) {
                    ((ViewPager) view).setCurrentItem(Integer.parseInt(value) - 1);
                } else if (value != null) {
                    ((TextView) view).setText(value);
                } else {
                    // Climbs from the found view to its nearest clickable ancestor, stopping at
                    // the window root, so a label inside a clickable layout taps that layout.
                    while (!view.isClickable() && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    }
                    view.performClick();
                }
            }
        }
        settle();
    }

    private boolean tapMenuItem(String title) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Only the latest popup counts, and only while it shows, so a dismissed menu's items are
        // never matched.
        if (menu == null || !shadowOf(menu).isShowing()) {
            return false;
        }
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                // Dismissed before its listener runs, as a real tap closes the menu first; the
                // listener is called through the shadow rather than by clicking a view.
                menu.dismiss();
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return true;
            }
        }
        return false;
    }

    private void answerPermission(boolean allow) {
        ShadowActivity.PermissionsRequest request = pendingPermission();
        String[] permissions = request.requestedPermissions;
        // The array starts all zeros, which is PackageManager.PERMISSION_GRANTED, so only a denial
        // needs filling.
        int[] results = new int[permissions.length];
        if (allow) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Remembered so that pendingPermission() stops reporting this request, while a later one
        // is still reported.
        answeredRequest = request;
        // The result goes straight to the top activity, in place of the system prompt's answer.
        top().onRequestPermissionsResult(request.requestCode, permissions, results);
    }

    private ShadowActivity.PermissionsRequest pendingPermission() {
        ShadowActivity.PermissionsRequest request = top() == null ? null
                : shadowOf(top()).getLastRequestedPermission();
        // Identity comparison: Robolectric keeps returning the last request made, so one already
        // answered reads as none pending.
        return request == answeredRequest ? null : request;
    }

    /** The windows on the screen, the topmost first: the top activity's open dialogs, then it. */
    List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context may be wrapped, for example in a ContextThemeWrapper, so wrappers
            // are unwound to reach the owning activity.
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // Dialogs of activities below the top are left out, as they are not on screen.
            if (dialog.isShowing() && context == top()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        // Reversed so that the most recently shown dialog, drawn over the others, comes first.
        Collections.reverse(windows);
        if (top() != null) {
            windows.add(top().getWindow().getDecorView());
        }
        return windows;
    }

    /** The shown view with this id name or this text, in the topmost window that has one. */
    View find(String nameOrText) {
        // getIdentifier gives 0 when the package has no id of that name. When an id does exist,
        // only views with that id are looked for, never a text equal to the name.
        int id = app.getResources().getIdentifier(nameOrText, "id", app.getPackageName());
        for (View window : windows()) {
            View view = id != 0 ? window.findViewById(id) : findText(window, nameOrText);
            // A match that is not shown is skipped, and the search moves on to the next window
            // below.
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        // Whole-text match, depth first in child order; the first shown match wins.
        if (view instanceof TextView && view.isShown() && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the screen shows now, and what the app started or asked since the last call. */
    String screen() {
        StringBuilder out = new StringBuilder();
        if (top() == null) {
            out.append("(the app is closed)\n");
        }
        List<View> windows = windows();
        // Reversed to bottom-up so the printout follows the layering: the activity first, then its
        // dialogs over it.
        Collections.reverse(windows);
        for (View window : windows) {
            // Only the activity's own decor view is labelled with its class; every other window
            // here is one of its dialogs.
            out.append(window == (top() == null ? null : top().getWindow().getDecorView())
                    ? "== " + top().getClass().getSimpleName() + "\n" : "== dialog\n");
            describe(window, out);
        }
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        if (menu != null && shadowOf(menu).isShowing()) {
            out.append("== menu\n");
            for (int i = 0; i < menu.getMenu().size(); i++) {
                out.append("  [item] ").append(menu.getMenu().getItem(i).getTitle()).append('\n');
            }
        }
        // Only the latest toast is printed, and only if one showed since the last call; two toasts
        // between calls print the second alone.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            out.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        ShadowActivity.PermissionsRequest request = pendingPermission();
        if (request != null) {
            out.append("== permission request: ")
                    .append(String.join(", ", request.requestedPermissions)).append('\n');
        }
        for (Intent intent : external) {
            out.append("== started: ").append(describe(intent)).append('\n');
        }
        // Cleared after listing, so each external intent appears in one screen printout only.
        external.clear();
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        // A pager with an adapter shows its position from 1, as "[pages] 2 of 2" on the second of
        // two; its children are still walked below.
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            ViewPager pager = (ViewPager) view;
            out.append("  [pages] ").append(pager.getCurrentItem() + 1).append(" of ")
                    .append(pager.getAdapter().getCount()).append('\n');
        } else if (view instanceof TabLayout) {
            out.append("  [dots] ").append(((TabLayout) view).getTabCount()).append('\n');
            // Returns early, so the tab views inside are not printed; only the dot count shows.
            return;
        } else if (view instanceof RatingBar) {
            out.append("  [rating] ").append(((RatingBar) view).getRating()).append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // EditText and CompoundButton are tested before Button, since a CompoundButton is
            // itself a Button and would otherwise be listed as one.
            String kind = view instanceof EditText ? "[edit] " : view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[on] " : "[off] ")
                    : view instanceof Button ? (view.isEnabled() ? "[button] " : "[disabled button] ") : "";
            // A plain text view with no text is skipped, but an empty edit field, switch or button
            // is still listed with its kind.
            if (text.length() > 0 || !kind.isEmpty()) {
                // Later lines of multi-line text are indented under the first, so the listing
                // stays one entry per view.
                out.append("  ").append(kind).append(text.toString().replace("\n", "\n    ")).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** An intent with its extras, and a chooser's target intent within them. */
    static String describe(Intent intent) {
        // Prints action, data, type and component but not extras or clip data; extras are written
        // out below, with any nested intents expanded.
        StringBuilder out = new StringBuilder("Intent { " + intent.toShortString(false, true, false, false) + " }");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            out.append(" extras {");
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                out.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? describe((Intent) value) : value);
            }
            out.append(" }");
        }
        return out.toString();
    }

    /** The activity's window with its open dialogs drawn over it, as a PNG. */
    void screenshot(File file) throws IOException {
        View activity = top().getWindow().getDecorView();
        // Sized to the activity's decor view. Precondition: an activity is on top and laid out,
        // since a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(activity.getWidth(), activity.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> windows = windows();
        Collections.reverse(windows);
        for (View window : windows) {
            canvas.save();
            // Each window is centred on the activity. For example, a 600x400 dialog over a
            // 1080x1920 activity is drawn at (240, 760).
            canvas.translate((activity.getWidth() - window.getWidth()) / 2f,
                    (activity.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
