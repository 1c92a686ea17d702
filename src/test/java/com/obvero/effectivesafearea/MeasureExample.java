package com.obvero.effectivesafearea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, with Robolectric standing in for the device: a phone with a notch, a laid-out
 * Activity, debug logging on, one measure. Run with {@code mvn -B test -Dtest=MeasureExample}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class MeasureExample {

    @Test
    public void measure() {
        ShadowLog.stream = System.out;
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(new DisplayCutout(
                Insets.of(0, 120, 0, 0), null, new Rect(500, 0, 733, 120), null, null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        EffectiveSafeAreaResolver.setDebugLogging(true);
        int[] result = EffectiveSafeAreaResolver.measure(activity);
        System.out.println("measure() = " + Arrays.toString(result));
    }
}
