package p4t.smdg.core.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.framework.animation.AnimationGlobal;

/**
 * The rules that the core classes give the jobs resting on them.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /** Runs the main looper until the holder is filled (DB work runs on background threads). */
    public static <T> T await(AtomicReference<T> pHolder) throws InterruptedException {
        for (int i = 0; i < 500 && pHolder.get() == null; i++) {
            // a frame's worth of the clock, so a paused Choreographer lets layout barriers go
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return pHolder.get();
    }

    /** Waits for the queued DB writes: they run one after another on the serial executor. */
    public static void flushWrites() throws InterruptedException {
        CountDownLatch tmpDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tmpDone::countDown);
        assertTrue(tmpDone.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void appStateTellsPauseAndResumeAndLetsAListenerRemoveItself() {
        final List<String> tmpTold = new ArrayList<>();
        IEventsListener tmpOnce = new IEventsListener() {
            @Override
            public void invoke(Object... pArgs) {
                tmpTold.add("resumed-once");
                AppStateManager.removeEvent(AppStateManager.APP_RESUMED, this);
            }
        };
        IEventsListener tmpPaused = new IEventsListener() {
            @Override
            public void invoke(Object... pArgs) {
                tmpTold.add("paused");
            }
        };
        AppStateManager.setAppIsPaused(true);
        AppStateManager.addEvent(AppStateManager.APP_RESUMED, tmpOnce);
        AppStateManager.addEvent(AppStateManager.APP_PAUSED, tmpPaused);
        AppStateManager.setAppIsPaused(false);
        AppStateManager.setAppIsPaused(false);
        AppStateManager.setAppIsPaused(true);
        AppStateManager.setAppIsPaused(false);
        AppStateManager.removeEvent(AppStateManager.APP_PAUSED, tmpPaused);
        assertFalse(AppStateManager.getAppIsPaused());
        assertEquals(List.of("resumed-once", "paused"), tmpTold);
        AppStateManager.setAppIsPaused(true);
    }

    @Test
    public void localDataGivesBackWhatItStored() throws Exception {
        LocalDataManager.writeString("key", "value", "core_test");
        flushWrites();
        final AtomicReference<String> tmpRead = new AtomicReference<>();
        LocalDataManager.readString("core_test", "key", new ITypedListener<String>() {
            @Override
            public void onCall(String pValue) {
                tmpRead.set(pValue);
            }
        });
        assertEquals("value", await(tmpRead));

        final AtomicReference<Object[]> tmpMissing = new AtomicReference<>();
        LocalDataManager.readString("core_test", "absent", new ITypedListener<String>() {
            @Override
            public void onCall(String pValue) {
                tmpMissing.set(new Object[]{pValue});
            }
        });
        assertNull(await(tmpMissing)[0]);

        final AtomicReference<Map<String, Long>> tmpEmpty = new AtomicReference<>();
        LocalDataManager.readStringLongMap("core_test_map", "core_test_map", new ITypedListener<Map<String, Long>>() {
            @Override
            public void onCall(Map<String, Long> pMap) {
                tmpEmpty.set(pMap);
            }
        });
        assertTrue("nothing stored gives an empty map", await(tmpEmpty).isEmpty());

        Map<String, Long> tmpMap = new HashMap<>();
        tmpMap.put("user", 1500L);
        LocalDataManager.writeStringLongMap("core_test_map", tmpMap, "core_test_map");
        flushWrites();
        final AtomicReference<Map<String, Long>> tmpStored = new AtomicReference<>();
        LocalDataManager.readStringLongMap("core_test_map", "core_test_map", new ITypedListener<Map<String, Long>>() {
            @Override
            public void onCall(Map<String, Long> pMap) {
                tmpStored.set(pMap);
            }
        });
        assertEquals(Map.of("user", 1500L), await(tmpStored));
    }

    @Test
    public void dateFollowsTheServerClock() {
        long tmpServer = System.currentTimeMillis() + 3600000L;
        DateManager.getInstance().setDate(tmpServer);
        long tmpDiff = DateManager.getInstance().getDateGMT().getTime() - tmpServer;
        assertTrue("within a second of the server: " + tmpDiff, Math.abs(tmpDiff) < 1000);
        TimeZone tmpZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            // as ChatAdapter shows a message's time: 13:05 GMT is 16:05 on this device
            assertEquals("16:05", DateManager.getInstance().getTimeStringNoSeconds(
                    DateManager.getInstance().getDateByTimeZone(13 * 3600000L + 5 * 60000L)));
        } finally {
            TimeZone.setDefault(tmpZone);
        }
    }

    @Test
    public void vipSecondsCountDownAndTellTheChat() {
        final List<Object> tmpTold = new ArrayList<>();
        IEventsListener tmpOnVip = new IEventsListener() {
            @Override
            public void invoke(Object... pArgs) {
                tmpTold.add(pArgs);
            }
        };
        GlobalEventDispatcher.getInstance().addEvent("VIP_EVENT", tmpOnVip);
        GeneralInfo.getInstance().setVIPseconds(100, false);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertEquals(70, GeneralInfo.getInstance().getVIPseconds());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        assertEquals(0, GeneralInfo.getInstance().getVIPseconds());
        GlobalEventDispatcher.getInstance().removeEvent("VIP_EVENT", tmpOnVip);
        assertEquals(1, tmpTold.size());
    }

    @Test
    public void aRepeatedAnimationEndsAndQueuedHeavyCodeWaitsForTheAnimationsItStarts() {
        Activity tmpActivity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout tmpRoot = new FrameLayout(tmpActivity);
        final View tmpFirst = new View(tmpActivity);
        final View tmpSecond = new View(tmpActivity);
        tmpRoot.addView(tmpFirst);
        tmpRoot.addView(tmpSecond);
        tmpActivity.setContentView(tmpRoot);
        final Object tmpCaller = new Object();
        final List<String> tmpDone = new ArrayList<>();
        // the caller animates a view that it is already animating
        AnimationGlobal.animate(tmpFirst, tmpCaller).alpha(0.5f).setDuration(100);
        AnimationGlobal.animate(tmpFirst, tmpCaller, new IListener() {
            @Override
            public void onCall(Object... pArgs) {
                tmpDone.add("first ended");
            }
        }).alpha(0f).setDuration(100);
        // the first heavy code starts an animation; the second, queuing more heavy code, must wait for it
        AnimationGlobal.doHeavyCodeAfterAnimations(new Runnable() {
            @Override
            public void run() {
                tmpDone.add("heavy 1");
                AnimationGlobal.animate(tmpSecond, tmpCaller).alpha(0f).setDuration(100);
            }
        }, tmpCaller);
        AnimationGlobal.doHeavyCodeAfterAnimations(new Runnable() {
            @Override
            public void run() {
                tmpDone.add("heavy 2, animating " + AnimationGlobal.checkAnimationsProgress());
                AnimationGlobal.doHeavyCodeAfterAnimations(new Runnable() {
                    @Override
                    public void run() {
                        tmpDone.add("heavy 3");
                    }
                }, tmpCaller);
            }
        }, tmpCaller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("heavy 1", "first ended", "heavy 2, animating false", "heavy 3"), tmpDone);
        assertFalse(AnimationGlobal.checkAnimationsProgress());
    }
}
