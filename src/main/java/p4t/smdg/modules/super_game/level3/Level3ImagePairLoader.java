/*
 * Downloads one image over HTTP in a background IntentService, cuts two fixed 150x150 regions out
 * of it, and reports them as the IMAGE_PAIR_LOADED event. The constructor registers a broadcast
 * receiver on the application context for a private action. loadImage starts the service with the
 * URL as an extra. After its download attempt the service broadcasts a reply that carries a "data"
 * bundle only when both halves decoded, and the receiver re-dispatches it with the two bitmaps or
 * with no arguments. stopAndDestruct stops the service and unregisters the receiver, and does so
 * only once.
 */
package p4t.smdg.modules.super_game.level3;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.ui.managers.BitmapManager;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;

public class Level3ImagePairLoader extends EventDispatcher{
    /**
     * Listeners get either two arguments (the left bitmap, then the right one) or none at all when
     * no pair could be produced, so they must check the argument count.
     */
    public static final String IMAGE_PAIR_LOADED = "IMAGE_PAIR_LOADED";
    /**
     * The service's reply and the receiver's filter share this action, and CATEGORY_DEFAULT is
     * added on both sides so the filter matches.
     */
    private static final String ACTION_IMAGE_PAIR = "p4t.smdg.intent.action.IMAGE_PAIR";

    private BroadcastReceiver mLoadImagePairBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops replies that arrive while or after the loader is being destroyed, so no event
            // goes out through a dispatcher that has been torn down.
            if (!mIsDead){
                Bundle tmpData = intent.getBundleExtra("data");
                if (tmpData != null) {
                    Bitmap tmp_left_bmp = tmpData.getParcelable("left_bitmap");
                    Bitmap tmp_right_bmp = tmpData.getParcelable("right_bitmap");
                    dispatchEvent(IMAGE_PAIR_LOADED, tmp_left_bmp, tmp_right_bmp);
                } else {
                    // A reply without a bundle means failure, so the event carries no bitmaps.
                    dispatchEvent(IMAGE_PAIR_LOADED);
                }
            }
        }
    };

    /**
     * Holds the most recently started service intent so stopAndDestruct can stop it; each
     * loadImage call replaces it.
     */
    private Intent mService = null;

    public Level3ImagePairLoader(){
        if (!mIsDead) {
            IntentFilter filter = new IntentFilter(ACTION_IMAGE_PAIR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver is registered on the application context, so it stays registered until
            // stopAndDestruct unregisters it.
            GeneralInfo.getInstance().getAppContext()
                    .registerReceiver(mLoadImagePairBroadcastReceiver, filter);
        }
    }

    /**
     * Each call queues another request; IntentService works through its requests one at a time on
     * a worker thread.
     */
    protected void loadImage(String url){
        if (!mIsDead) {
            mService = new Intent(GeneralInfo.getInstance().getAppContext(), LoadImagePairService.class);
            mService.putExtra("url", url);
            GeneralInfo.getInstance().getAppContext().startService(mService);
        }
    }

    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            mIsDead = true;
            if (mService != null) {
                GeneralInfo.getInstance().getAppContext().stopService(mService);
                mService = null;
            }
            if (mLoadImagePairBroadcastReceiver != null) {
                GeneralInfo.getInstance().getAppContext()
                        .unregisterReceiver(mLoadImagePairBroadcastReceiver);
                mLoadImagePairBroadcastReceiver = null;
            }

            // The base cleanup runs last, after the service and the receiver have been released.
            super.stopAndDestruct();
        }
    }

    /**
     * Static and given a public no-argument constructor so the system can create the service
     * without a loader instance.
     */
    public static class LoadImagePairService extends IntentService{

        public LoadImagePairService(){
            super("p4t.smdg.LoadImagePairService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // The reply is built first so that it is sent on every outcome. It gains its "data"
            // extra only on success.
            Intent tmpIntentResponse = new Intent();
            tmpIntentResponse.setAction(Level3ImagePairLoader.ACTION_IMAGE_PAIR);
            tmpIntentResponse.addCategory(Intent.CATEGORY_DEFAULT);
            String tmpStringUrl = intent.getStringExtra("url");
            InputStream tmpInputStream = null;
            Bitmap tmpBitmapOriginal = null, tmpLeft = null, tmpRight = null;
            BitmapRegionDecoder tmpDecoder;
            HttpURLConnection tmpConnection = null;
            try {
                URL tmpURL = new URL(tmpStringUrl);
                tmpConnection = (HttpURLConnection) tmpURL.openConnection();
                tmpConnection.setDoInput(true);
                // Timeouts are in milliseconds: a 15 s read and a 30 s connect.
                tmpConnection.setReadTimeout(15000);
                tmpConnection.setConnectTimeout(30000);
                tmpConnection.setRequestMethod("GET");
                tmpConnection.connect();
                // HttpURLConnection's getInputStream throws for error statuses, which sends
                // control to the catch. The status check below then also excludes other non-200
                // codes, and in both cases no data is attached.
                tmpInputStream = tmpConnection.getInputStream();

                int tmp_http_status = tmpConnection.getResponseCode();
                if (tmp_http_status == 200) {

                    Rect tmpRectLeft = new Rect();
                    Rect tmpRectRight = new Rect();
                    //left half of image from (0, 0) to (150, 150)
                    tmpRectLeft.set(0, 0, 150, 150);
                    //right half of image from (174, 0) to (324, 150)
                    tmpRectRight.set(174, 0, 324, 150);
                    // Regions are decoded straight from the stream. With a 324x150 source both
                    // halves come out whole, and the 24-pixel strip from x 150 to 174 is skipped.
                    tmpDecoder = BitmapRegionDecoder.newInstance(tmpInputStream, true);
                    tmpLeft = tmpDecoder.decodeRegion(tmpRectLeft, null);
                    tmpRight = tmpDecoder.decodeRegion(tmpRectRight, null);
                    // The decoder is released once both regions are out. The decoded bitmaps do
                    // not depend on it.
                    if (!tmpDecoder.isRecycled()){
                        tmpDecoder.recycle();
                    }
                    // "data" is attached only when both halves exist, so the receiver never sees a
                    // pair with one bitmap missing.
                    if (tmpLeft != null && tmpRight != null) {
                        Bundle tmpBundle = new Bundle();
                        tmpBundle.putParcelable("left_bitmap", tmpLeft);
                        tmpBundle.putParcelable("right_bitmap", tmpRight);
                        tmpIntentResponse.putExtra("data", tmpBundle);
                    }

                }
            } catch (Exception e) {
                Out.err(e);
                // Recycles any half that was decoded before the exception, because no reply will
                // carry it.
                BitmapManager.recycle(tmpBitmapOriginal, tmpLeft, tmpRight);
            } finally {
                // Errors while closing are logged and swallowed, so the broadcast below still goes
                // out.
                try {
                    if (tmpInputStream != null) {
                        tmpInputStream.close();
                    }
                    if (tmpConnection != null) {
                        tmpConnection.disconnect();
                    }
                } catch (Exception e) {
                    Out.err(e);
                }
            }
            sendBroadcast(tmpIntentResponse);
        }
    }
}
