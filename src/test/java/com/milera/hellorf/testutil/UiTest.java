/*
 * Test helpers that run the main looper while polling, start the activities that screens ask for,
 * and read the visible text views of a window. waitFor is the single loop every wait here builds
 * on, with a 10-second limit unless the caller passes one. The text helpers share one walk of the
 * visible views, and startNext hands each recorded intent to start.
 */
package com.milera.hellorf.testutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.TextView;

import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared helpers for tests through the real screens. The main looper is paused: every wait runs
 * what is due on it and moves its clock on with the real time passed, so that work posted from
 * background threads and delayed posts both land.
 */
public final class UiTest {

    private UiTest() {
    }

    /**
     * Returns true once the condition holds, or false after ms of real time; exceptions from the
     * condition pass through. Each pass idles the looper, then checks, so the condition is tried
     * once more on the pass that reaches the deadline, and a limit of 0 gives exactly one pass.
     */
    public static boolean waitFor(@NonNull Callable<Boolean> condition, long ms) throws Exception {
        long start = System.nanoTime();
        long passed = 0;
        while (true) {
            long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            // A step is capped so that screens redrawing every frame cannot outrun the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(now - passed, 100), TimeUnit.MILLISECONDS);
            passed = now;
            if (condition.call()) {
                return true;
            }
            if (now >= ms) {
                return false;
            }
            // Leaves background threads time to finish and post before the next pass.
            Thread.sleep(10);
        }
    }

    public static void waitUntil(@NonNull Callable<Boolean> condition, long ms) throws Exception {
        if (!waitFor(condition, ms)) {
            throw new AssertionError("timed out after " + ms + " ms");
        }
    }

    /**
     * The condition never holds, so this only runs the looper for ms of real time and drops the
     * false result.
     */
    public static void settle(long ms) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, ms);
    }

    /**
     * Builds the activity the intent resolves to through its whole start and makes its window visible.
     */
    @NonNull
    public static Activity start(@NonNull Intent intent) throws Exception {
        ComponentName name = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        // Thrown when the package manager resolves no activity for the intent.
        if (name == null) {
            throw new AssertionError("no activity for " + intent);
        }
        Activity activity = Robolectric.buildActivity(Class.forName(name.getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        ((ViewRootImpl) activity.getWindow().getDecorView().getViewRootImpl()).dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Starts the next activity that was asked for (Robolectric only records the intent), or null.
     */
    @Nullable
    public static Activity startNext(@NonNull Activity from) throws Exception {
        // Taking the intent removes it from the recorded list, so each one is started once; unlike
        // nextStarted, this does not wait.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    public static void waitShowing(@NonNull final Activity activity, @NonNull final String... texts) throws Exception {
        boolean shown = waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All texts must be shown together, each equal to one whole view's text or
                // bracketed hint, so a view reading "A B" does not count for "A".
                return showing(activity).containsAll(Arrays.asList(texts));
            }
        }, 10000);
        if (!shown) {
            throw new AssertionError(showing(activity) + " lacks " + Arrays.asList(texts));
        }
    }

    /**
     * Waits until the activity has asked for another one and returns that intent.
     */
    @NonNull
    public static Intent nextStarted(@NonNull final Activity from) throws Exception {
        if (!waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        }, 10000)) {
            throw new AssertionError("no screen opened, last toast: " + ShadowToast.getTextOfLatestToast());
        }
        return shadowOf(from).getNextStartedActivity();
    }

    public static void waitFinishing(@NonNull final Activity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }, 10000);
    }

    /**
     * The view with the id once the screen's content is shown.
     */
    @NonNull
    public static <T extends View> T view(@NonNull final Activity activity, final int id) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id) != null;
            }
        }, 10000);
        // T is not checked here; a wrong type fails with ClassCastException where the caller uses
        // the result.
        return activity.findViewById(id);
    }

    public static void type(@NonNull Activity activity, int id, @NonNull String text) throws Exception {
        UiTest.<TextView>view(activity, id).setText(text);
    }

    /**
     * The message the validator throws, or null when it passes.
     */
    @Nullable
    public static String messageOf(@NonNull Validator validator) {
        // Only ValidatorException becomes a message; any other exception reaches the caller.
        try {
            validator.validateOrThrow();
            return null;
        } catch (ValidatorException e) {
            return e.getMessage();
        }
    }

    /**
     * The texts of the visible text views (buttons and edit texts too); an empty one gives its hint in [].
     */
    @NonNull
    public static List<String> texts(@NonNull View root) {
        List<String> texts = new ArrayList<>();
        // Texts come parent before children in child order; a view with neither text nor hint adds
        // nothing, and an empty one hinted Name adds [Name].
        for (TextView view : textViews(root, new ArrayList<TextView>())) {
            if (!TextUtils.isEmpty(view.getText())) {
                texts.add(view.getText().toString());
            } else if (!TextUtils.isEmpty(view.getHint())) {
                texts.add("[" + view.getHint() + "]");
            }
        }
        return texts;
    }

    @NonNull
    public static List<String> showing(@NonNull Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    @NonNull
    public static TextView withText(@NonNull Activity activity, @NonNull String text) {
        for (TextView view : textViews(activity.getWindow().getDecorView(), new ArrayList<TextView>())) {
            // Matches the whole text exactly and returns the first such view in tree order; hints
            // never match.
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no \"" + text + "\" in " + showing(activity));
    }

    public static void screenshot(@NonNull Activity activity, @NonNull File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The window must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The first draw may set off work that changes the screen. A second of looper time lets it
        // land, and the bitmap is cleared to transparent so that only the second drawing is saved.
        settle(1000);
        bitmap.eraseColor(0);
        decor.draw(new Canvas(bitmap));
        // Going through the absolute file gives a bare file name a parent directory. The result of
        // mkdirs is not checked, so a failure shows up when the stream opens.
        png.getAbsoluteFile().getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * Collects into out and returns it; a view that is not VISIBLE is skipped along with
     * everything under it.
     */
    private static List<TextView> textViews(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                textViews(group.getChildAt(i), out);
            }
        }
        return out;
    }
}
