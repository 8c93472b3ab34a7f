package p4t.smdg.core.framework.translate;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.framework.CoreRulesTest;
import p4t.smdg.core.framework.translate.microsoft.msasync.MSTTranslateTextArray;

/**
 * The translator tasks route a failure to err, on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslateTasksTest {

    @Test
    public void tooManyTextsGoToErrNotOk() throws Exception {
        final AtomicReference<String> tmpCalled = new AtomicReference<>();
        String[] tmpTexts = new String[10];
        java.util.Arrays.fill(tmpTexts, "hello");
        new MSTTranslateTextArray(tmpTexts, "token", "en", "ru", new ITypedListener<String>() {
            @Override
            public void onCall(String pBody) {
                tmpCalled.set("ok");
            }
        }, new IErrorListener() {
            @Override
            public void onError(Object... pArgs) {
                tmpCalled.set("err");
            }
        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        assertEquals("err", CoreRulesTest.await(tmpCalled));
    }
}
