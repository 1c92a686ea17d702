/*
 * Checks under Robolectric that measure fills an eight-slot int array for an Activity: window
 * height, decor height, cutout top, left, right and bottom, a window-insets cutout flag and a
 * status. Layout and a display cutout are arranged first, then single slots or the whole array are
 * compared. Debug logging is static state shared by every test, so each test may switch it on and
 * the @After hook always switches it off.
 */
package com.obvero.effectivesafearea;

import static com.obvero.effectivesafearea.EffectiveSafeAreaResolver.IDX_DECOR_HEIGHT;
import static com.obvero.effectivesafearea.EffectiveSafeAreaResolver.IDX_STATUS;
import static com.obvero.effectivesafearea.EffectiveSafeAreaResolver.IDX_WINDOW_HEIGHT;
import static com.obvero.effectivesafearea.EffectiveSafeAreaResolver.IDX_WINDOW_INSETS_HAS_CUTOUT;
import static com.obvero.effectivesafearea.EffectiveSafeAreaResolver.STATUS_ERROR;
import static com.obvero.effectivesafearea.EffectiveSafeAreaResolver.STATUS_NOT_READY;
import static com.obvero.effectivesafearea.EffectiveSafeAreaResolver.STATUS_OK;
import static com.obvero.effectivesafearea.EffectiveSafeAreaResolver.measure;
import static com.obvero.effectivesafearea.EffectiveSafeAreaResolver.setDebugLogging;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.InsetsState;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

/** A 411x891dp phone at xxhdpi: a window of 1233x2673 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class EffectiveSafeAreaResolverTest {

    /**
     * Must match the tag the resolver logs under, since the log assertions only see entries with
     * this tag.
     */
    private static final String TAG = "ObveroEffSafeArea";

    @After
    public void debugLoggingOff() {
        setDebugLogging(false);
    }

    /**
     * setup() runs the lifecycle through to a laid-out decor view, so decor height equals the 2673
     * px window.
     */
    private static Activity laidOutActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void measureFillsEverySlotForALaidOutActivity() {
        // The display cutout insets are given as left 11, top 120, right 22, bottom 33, so the
        // expected array reads 120, 11, 22, 33.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(new DisplayCutout(
                Insets.of(11, 120, 22, 33), null, new Rect(500, 0, 733, 120), null, null));

        assertArrayEquals(new int[]{2673, 2673, 120, 11, 22, 33, 0, STATUS_OK}, measure(laidOutActivity()));
    }

    @Test
    public void statusIsNotReadyBeforeLayoutAndErrorForNoActivity() {
        // create() alone leaves the decor view unmeasured, so the window height is already 2673
        // while the decor height is still 0.
        int[] beforeLayout = measure(Robolectric.buildActivity(Activity.class).create().get());
        assertEquals(STATUS_NOT_READY, beforeLayout[IDX_STATUS]);
        assertEquals(2673, beforeLayout[IDX_WINDOW_HEIGHT]);
        assertEquals(0, beforeLayout[IDX_DECOR_HEIGHT]);

        // A null Activity zeroes every measurement and reports only the error status.
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, STATUS_ERROR}, measure(null));
    }

    @Test
    public void windowInsetsFlagIsSetOnlyForACutoutWithANonZeroInset() {
        Activity activity = laidOutActivity();
        // With no cutout in the window insets the flag stays 0, even though measure still runs.
        assertEquals(0, measure(activity)[IDX_WINDOW_INSETS_HAS_CUTOUT]);

        InsetsState state = new InsetsState();
        state.setDisplayFrame(new Rect(0, 0, 1233, 2673));
        state.setDisplayCutout(new DisplayCutout(
                Insets.of(0, 0, 0, 24), null, null, null, new Rect(500, 2649, 733, 2673)));
        // Pushes a state with a 24 px bottom cutout through the insets controller, and idling the
        // main looper runs any posted work before measuring again.
        activity.getWindow().getDecorView().getViewRootImpl().getInsetsController().onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, measure(activity)[IDX_WINDOW_INSETS_HAS_CUTOUT]);
    }

    @Test
    public void debugLoggingLogsOneSnapshotPerMeasureOnlyWhileOn() {
        Activity activity = laidOutActivity();
        measure(activity);
        // Logging starts off, so a measure leaves no entry under the tag.
        assertTrue(ShadowLog.getLogsForTag(TAG).isEmpty());

        setDebugLogging(true);
        measure(activity);
        List<LogItem> logs = ShadowLog.getLogsForTag(TAG);
        assertEquals(1, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("measure() #"));
        // The log line also carries delta, windowH minus decorH, which the array does not hold:
        // 2673 − 2673 gives 0.
        assertTrue(logs.get(0).msg, logs.get(0).msg.endsWith("\n  result: windowH=2673 decorH=2673 delta=0"
                + " cutoutT=0 cutoutL=0 cutoutR=0 cutoutB=0 wiHasCutout=0 status=" + STATUS_OK));
    }

    @Test
    public void snapshotNumbersCountOnlyLoggedCalls() {
        setDebugLogging(true);
        measure(null);
        setDebugLogging(false);
        // This call is unlogged, so the two logged calls must still be numbered one apart.
        measure(null);
        setDebugLogging(true);
        measure(null);

        List<LogItem> logs = ShadowLog.getLogsForTag(TAG);
        assertEquals(2, logs.size());
        assertEquals(sequenceNumber(logs.get(0)) + 1, sequenceNumber(logs.get(1)));
    }

    private static int sequenceNumber(LogItem log) {
        int start = "measure() #".length();
        // Reads the digits between "measure() #" and the next space, for example 5 from "measure()
        // #5 ...".
        return Integer.parseInt(log.msg.substring(start, log.msg.indexOf(' ', start)));
    }
}
