/*
 * Runtime environment checks for the app: they detect an attached debugger, emulator hints, root
 * indicators and enabled USB debugging, and react by showing dialogs or ending the process.
 * performSecurityCheck runs the root check and then the debugger check once, while startMonitoring
 * polls for a debugger every three seconds on the main looper. Dialog buttons and delayed actions
 * go through ActivityClickListener and ActivityRunnable, which call back into the static methods
 * here by action code. Debuggable builds skip both entry points via AntiDebugKt.isDebugBuild. The
 * class holds no state apart from the INSTANCE singleton.
 */
package com.obvonor.clash.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class AntiDebug {

    /**
     * Singleton used by performSecurityCheck and the monitoring runnable; the private constructor
     * leaves it as the only instance.
     */
    public static final AntiDebug INSTANCE = new AntiDebug();
    private static final String TAG = "AntiDebug";

    private AntiDebug() {
    }

    /**
     * Finishes this activity and those below it in the task, then kills the app's own process;
     * reached from ActivityRunnable action 0 five seconds after the security alert.
     */
    public static final void killApp(Activity activity) {
        activity.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Does the same teardown as killApp, but takes the OnClickListener parameter shape so the
     * alert's exit button can call it; dialog and which are ignored.
     */
    public static final void onSecurityExit(Activity activity, DialogInterface dialog, int which) {
        activity.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public final boolean isDebuggerAttached() {
        // waitingForDebugger also covers the state where the app is paused waiting for a debugger,
        // before isDebuggerConnected turns true.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    /**
     * Returns true at the first Build field that matches an emulator marker, with case-sensitive
     * matching throughout; startMonitoring only logs the result.
     */
    public final boolean isEmulator() {
        String fingerprint = Build.FINGERPRINT;
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")) {
            return true;
        }
        String model = Build.MODEL;
        if (StringsKt.contains(model, "google_sdk", false) || StringsKt.contains(model, "Emulator", false) || StringsKt.contains(model, "Android SDK built for x86", false)) {
            return true;
        }
        if (StringsKt.contains(Build.MANUFACTURER, "Genymotion", false)) {
            return true;
        }
        // Brand and device must both start with generic; either one alone does not match.
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            return true;
        }
        if ("google_sdk".equals(Build.PRODUCT)) {
            return true;
        }
        String hardware = Build.HARDWARE;
        if (StringsKt.contains(hardware, "goldfish", false) || StringsKt.contains(hardware, "ranchu", false)) {
            return true;
        }
        return false;
    }

    public final boolean isRooted() {
        // Lowercasing with Locale.ROOT keeps matching independent of the device locale, so for
        // example HONOR becomes honor.
        String manufacturerLower = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String brandLower = Build.BRAND.toLowerCase(Locale.ROOT);
        String modelLower = Build.MODEL.toLowerCase(Locale.ROOT);
        String displayLower = Build.DISPLAY.toLowerCase(Locale.ROOT);
        String deviceLower = Build.DEVICE.toLowerCase(Locale.ROOT);
        // These devices are never reported as rooted
        if ((StringsKt.contains(brandLower, "honor", false) && StringsKt.contains(modelLower, "x10", false)) || StringsKt.contains(deviceLower, "tnnh", false) || StringsKt.contains(deviceLower, "tnn", false)) {
            return false;
        }
        // isHuawei and isLenovo only gate checkSuCommand; the binary and package checks below run
        // on every device that passes the exclusion above.
        boolean isHuawei = StringsKt.contains(manufacturerLower, "huawei", false) || StringsKt.contains(manufacturerLower, "honor", false) || StringsKt.contains(brandLower, "huawei", false) || StringsKt.contains(brandLower, "honor", false) || StringsKt.contains(displayLower, "harmonyos", false);
        boolean isLenovo = StringsKt.contains(manufacturerLower, "lenovo", false) || StringsKt.contains(brandLower, "lenovo", false) || StringsKt.contains(brandLower, "zui", false);
        boolean has_binaries = checkRootBinaries();
        boolean has_managers = checkRootManagers();
        boolean has_su = false;
        // The su lookup is skipped on Huawei/Honor and Lenovo devices
        if (!isLenovo && !isHuawei) {
            has_su = checkSuCommand();
        }
        // Any single indicator is enough, and the log records which ones fired, for example
        // binaries=true, managers=false, su=false.
        boolean rooted = has_binaries || has_managers || has_su;
        if (rooted) {
            Log.w(TAG, "ROOT DETECTED: binaries=" + has_binaries + ", managers=" + has_managers + ", su=" + has_su);
        }
        return rooted;
    }

    public final boolean isAdbEnabled(Context context) {
        try {
            // Reads the global adb_enabled setting with a default of 0 when it is absent; any
            // exception yields false.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean performSecurityCheck(Activity activity) {
        // Debuggable builds pass without any check, so development installs are not blocked.
        if (AntiDebugKt.isDebugBuild(activity)) {
            return true;
        }
        // Root is checked before the debugger. A rooted device gets the alert dialog and a delayed
        // exit, while an attached debugger kills the process at once with no dialog.
        if (INSTANCE.isRooted()) {
            INSTANCE.showSecurityAlert(activity, "检测到 Root 环境");
            return false;
        } else if (INSTANCE.isDebuggerAttached()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            return false;
        } else {
            return true;
        }
    }

    public final void showAdbWarning(Activity activity) {
        // Action 1 makes ActivityRunnable call showAdbWarningDialog on the UI thread, where
        // dialogs must be built.
        activity.runOnUiThread(new ActivityRunnable(activity, 1));
    }

    private final void showSecurityAlert(Activity activity, String message) {
        // Posts to the UI thread so the dialog is built there, whatever thread calls
        // performSecurityCheck.
        activity.runOnUiThread(() -> showSecurityAlertDialog(activity, message));
    }

    private final boolean checkRootBinaries() {
        // Each entry is an su binary or Magisk location; the path existing is enough, and neither
        // permissions nor content are checked.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/.su", "/system/usr/we-need-root/su-backup", "/system/xbin/mu", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/sbin/.magisk", "/sbin/.core", "/data/adb/magisk", "/data/adb/modules"};
        for (String path : paths) {
            // Stops at the first existing path, so the log names only that one.
            if (new File(path).exists()) {
                Log.w(TAG, "Root detected: " + path + " exists");
                return true;
            }
        }
        return false;
    }

    private final boolean checkRootManagers() {
        String[] packages = {"com.topjohnwu.magisk", "com.kingroot.kinguser", "com.kingo.root", "com.smedialink.oneclickroot", "com.zhiqupk.root.global", "com.alephzain.framaroot", "com.koushikdutta.superuser", "eu.chainfire.supersu", "com.noshufou.android.su", "com.thirdparty.superuser", "com.yellowes.su", "com.devadvance.rootcloak", "com.devadvance.rootcloakplus", "de.robv.android.xposed.installer"};
        for (String pkg : packages) {
            // Each package has its own try block, so a failed exec or read counts as not installed
            // and the loop moves on to the next name.
            try {
                // pm path prints package: followed by the APK path for an installed package, so
                // the prefix test below detects installation; one process is spawned per package
                // until a match.
                Process process = Runtime.getRuntime().exec(new String[]{"pm", "path", pkg});
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charsets.UTF_8), 8192);
                String result = StringsKt.trim(TextStreamsKt.readText(reader)).toString();
                reader.close();
                // Waiting after stdout has been read lets the process finish; its exit code is
                // ignored, and only the output prefix decides.
                process.waitFor();
                if (StringsKt.startsWith(result, "package:", false)) {
                    Log.w(TAG, "Root manager detected: " + pkg);
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    private final boolean checkRootProperties() {
        Pair[] pairs = {new Pair("ro.debuggable", "1"), new Pair("ro.secure", "0")};
        Map<String, String> dangerous = MapsKt.mapOf(pairs);
        try {
            Process process = Runtime.getRuntime().exec("getprop");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charsets.UTF_8), 8192);
            String output = TextStreamsKt.readText(reader);
            reader.close();
            for (Map.Entry<String, String> entry : dangerous.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                String entryText = "[" + key + "]: [" + value + "]";
                if (StringsKt.contains(output, entryText, false)) {
                    Log.w(TAG, "Dangerous property detected: " + key + "=" + value);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    private final boolean checkSuCommand() {
        try {
            // Runs which from a fixed path; if that binary is absent, exec throws and the method
            // returns false.
            Process process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charsets.UTF_8), 8192);
            String line = reader.readLine();
            String suPath = line != null ? StringsKt.trim(line).toString() : null;
            reader.close();
            int exitCode = process.waitFor();
            // All three conditions must hold: a non-empty first line, exit code 0 and a path
            // containing /su. For example, /system/bin/su with exit 0 counts, while empty output
            // does not.
            boolean found = suPath != null && suPath.length() != 0 && exitCode == 0 && StringsKt.contains(suPath, "/su", false);
            if (found) {
                Log.w(TAG, "su command found at: " + suPath);
            }
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    public static final void showAdbWarningDialog(final Activity activity) {
        // This dialog can be cancelled, and its positive button has no listener, so it only
        // dismisses; the neutral button uses action 1 to open developer settings.
        new AlertDialog.Builder(activity).setTitle("⚠️ 安全提醒").setMessage("检测到您开启了 USB 调试模式。\n\n这可能会降低应用安全性。为保护您的订阅信息安全，建议在不需要开发调试时关闭 USB 调试。\n\n设置路径：设置 > 开发者选项 > USB 调试").setPositiveButton("我知道了", null).setNeutralButton("前往设置", new ActivityClickListener(activity, 1)).show();
    }

    public final void startMonitoring(final Activity activity) {
        if (AntiDebugKt.isDebugBuild(activity)) {
            Log.w(TAG, "Anti-debug disabled in DEBUG mode");
        } else {
            // The emulator result is only logged, and monitoring starts either way.
            if (isEmulator()) {
                Log.w(TAG, "Emulator detected - may be used for debugging");
            }
            // The handler is bound to the main looper, so each poll runs on the UI thread
            // regardless of the caller.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (INSTANCE.isDebuggerAttached()) {
                        Log.w(TAG, "Debugger detected!");
                        android.os.Process.killProcess(android.os.Process.myPid());
                        return;
                    }
                    // Reposts this same runnable every 3000 ms; the loop ends only when a debugger
                    // is found and the process dies, or when the looper quits.
                    handler.postDelayed(this, 3000L);
                }
            });
        }
    }

    public static final void openDeveloperSettings(Activity activity, DialogInterface dialog, int which) {
        try {
            // Exceptions such as ActivityNotFoundException are swallowed, so the button does
            // nothing instead of crashing.
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (Exception e) {
        }
    }

    public static final void showSecurityAlertDialog(Activity activity, String message) {
        // setCancelable(false) blocks dismissal by the back key or an outside tap, leaving the
        // exit button (action 0) as the only way out; the message gets a fixed suffix appended.
        new AlertDialog.Builder(activity).setTitle("安全警告").setMessage(message + "，为保护您的账户安全，应用无法在此设备上运行。").setCancelable(false).setPositiveButton("退出", new ActivityClickListener(activity, 0)).create().show();
        // Independently of the button, action 0 kills the app after 5000 ms, so the exit happens
        // even if the user never taps.
        new Handler(Looper.getMainLooper()).postDelayed(new ActivityRunnable(activity, 0), 5000L);
    }
}
