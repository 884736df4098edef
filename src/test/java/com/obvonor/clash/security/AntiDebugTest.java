/*
 * Tests the emulator, USB-debugging and debugger checks of AntiDebug. The tests set build fields,
 * a global setting and Debug's mWaiting flag, then read the result or whether this process was
 * killed.
 */
package com.obvonor.clash.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AntiDebugTest {

    private final AntiDebug antiDebug = AntiDebug.INSTANCE;
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Tests set Debug's static mWaiting to true to act as an attached debugger. Resetting it keeps
     * that static from leaking into later tests.
     */
    @After
    public void detachDebugger() {
        ReflectionHelpers.setStaticField(Debug.class, "mWaiting", false);
    }

    @Test
    public void emulatorIsReadFromBuildFields() {
        // The default build fields do not look like an emulator. Brand "generic" alone is still
        // not enough, while device "generic_x86" is. After a reset, hardware "ranchu" alone is
        // enough.
        assertFalse(antiDebug.isEmulator());
        ShadowBuild.setBrand("generic");
        assertFalse(antiDebug.isEmulator());
        ShadowBuild.setDevice("generic_x86");
        assertTrue(antiDebug.isEmulator());
        ShadowBuild.reset();
        ShadowBuild.setHardware("ranchu");
        assertTrue(antiDebug.isEmulator());
    }

    @Test
    public void adbEnabledIsReadFromGlobalSettings() {
        assertFalse(antiDebug.isAdbEnabled(activity));
        Settings.Global.putInt(activity.getContentResolver(), "adb_enabled", 1);
        assertTrue(antiDebug.isAdbEnabled(activity));
    }

    @Test
    public void debuggerKillsAReleaseBuildButNotADebuggableOne() {
        // With a debugger attached, a debuggable app passes the check and the process is left
        // running.
        ReflectionHelpers.setStaticField(Debug.class, "mWaiting", true);
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(antiDebug.performSecurityCheck(activity));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Clearing FLAG_DEBUGGABLE with the debugger still attached makes the check return false
        // and kill the process.
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(antiDebug.performSecurityCheck(activity));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void monitoringPollsForADebuggerEveryThreeSeconds() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        antiDebug.startMonitoring(activity);
        // Idling runs the first poll at once, before the debugger flag is set, so that poll
        // passes.
        looper.idle();
        ReflectionHelpers.setStaticField(Debug.class, "mWaiting", true);

        // Nothing happens after 2999 ms, and the kill comes at the 3000 ms mark, which pins the
        // polling interval to 3000 ms.
        looper.idleFor(Duration.ofMillis(2999));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        looper.idleFor(Duration.ofMillis(1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
