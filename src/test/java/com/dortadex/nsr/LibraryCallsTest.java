/*
 * Exercises three classes in the app's own packages. MaterialCheckBox should take a theme tint
 * only when useMaterialThemeColors is true and no buttonTint is given. SignInPrefs should be one
 * instance backed by the "com.google.android.gms.signin" preferences. LifecycleCallbackTask should
 * replay lifecycle calls onto a LifecycleCallback up to the level stored in a LifecycleState or
 * FragmentState.
 */
package com.dortadex.nsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.lifecycle.FragmentState;
import app.lifecycle.LifecycleCallbackTask;
import app.lifecycle.LifecycleState;
import app.signin.SignInPrefs;
import app.ui.checkbox.MaterialCheckBox;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest extends AppTestSupport {

    /**
     * attrs are label/value pairs and only the values are used: the first pair sets
     * useMaterialThemeColors and any later pair sets buttonTint. The box is added to the
     * activity's content view so that it is attached.
     */
    private static MaterialCheckBox attach(Activity a, String... attrs) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet();
        for (int i = 0; i < attrs.length; i += 2) b.addAttribute(i == 0 ? R.attr.useMaterialThemeColors : R.attr.buttonTint, attrs[i + 1]);
        MaterialCheckBox box = new MaterialCheckBox(a, b.build());
        ((FrameLayout) a.findViewById(android.R.id.content)).addView(box);
        return box;
    }

    @Test
    public void materialCheckBoxTakesThemeColoursOnlyWithoutTint() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // With theme colours on and no tint, the box builds its own tintList and uses it as its
        // button tint. With theme colours off there is no tint, and an explicit buttonTint leaves
        // tintList null and keeps the red.
        MaterialCheckBox themed = attach(a, "use", "true");
        assertNotNull(themed.tintList);
        assertSame(themed.tintList, themed.getButtonTintList());
        assertNull(attach(a, "use", "false").getButtonTintList());
        MaterialCheckBox tinted = attach(a, "use", "true", "tint", "#ff0000");
        assertNull(tinted.tintList);
        assertEquals(Color.RED, tinted.getButtonTintList().getDefaultColor());
        ColorStateList own = themed.tintList;
        themed.setUseMaterialThemeColors(false);
        assertNull(themed.getButtonTintList());
        // Turning theme colours off and back on reuses the same ColorStateList instance rather
        // than building a new one.
        themed.setUseMaterialThemeColors(true);
        assertSame(own, themed.getButtonTintList());
    }

    @Test
    public void signInPrefsIsOneSharedInstance() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SignInPrefs prefs = SignInPrefs.getInstance(a);
        // Asking with an Activity and then with the Application returns the same object.
        assertSame(prefs, SignInPrefs.getInstance(app));
        prefs.prefs.edit().putString("k", "v").commit();
        assertEquals("v", app.getSharedPreferences("com.google.android.gms.signin", 0).getString("k", null));
    }

    /**
     * Records the order of the callbacks it overrides; any other callback the task makes leaves no
     * entry. It is built with a null host.
     */
    static final class Recorder extends LifecycleCallback {
        final List<String> calls = new ArrayList<>();

        Recorder() {
            super(null);
        }

        @Override
        public void onCreate(Bundle b) {
            calls.add("create:" + (b == null ? null : b.getString("x")));
        }

        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onResume() {
            calls.add("resume");
        }

        @Override
        public void onStop() {
            calls.add("stop");
        }
    }

    @Test
    public void lifecycleCallbackTaskReplaysUpToStoredLevel() {
        Bundle inner = new Bundle();
        inner.putString("x", "saved");
        Bundle saved = new Bundle();
        saved.putBundle("key", inner);
        String[] all = {"create:saved", "start", "resume", "stop"};
        // Level n expects the first min(n, 4) calls. For example, level 2 gives create and start,
        // level 0 gives nothing, and levels 4 and 5 both give all four entries, since nothing past
        // onStop is recorded.
        for (int level = 0; level <= 5; level++) {
            LifecycleState ls = new LifecycleState();
            ls.state = level;
            ls.savedState = saved;
            Recorder r = new Recorder();
            // The LifecycleState with last argument 0 passes the bundle stored under "key" to
            // onCreate, so the first entry is "create:saved".
            new LifecycleCallbackTask(ls, r, "key", 0).run();
            assertEquals(List.of(all).subList(0, Math.min(level, 4)), r.calls);

            FragmentState fs = new FragmentState();
            fs.state = level;
            Recorder rf = new Recorder();
            // This FragmentState has no saved bundle set, so onCreate receives null and the first
            // entry becomes "create:null".
            new LifecycleCallbackTask(fs, rf, "key", 1).run();
            List<String> expected = new ArrayList<>(List.of(all).subList(0, Math.min(level, 4)));
            if (level > 0) expected.set(0, "create:null");
            assertEquals(expected, rf.calls);
        }
    }
}
