/*
 * Measures raw safe-area inputs for an Activity and packs them into a fixed-length int array whose
 * slots are addressed by the IDX_* constants. measure is the public entry point. It optionally
 * builds a debug snapshot, delegates to measureInternal, and turns any Throwable into the all-zero
 * error result. measureInternal combines the window height, the decor height, a flag from the root
 * insets' cutout and the display cutout's four safe insets, then picks a status from the two
 * heights. The debug helpers only append text to a StringBuilder and never change the returned
 * array.
 */
package com.obvero.effectivesafearea;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 测量 safe area 相关原始数据，结果为长度 {@link #RESULT_LENGTH} 的 int 数组：
 * - window 总高：{@code WindowManager.getCurrentWindowMetrics().getBounds().height()}（API 30+）；
 *   fallback {@code Display.getRealSize(Point).y}
 * - decor 总高：{@code Window.getDecorView().getHeight()}
 * - cutout 四边 safe inset：{@link Display#getCutout()}（API 29+）
 * - rootWindowInsets 的 cutout 是否有非零 inset（API 28+）
 * - 状态码（STATUS_*）
 */
public final class EffectiveSafeAreaResolver {

    /**
     * Status values go into slot IDX_STATUS. NOT_READY means the decor height was not positive,
     * ERROR means the window height was not positive or measuring threw, and UNSUPPORTED means the
     * API level is below 28.
     */
    public static final int STATUS_OK          = 0;
    public static final int STATUS_NOT_READY   = 1;
    public static final int STATUS_UNSUPPORTED = 2;
    public static final int STATUS_ERROR       = 3;

    /**
     * Must stay one greater than the highest IDX_* value (7). The literal arrays in
     * measureInternal and errorResult also hold 8 entries with the status last, so adding a slot
     * means updating them as well.
     */
    public static final int RESULT_LENGTH = 8;
    public static final int IDX_WINDOW_HEIGHT         = 0;
    public static final int IDX_DECOR_HEIGHT          = 1;
    public static final int IDX_CUTOUT_TOP            = 2;
    public static final int IDX_CUTOUT_LEFT           = 3;
    public static final int IDX_CUTOUT_RIGHT          = 4;
    public static final int IDX_CUTOUT_BOTTOM         = 5;
    /** 1=rootWindowInsets.getDisplayCutout() 非 null 且有非零 inset。 */
    public static final int IDX_WINDOW_INSETS_HAS_CUTOUT = 6;  // 0=null/全零；1=命中
    public static final int IDX_STATUS                = 7;

    private static final String TAG = "ObveroEffSafeArea";

    /**
     * Volatile, so a change made on one thread is seen by measure on another thread without
     * locking.
     */
    private static volatile boolean sDebugLogging = false;
    /**
     * Incremented only while debug logging is on, so sequence numbers count logged calls, not all
     * calls.
     */
    private static final AtomicInteger sCallSeq = new AtomicInteger();

    private EffectiveSafeAreaResolver() {
    }

    /** debug 时每次 measure 打印完整环境快照。 */
    public static void setDebugLogging(boolean on) {
        sDebugLogging = on;
    }

    /**
     * Never throws: every Throwable from measureInternal is logged and replaced by errorResult.
     * The returned array always has RESULT_LENGTH entries.
     */
    public static int[] measure(Activity activity) {
        StringBuilder sb = null;
        if (sDebugLogging) {
            int seq = sCallSeq.incrementAndGet();
            // 每次 measure 的完整环境快照
            sb = new StringBuilder(1024)
                    .append("measure() #").append(seq)
                    .append(" t=").append(System.currentTimeMillis())
                    .append(" pid=").append(android.os.Process.myPid())
                    .append("\n  device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                    .append(" / Android ").append(Build.VERSION.RELEASE)
                    .append(" (API ").append(Build.VERSION.SDK_INT).append(")")
                    .append(" / build ").append(Build.DISPLAY);
            // The environment is appended before measuring, so the snapshot still exists and gets
            // logged when measureInternal throws.
            appendEnvironmentDebug(sb, activity);
        }
        try {
            int[] result = measureInternal(activity);
            if (sb != null) {
                // The logged values are the clamped ones from the array; delta is windowH minus
                // decorH, e.g. 2400 - 2340 gives delta=60.
                sb.append("\n  result:")
                        .append(" windowH=").append(result[IDX_WINDOW_HEIGHT])
                        .append(" decorH=").append(result[IDX_DECOR_HEIGHT])
                        .append(" delta=").append(result[IDX_WINDOW_HEIGHT] - result[IDX_DECOR_HEIGHT])
                        .append(" cutoutT=").append(result[IDX_CUTOUT_TOP])
                        .append(" cutoutL=").append(result[IDX_CUTOUT_LEFT])
                        .append(" cutoutR=").append(result[IDX_CUTOUT_RIGHT])
                        .append(" cutoutB=").append(result[IDX_CUTOUT_BOTTOM])
                        .append(" wiHasCutout=").append(result[IDX_WINDOW_INSETS_HAS_CUTOUT])
                        .append(" status=").append(result[IDX_STATUS]);
                Log.i(TAG, sb.toString());
            }
            return result;
        } catch (Throwable t) {
            // On failure the partial snapshot is logged first, then the exception is logged
            // separately at error level.
            if (sb != null) Log.i(TAG, sb.toString());
            Log.e(TAG, "measure() failed", t);
            return errorResult();
        }
    }

    // --- internal ---

    private static int[] measureInternal(Activity activity) {
        // A null activity gets the error status instead of a NullPointerException.
        if (activity == null) return errorResult();
        // DisplayCutout 需 API 28+，更低版本直接返回 UNSUPPORTED。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Below API 28 nothing is measured; the array has the same shape as errorResult, with
            // only the status differing.
            return new int[]{0, 0, 0, 0, 0, 0, 0, STATUS_UNSUPPORTED};
        }

        // The raw values are kept for the status decision below, and only clamped copies go into
        // the array. A failed window read of -1 is stored as 0 but still leads to STATUS_ERROR.
        int windowH = getWindowHeightPx(activity);
        int decorH  = getDecorHeightPx(activity);

        int[] result = new int[RESULT_LENGTH];
        result[IDX_WINDOW_HEIGHT] = Math.max(0, windowH);
        result[IDX_DECOR_HEIGHT]  = Math.max(0, decorH);

        // rootWindowInsets 的 cutout 只用来判断是否有非零 inset
        try {
            View decor = activity.getWindow().getDecorView();
            WindowInsets rootInsets = decor.getRootWindowInsets();
            if (rootInsets != null) {
                DisplayCutout cutout = rootInsets.getDisplayCutout();
                if (cutout != null) {
                    // The OR of the four insets is zero only when all four are zero. For example
                    // 0|0|0|0 gives 0, while 96|0|0|0 gives 1. The inset values themselves are not
                    // stored, only this flag.
                    result[IDX_WINDOW_INSETS_HAS_CUTOUT] = (cutout.getSafeInsetTop()
                            | cutout.getSafeInsetLeft()
                            | cutout.getSafeInsetRight()
                            | cutout.getSafeInsetBottom()) != 0 ? 1 : 0;
                }
            }
        } catch (Throwable ignored) {
            // 保持 0
        }

        // SDK 29+ 用 Display.getCutout() 取四边 safe inset
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Any failure here, or a null display or cutout, leaves all four cutout slots at 0
            // without changing the status.
            try {
                Display display = activity.getDisplay();
                if (display != null) {
                    DisplayCutout disp = display.getCutout();
                    if (disp != null) {
                        // Negative insets are clamped to 0, so the slots are never negative.
                        result[IDX_CUTOUT_TOP]    = Math.max(0, disp.getSafeInsetTop());
                        result[IDX_CUTOUT_LEFT]   = Math.max(0, disp.getSafeInsetLeft());
                        result[IDX_CUTOUT_RIGHT]  = Math.max(0, disp.getSafeInsetRight());
                        result[IDX_CUTOUT_BOTTOM] = Math.max(0, disp.getSafeInsetBottom());
                    }
                }
            } catch (Throwable ignored) {
                // 保持 0
            }
        }

        // The decor check comes first, so when both heights are non-positive the status is
        // NOT_READY rather than ERROR. For NOT_READY and ERROR the cutout slots and flag are still
        // filled in.
        if (decorH <= 0) {
            result[IDX_STATUS] = STATUS_NOT_READY;
            return result;
        }
        if (windowH <= 0) {
            result[IDX_STATUS] = STATUS_ERROR;
            return result;
        }
        result[IDX_STATUS] = STATUS_OK;
        return result;
    }

    /**
     * A new array is built on each call, so a caller that changes its copy cannot affect later
     * results.
     */
    private static int[] errorResult() {
        return new int[]{0, 0, 0, 0, 0, 0, 0, STATUS_ERROR};
    }

    /**
     * 当前窗口配置下的高度（像素）：API 30+ 用 current WindowMetrics（不是 maximum），
     * 更低版本用 Display.getRealSize；失败返回 -1。
     */
    private static int getWindowHeightPx(Activity activity) {
        // On API 30+ this uses the current window bounds. Older versions use the display's real
        // size, which covers the whole display rather than the window's own bounds. Any failure
        // yields -1.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics m = activity.getWindowManager().getCurrentWindowMetrics();
                return m.getBounds().height();
            }
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            return size.y;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * getHeight is 0 before the decor has been laid out. A failure also yields 0, which
     * measureInternal reports as NOT_READY rather than ERROR.
     */
    private static int getDecorHeightPx(Activity activity) {
        try {
            return activity.getWindow().getDecorView().getHeight();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * debug 日志：把所有能拿到的 API 观测值全量 dump
     * （window 属性 / decor / content / config / WindowMetrics / Display / insets / cutout rect）。
     */
    private static void appendEnvironmentDebug(StringBuilder sb, Activity activity) {
        // Each section has its own try, so a failure in one is written as an ERROR line and the
        // following sections still run.
        if (activity == null) { sb.append("\n  activity=null"); return; }
        try {
            Window win = activity.getWindow();
            if (win != null) {
                WindowManager.LayoutParams lp = win.getAttributes();
                sb.append("\n  window: layoutInDisplayCutoutMode=");
                // layoutInDisplayCutoutMode exists only from API 28, so older versions print n/a.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    sb.append(cutoutModeName(lp.layoutInDisplayCutoutMode));
                } else {
                    sb.append("n/a");
                }
                sb.append(" flags=0x").append(Integer.toHexString(lp.flags))
                  .append(" softInputMode=0x").append(Integer.toHexString(lp.softInputMode));
            }
        } catch (Throwable t) { sb.append("\n  window: ERROR ").append(t); }
        try {
            View decor = activity.getWindow().getDecorView();
            sb.append("\n  decorView: w=").append(decor.getWidth())
              .append(" h=").append(decor.getHeight())
              .append(" attached=").append(decor.isAttachedToWindow());
            sb.append(" sysUiVisibility=0x").append(Integer.toHexString(decor.getSystemUiVisibility()));
        } catch (Throwable t) { sb.append("\n  decorView: ERROR ").append(t); }
        try {
            View contentView = activity.findViewById(android.R.id.content);
            if (contentView != null) {
                sb.append("\n  contentView: w=").append(contentView.getWidth())
                  .append(" h=").append(contentView.getHeight())
                  .append(" padTop=").append(contentView.getPaddingTop())
                  .append(" padBottom=").append(contentView.getPaddingBottom());
            }
        } catch (Throwable t) { sb.append("\n  contentView: ERROR ").append(t); }
        try {
            Configuration cfg = activity.getResources().getConfiguration();
            sb.append("\n  config: orientation=").append(cfg.orientation)
              .append(" screenWidthDp=").append(cfg.screenWidthDp)
              .append(" screenHeightDp=").append(cfg.screenHeightDp)
              .append(" densityDpi=").append(cfg.densityDpi);
        } catch (Throwable t) { sb.append("\n  config: ERROR ").append(t); }

        // Logs both current and maximum metrics. A large dh indicates a window smaller than its
        // maximum, e.g. a maximum height of 2400 and a current height of 1200 give dh=1200.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowManager wm = activity.getWindowManager();
                WindowMetrics cur = wm.getCurrentWindowMetrics();
                WindowMetrics max = wm.getMaximumWindowMetrics();
                Rect cb = cur.getBounds();
                Rect mb = max.getBounds();
                sb.append("\n  WindowMetrics.current: bounds=").append(cb)
                  .append(" w=").append(cb.width()).append(" h=").append(cb.height());
                sb.append("\n  WindowMetrics.maximum: bounds=").append(mb)
                  .append(" w=").append(mb.width()).append(" h=").append(mb.height());
                sb.append("\n  WindowMetrics delta: dw=").append(mb.width() - cb.width())
                  .append(" dh=").append(mb.height() - cb.height());
            } catch (Throwable t) { sb.append("\n  WindowMetrics: ERROR ").append(t); }
        }

        // Uses getDefaultDisplay here, while the cutout section below uses activity.getDisplay(),
        // so the two sections may describe different Display objects.
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (display != null) {
                Point rs = new Point();
                display.getRealSize(rs);
                DisplayMetrics rm = new DisplayMetrics();
                display.getRealMetrics(rm);
                sb.append("\n  Display.realSize: x=").append(rs.x).append(" y=").append(rs.y);
                sb.append("\n  Display.realMetrics: w=").append(rm.widthPixels)
                  .append(" h=").append(rm.heightPixels)
                  .append(" densityDpi=").append(rm.densityDpi)
                  .append(" rotation=").append(display.getRotation());
                Display.Mode curMode = display.getMode();
                sb.append("\n  Display.mode: physW=").append(curMode.getPhysicalWidth())
                  .append(" physH=").append(curMode.getPhysicalHeight())
                  .append(" refresh=").append(curMode.getRefreshRate());
            }
        } catch (Throwable t) { sb.append("\n  Display: ERROR ").append(t); }

        try {
            View decor = activity.getWindow().getDecorView();
            WindowInsets ins = decor.getRootWindowInsets();
            if (ins == null) {
                sb.append("\n  rootWindowInsets: null");
            } else {
                // Per-type insets are logged only on API 30+. On API 28–29 with non-null insets,
                // this section appends nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    appendInsetType(sb, ins, WindowInsets.Type.statusBars(), "statusBars");
                    appendInsetType(sb, ins, WindowInsets.Type.navigationBars(), "navigationBars");
                    appendInsetType(sb, ins, WindowInsets.Type.systemBars(), "systemBars");
                    appendInsetType(sb, ins, WindowInsets.Type.captionBar(), "captionBar");
                    appendInsetType(sb, ins, WindowInsets.Type.displayCutout(), "displayCutout");
                    appendInsetType(sb, ins, WindowInsets.Type.mandatorySystemGestures(), "mandatorySystemGestures");
                    appendInsetType(sb, ins, WindowInsets.Type.tappableElement(), "tappableElement");
                    // ignoringVisibility 变体：不管 bar 当前是否可见都给出 inset，便于和 getInsets 对比
                    appendInsetTypeIgnoringVisibility(sb, ins, WindowInsets.Type.statusBars(), "statusBars(ignVis)");
                    appendInsetTypeIgnoringVisibility(sb, ins, WindowInsets.Type.systemBars(), "systemBars(ignVis)");
                    DisplayCutout cutout = ins.getDisplayCutout();
                    sb.append("\n  WindowInsets.getDisplayCutout(): ");
                    appendCutoutDebug(sb, cutout);
                }
            }
        } catch (Throwable t) { sb.append("\n  windowInsets: ERROR ").append(t); }

        // This section logs Display.getCutout, the same source measureInternal uses for the four
        // cutout slots, so it can be compared with the WindowInsets cutout line above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Display display = activity.getDisplay();
                if (display != null) {
                    DisplayCutout cutout = display.getCutout();
                    sb.append("\n  Display.getCutout(): ");
                    appendCutoutDebug(sb, cutout);
                }
            } catch (Throwable t) { sb.append("\n  Display.getCutout: ERROR ").append(t); }
        }
    }

    /**
     * A null cutout prints the word null, so the caller's label line is always completed.
     */
    private static void appendCutoutDebug(StringBuilder sb, DisplayCutout c) {
        if (c == null) {
            sb.append("null");
            return;
        }
        sb.append("safeInsets T=").append(c.getSafeInsetTop())
          .append(" L=").append(c.getSafeInsetLeft())
          .append(" R=").append(c.getSafeInsetRight())
          .append(" B=").append(c.getSafeInsetBottom());
        // Bounding rects are read in their own try, so the safe insets already appended stay in
        // the line when this call throws.
        try {
            List<Rect> rs = c.getBoundingRects();
            sb.append(" rects=").append(rs.size());
            for (int i = 0; i < rs.size(); i++) {
                Rect r = rs.get(i);
                sb.append(" [").append(i).append("](L=").append(r.left)
                  .append(",T=").append(r.top)
                  .append(",R=").append(r.right)
                  .append(",B=").append(r.bottom)
                  .append(",w=").append(r.width())
                  .append(",h=").append(r.height())
                  .append(')');
            }
        } catch (Throwable t) {
            // getBoundingRects 可能抛异常；只记到 debug 行。
            sb.append(" (rects threw: ").append(t.getClass().getSimpleName()).append(')');
        }
    }

    private static void appendInsetType(StringBuilder sb, WindowInsets ins, int type, String label) {
        // The caller's check is repeated here, so this method stays safe if it is called from
        // another place on API 28–29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            Insets i = ins.getInsets(type);
            sb.append("\n  insets.").append(label).append(": T=").append(i.top)
              .append(" L=").append(i.left)
              .append(" R=").append(i.right)
              .append(" B=").append(i.bottom);
        } catch (Throwable t) {
            sb.append("\n  insets.").append(label).append(": ERROR ").append(t);
        }
    }

    private static void appendInsetTypeIgnoringVisibility(StringBuilder sb, WindowInsets ins, int type, String label) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            // Same output format as appendInsetType; only the call to getInsetsIgnoringVisibility
            // differs, and the labels tell the two apart.
            Insets i = ins.getInsetsIgnoringVisibility(type);
            sb.append("\n  insets.").append(label).append(": T=").append(i.top)
              .append(" L=").append(i.left)
              .append(" R=").append(i.right)
              .append(" B=").append(i.bottom);
        } catch (Throwable t) {
            sb.append("\n  insets.").append(label).append(": ERROR ").append(t);
        }
    }

    /**
     * Maps the four known cutout modes to readable names, with the raw number in parentheses.
     */
    private static String cutoutModeName(int mode) {
        switch (mode) {
            case WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT: return "DEFAULT(0)";
            case WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES: return "SHORT_EDGES(1)";
            case WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER: return "NEVER(2)";
            case WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS: return "ALWAYS(3)";
            // Unknown mode values are printed with their raw number rather than dropped.
            default: return "UNKNOWN(" + mode + ")";
        }
    }
}
