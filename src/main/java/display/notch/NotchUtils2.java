/*
 * Measures the screen area a notch occupies and returns it as DisplayMargins. getNotchInfo picks
 * the source by platform level: from level 28 it uses the decor view's DisplayCutout safe insets.
 * On levels 26 and 27 the lowercased Build.BRAND selects a vendor probe, and if that probe reports
 * a notch, the matching vendor size getter runs. Below 26 it returns all-zero margins. Vendor
 * probes use reflection, system properties or system features and swallow failures as false, so an
 * unsupported device yields zeros rather than an exception.
 */
package display.notch;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Method;

public class NotchUtils2 {
    
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 to round to the nearest pixel: 27 dp at density 3.0 gives 81.5, which truncates
        // to 81 px.
        return (int) (dp * scale + 0.5f);
    }
    
    /**
     * 获取刘海区信息
     */
    public static DisplayMargins getNotchInfo(Activity act) {
        // A null activity is the only case that returns null; every other path returns a margins
        // object.
        if (act == null) return null;
        int currentAPIVersion = android.os.Build.VERSION.SDK_INT;
        DisplayMargins ds = null;
        if (currentAPIVersion >= 28) {
            ds = getNotchInfoFromCutout(act);
        } else if (currentAPIVersion >= 26) {
            String brand = android.os.Build.BRAND.toLowerCase();
            // Preset to zeros so an unmatched brand, or a probe that finds no notch, still returns
            // margins.
            ds = new DisplayMargins();
            switch (brand) {
                case "huawei":
                    if (hasHuaweiNotch(act)) {
                        ds = getHuaweiNotchInfo(act);
                    }
                    break;
                case "xiaomi":
                    if (hasXiaomiNotch(act)) {
                        ds = getXiaomiNotchInfo(act);
                    }
                    break;
                case "oppo":
                    if (hasOppoNotch(act)) {
                        ds = getOppoNotchInfo(act);
                    }

                    break;
                case "vivo":
                    if (hasVivoNotch(act)) {
                        ds = getVivoNotchInfo(act);
                    }
                    break;
                default:
                    
                    break;
            }
        } else {
            ds = new DisplayMargins();
        }
        return ds;
    }
    
    public static boolean hasMetaDataFlag(Activity activity, String key) {
        if (activity == null) return false;
        boolean hasFlag = false;
        try {
            PackageManager manager = activity.getPackageManager();
            // Reads application-level manifest meta-data; a missing key or a null bundle leaves
            // the flag false.
            ApplicationInfo info = manager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                hasFlag = metaData.getBoolean(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return hasFlag;
    }
    
    
    //获取刘海屏的信息DisplayCutout
    private static DisplayMargins getNotchInfoFromCutout(Activity act) {
        DisplayMargins ds = new DisplayMargins();
        View decorView = act.getWindow().getDecorView();
        if (decorView != null) {
            // getRootWindowInsets returns null until the view is attached, so calling this before
            // the window is shown gives zero insets.
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    ds.setTop(displayCutout.getSafeInsetTop());
                    ds.setBottom(displayCutout.getSafeInsetBottom());
                    ds.setLeft(displayCutout.getSafeInsetLeft());
                    ds.setRight(displayCutout.getSafeInsetRight());
                    // Status 0 marks margins taken from a real cutout; every other path keeps the
                    // default 1.
                    ds.setNotchStatus(0);
                }
            }
        }
        return ds;
    }
    
    /**
     * 华为手机
     * 通过反射 HwNotchSizeUtil.getNotchSize 获取刘海大小，
     * 第二个元素是高度，仅在 meta-data android.notch_support 为 true 时写入 top。
     */
    public static DisplayMargins getHuaweiNotchInfo(Activity act) {
        DisplayMargins ds = new DisplayMargins();
        //获取到华为刘海屏的大小
        int[] notchSize = new int[]{0, 0};
        try {
            ClassLoader cl = act.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            notchSize = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            if (hasMetaDataFlag(act, "android.notch_support")) {
                ds.setTop(notchSize[1]);
            }
            return ds;
        } catch (NoSuchMethodException e) {
            if (hasMetaDataFlag(act, "android.notch_support")) {
                ds.setTop(notchSize[1]);
            }
            return ds;
        } catch (Throwable e) {
            if (hasMetaDataFlag(act, "android.notch_support")) {
                ds.setTop(notchSize[1]);
            }
            return ds;
        }
        // Top is written only when the app declares android.notch_support true in its meta-data;
        // otherwise the margins stay zero.
        if (hasMetaDataFlag(act, "android.notch_support")) {
            ds.setTop(notchSize[1]);
        }
        return ds;
    }
    
    /**
     * 小米手机
     */
    public static DisplayMargins getXiaomiNotchInfo(Activity act) {
        DisplayMargins ds = new DisplayMargins();
        try {
            int resourceId = act.getResources().getIdentifier("notch_height", "dimen", "android");
            // Height needs both the system dimen notch_height and the app's notch.config meta-data
            // flag.
            if (resourceId > 0 && hasMetaDataFlag(act, "notch.config")) {
                int height = act.getResources().getDimensionPixelSize(resourceId);
                ds.setTop(height);
            }
            // The notch width goes into left; a failure in either lookup is printed, and whatever
            // was already set is returned.
            int widthId = act.getResources().getIdentifier("notch_width", "dimen", "android");
            if (resourceId > 0) {
                int width = act.getResources().getDimensionPixelSize(widthId);
                ds.setLeft(width);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ds;
    }
    
    /**
     * OPPO 手机，刘海高度固定为 80
     */
    public static DisplayMargins getOppoNotchInfo(Activity act) {
        DisplayMargins ds = new DisplayMargins();
        if (hasOppoNotch(act)) {
            // A raw 80 px, not scaled by density; calling this directly on a device without the
            // OPPO feature returns zeros because the probe is repeated.
            ds.setTop(80);
        }
        return ds;
    }
    
    /**
     * vivo 手机，刘海高度固定为 27dp
     */
    public static DisplayMargins getVivoNotchInfo(Activity act) {
        DisplayMargins ds = new DisplayMargins();
        if (hasVivoNotch(act)) {
            // Unlike the OPPO value, this is converted from dp, so it scales with density.
            ds.setTop(dpToPx(act, 27));
        }
        return ds;
    }
    
    /**
     * 判断是否有华为刘海屏
     *
     * @param context 上下文信息
     */
    public static boolean hasHuaweiNotch(Context context) {
        boolean ret = false;
        try {
            //获取到类加载器
            ClassLoader cl = context.getClassLoader();
            //从指定的包中获取到类中HwNotchSizeUtil
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            //通过对象信息的获取反射调用到函数 并通过invoke进行调用
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // Any Throwable, including a class missing on other vendors' devices, is swallowed and
            // reported as no notch.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Throwable e) {
        }
        return ret;
    }
    
    /**
     * 判断是否有小米刘海屏
     */
    public static boolean hasXiaomiNotch(Activity activity) {
        int result = 0;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method getInt = c.getDeclaredMethod("getInt", String.class, int.class);
            // SystemProperties is reached by reflection; only a value of exactly 1 counts as a
            // notch, and 0 is the fallback when the property is unset.
            result = (Integer) getInt.invoke(null, "ro.miui.notch", 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result == 1;
    }
    
    /**
     * 判断是否 OPPO 刘海屏
     */
    public static boolean hasOppoNotch(Activity activity) {
        boolean result = false;
        try {
            // Asks the package manager for a vendor system feature; the result is false on other
            // devices or on error.
            result = activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 判断是否有vivo刘海屏
     */
    public static boolean hasVivoNotch(Activity context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", int.class);
            // FtFeature.isFeatureSupport is called reflectively with a fixed feature code; any
            // Exception leaves the result false.
            ret = (boolean) get.invoke(ftFeature, 0x00000020);
        } catch (Exception e) {
        }
        return ret;
    }
    
}
