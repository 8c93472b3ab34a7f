/*
 * Backs a photo pager for one user's profile. The pages show the user's huge main photo first,
 * then their other stored photo URLs, each in a ZoomView. Pages load one at a time through a FIFO
 * queue. When a page's ZoomView reports READY_TO_LOAD, the page puts a load listener into
 * mLoadingList, and scanLoadingList runs the head only once no Boolean placeholder is left; each
 * finished or failed load calls scanLoadingList again. While a page loads it shows an animated
 * dots label driven by mHandler, and its zoom view's scroll events are forwarded to the parent
 * ProfileUI. After stopAndDestruct sets mIsDead, callbacks stop their work and late bitmaps are
 * recycled instead of shown.
 */
package p4t.smdg.modules.profile.gallery;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.ui.managers.BitmapManager;
import p4t.smdg.core.droid.ui.managers.photo.NextPhotoManager;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.modules.profile.ProfileUI;

public class GalleryAdapter extends PagerAdapter implements IDestructible
{
    /**
     * Snapshot of mUrls taken in the constructor; page positions index into it and its length is
     * the page count.
     */
    private String[] mPhotos = null;
    private LayoutInflater mLayoutInflater = null;
    /**
     * Created on the constructing thread; it reschedules the dots animation, and stopAndDestruct
     * wipes its queue.
     */
    private Handler mHandler = null;
    // Держатель Zoom елементів
    private List<ZoomView> mImageSet = null;
    // Массив оригинальних адресов фоток
    private List<String> mUrls = null;
    // Юсер ид
    private String mUserId = null;
    // Батько
    private ProfileUI mParent = null;
    // Список загрузки фотографий
    List<Object> mLoadingList = null;
    // Флаг обьект разрушен
    private boolean mIsDead = false;

    /**
     * Reads the user's locally stored info for id: the huge main photo URL takes slot 0 and the
     * extra photos follow in stored order. mImageSet and mLoadingList are pre-filled with one
     * entry per URL (null and Boolean.TRUE), so set(position, ...) works for every page.
     */
    public GalleryAdapter(final String id, ProfileUI parent)
    {
        if (!mIsDead)
        {
            mParent = parent;
            mUserId = id;

            // Стартуем обработчик
            mHandler = new Handler();
            // Генерируем основной массив фоток калсса
            mUrls = new ArrayList<String>();
            // getLocalUserInfo must return a non-null object here, since its fields are read
            // directly.
            final UserInfo tmpUserinfo = UserInfoManager.getInstance().getLocalUserInfo(id);
            mUrls.add(tmpUserinfo.mPhoto_url_huge);
            // Юкладываем оригинальние урлы
            if (tmpUserinfo.mPhotos_array != null && tmpUserinfo.mPhotos_array.length > 0)
            {
                Collections.addAll(mUrls, tmpUserinfo.mPhotos_array);
            }
            // Создаем пул обработчиков битмапов
            mImageSet = new ArrayList<ZoomView>(mUrls.size());
            final String[] tmpPhotoUrls = new String[mUrls.size()];
            mPhotos = mUrls.toArray(tmpPhotoUrls);
            mLoadingList = new ArrayList<Object>(mPhotos.length);
            for (String s : tmpPhotoUrls)
            {
                // Boolean.TRUE marks a page whose load listener is not known yet; scanLoadingList
                // holds off while any remains.
                mLoadingList.add(Boolean.TRUE);
                mImageSet.add(null);
            }
            // Лайаут инфлейтор
            mLayoutInflater = UI.getLayoutInflater();
        }
    }

    /**
     * Inflates a page, wires its ZoomView events and returns the inflated view itself as the page
     * key, which isViewFromObject compares by identity; returns null once destroyed.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        View tmpView = null;
        if (!mIsDead)
        {
            tmpView = mLayoutInflater.inflate(R.layout.m_gallery_item, container, false);

            final TextView mLoadingProgressDots = (TextView) tmpView.findViewById(R.id.txtLoadingDots);
            final TextView mLoadingProgress = (TextView) tmpView.findViewById(R.id.txtAvaLoading);
            SMFonts.setOtradaTo(mLoadingProgress, mLoadingProgressDots);

            // ZoomView
            final ZoomView tmpZoomView = (ZoomView) tmpView.findViewById(R.id.ivAvaPhoto);

            // Создаем колбек для показа фоток
            final IListener tmpShowBitmap = new IListener()
            {
                // Expects the bitmap in args[0] and, optionally, the spinner task in args[1]; a
                // bitmap arriving after destruction is recycled instead of shown.
                @Override
                public void onCall(final Object... args)
                {
                    if (mIsDead)
                    {
                        BitmapManager.recycle((Bitmap) args[0]);
                    } else
                    {
                        BitmapManager.setImageBitmap((Bitmap) args[0], tmpZoomView);
                        // Убираем Загрузку
                        tmpZoomView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Rechecks mIsDead because destruction can happen between posting
                                // and running; then hides the spinner, shows the zoom view and
                                // lets the next queued load start.
                                if (!mIsDead)
                                {
                                    if (args.length > 1)
                                    {
                                        stopProgress((Runnable) args[1], mLoadingProgress, mLoadingProgressDots);
                                    }
                                    tmpZoomView.setVisibility(View.VISIBLE);
                                    scanLoadingList();
                                }
                            }
                        });
                    }
                }

            };
            // Размещаем зум ивью в пуле
            mImageSet.set(position, tmpZoomView);

            final String tmpUrl = mPhotos[position];
            // Добавляем эвенты загрузки, возможности и запрета скролла
            tmpZoomView.getDispatcher().addEvent("READY_TO_LOAD", new IEventsListener()
            {
                @Override
                public void invoke(Object... obj)
                {
                    // Получени эвент что загружать
                    if (!mIsDead && tmpZoomView != null)
                    {
                        // Removing the event first means a page queues at most one load, even if
                        // the zoom view fires READY_TO_LOAD again.
                        tmpZoomView.getDispatcher().removeEvent("READY_TO_LOAD");
                        // Генерируем задачу спиннера
                        final Runnable tmpTask = startProgress(mLoadingProgress, mLoadingProgressDots, position);
                        // Генерируем колбек передающий собраний обьекти на добавку в массив
                        final IListener tmpListener = new IListener()
                        {
                            // Called with no arguments when the queue reaches this page; it
                            // requests the bitmap and either shows it or takes the error path, and
                            // both paths call scanLoadingList to start the next load.
                            @Override
                            public void onCall(final Object... args)
                            {
                                if (!mIsDead)
                                {
                                    final IErrorListener onError = new IErrorListener()
                                    {
                                        @Override
                                        public void onError(final Object... args)
                                        {
                                            if (!mIsDead)
                                            {
                                                // On failure the spinner stops, the failed URL is
                                                // removed from the user's stored photo list, a
                                                // no-photo label replaces the dots and the queue
                                                // moves on, so one bad URL does not stall the rest.
                                                stopProgress(tmpTask, mLoadingProgress, mLoadingProgressDots);
                                                recreateUrls(mPhotos[position]);
                                                mLoadingProgress.setVisibility(View.VISIBLE);
                                                mLoadingProgress.setText(UI.getLangString(R.string.no_photo));
                                                scanLoadingList();
                                            }
                                        }
                                    };
                                    // True when this gallery's user ID equals the current ID held
                                    // by GeneralInfo; it is logged and passed to the loader.
                                    final boolean tmpIsMe = GeneralInfo.getInstance().getUserID().equals(mUserId);
                                    if (tmpIsMe)
                                    {
                                        Out._l("sm_ax :: GalleryAdapter :: onCall IT IS ME!");
                                    }
                                    // Получаем битмап
                                    NextPhotoManager.getInstance().getBitmap(GalleryAdapter.this.hashCode(), tmpZoomView, tmpUrl, Integer.parseInt(obj[0].toString()), Integer.parseInt(obj[1].toString()), true, tmpIsMe, new ITypedListener<Bitmap>()
                                    {
                                        // Receives the result of the request above, which is
                                        // tagged with the adapter's hashCode so stopAndDestruct
                                        // can abort it by the same key and which passes the first
                                        // two READY_TO_LOAD arguments parsed as integers; a null
                                        // bitmap goes down the error path.
                                        @Override
                                        public void onCall(final Bitmap cachedBitmap)
                                        {
                                            if (mIsDead)
                                            {
                                                BitmapManager.recycle(cachedBitmap);
                                            } else
                                            {
                                                if (cachedBitmap != null)
                                                {
                                                    tmpShowBitmap.onCall(cachedBitmap, tmpTask);
                                                } else
                                                {
                                                    onError.onError();
                                                }
                                            }
                                        }
                                    }, new IErrorListener()
                                    {
                                        @Override
                                        public void onError(final Object... args)
                                        {
                                            // Loader errors share the handler used for a null
                                            // bitmap.
                                            onError.onError();
                                        }
                                    });
                                }
                            }
                        };
                        // Добавляем обьекти обработчик битмапов в пул
                        if (mLoadingList.size() < mPhotos.length)
                        {
                            mLoadingList.add(tmpListener);
                        } else
                        {
                            mLoadingList.set(position, tmpListener);
                        }
                        // Puts the listener in this page's slot, or at the end of the queue once
                        // loading has started removing queue heads.
                        scanLoadingList();
                    }
                }
            });
            // Passes the first argument to the parent's CAN_SCROLL event only when it is present
            // and non-null, so the parent gets either one argument or none.
            tmpZoomView.getDispatcher().addEvent("CAN_SCROLL", new IEventsListener()
            {
                @Override
                public void invoke(final Object... obj)
                {
                    if (!mIsDead)
                    {
                        if (obj != null && obj.length > 0 && obj[0] != null)
                        {
                            mParent.dispatchEvent("CAN_SCROLL", obj[0]);
                        } else
                        {
                            mParent.dispatchEvent("CAN_SCROLL");
                        }
                    }
                }
            });
            tmpZoomView.getDispatcher().addEvent("DISABLE_SCROLL", new IEventsListener()
            {
                @Override
                public void invoke(final Object... obj)
                {
                    if (!mIsDead)
                    {
                        mParent.dispatchEvent("DISABLE_SCROLL");
                    }
                }
            });

            // The inflate call used attachToRoot false, so the page is attached to the container
            // here.
            container.addView(tmpView);
        }
        return tmpView;
    }

    /**
     * Starts at most one load per call: while any Boolean placeholder remains nothing runs;
     * otherwise the head listener is removed and called. Example with three pages: [T, L1, T]
     * waits; once the others report, [L0, L1, L2] runs L0 and leaves [L1, L2], and L0's completion
     * calls back here to run L1.
     */
    private void scanLoadingList()
    {
        if (!mIsDead && mLoadingList != null && mLoadingList.size() > 0)
        {
            boolean tmpNoBooleanObj = true;
            for (final Object tmpListener : mLoadingList)
            {
                if (tmpListener instanceof Boolean)
                {
                    tmpNoBooleanObj = false;
                    break;
                }
            }
            // Если видим что все елементи обьекты обработчики
            if (tmpNoBooleanObj)
            {
                // Запускаем первый обработчик в фифо
                ((IListener) mLoadingList.remove(0)).onCall();
            }
        }
    }

    @Override
    public int getCount()
    {
        // The count comes from the constructor's snapshot; recreateUrls changes mUrls and the
        // stored user info but not mPhotos.
        return mPhotos != null ? mPhotos.length : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o)
    {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        if (!mIsDead)
        {
            // object is the view returned by instantiateItem, and this cast expects its root to be
            // a FrameLayout.
            container.removeView((FrameLayout) object);
        }
    }


    /**
     * Needs at least one URL besides the main photo. Drops url, then drops index 0 (the main
     * photo, unless that was the one that failed) and writes the rest back as mPhotos_array. Example: [huge, a, b] with a failing gives
     * mPhotos_array [b].
     */
    private void recreateUrls(final String url)
    {
        if (!mIsDead && mUrls.size() > 1)
        {
            // Checked before the removal because remove shifts later indices. If the main photo
            // failed, index 0 of the copy is already the first extra photo and is kept; example:
            // [huge, a, b] with huge failing stores [a, b].
            final boolean tmpMainFailed = mUrls.indexOf(url) == 0;
            mUrls.remove(url);
            final List<String> tmpUrls = new ArrayList<String>(mUrls);
            // Обрезаем
            if (!tmpMainFailed) tmpUrls.remove(0);
            final String[] tmpPhotoUrls = new String[tmpUrls.size()];
            UserInfoManager.getInstance().getLocalUserInfo(mUserId).mPhotos_array = tmpUrls.toArray(tmpPhotoUrls);
            tmpUrls.clear();
        }
    }

    /**
     * Shows both labels and starts a self-rescheduling task that cycles the dots label every 350
     * ms, using tmpSet's size as the step counter; the task is returned so stopProgress can cancel
     * it.
     */
    private Runnable startProgress(final TextView loadingProgress, final TextView loadingProgressDots, final int position)
    {
        Runnable tmpLoadingProgressTask = null;
        if (!mIsDead)
        {
            loadingProgress.setVisibility(View.VISIBLE);
            loadingProgressDots.setVisibility(View.VISIBLE);

            final List<Boolean> tmpSet = new ArrayList<Boolean>(4);
            tmpLoadingProgressTask = new Runnable()
            {
                @Override
                public void run()
                {
                    if (!mIsDead)
                    {
                        if (tmpSet.size() == 0)
                        {
                            loadingProgressDots.setText("");
                        } else if (tmpSet.size() == 1)
                        {
                            loadingProgressDots.setText(".");
                        } else if (tmpSet.size() == 2)
                        {
                            loadingProgressDots.setText("..");
                        } else if (tmpSet.size() == 3)
                        {
                            loadingProgressDots.setText("...");
                        }
                        // Trace: size 0 shows nothing and becomes 1; 1 shows one dot, 2 shows two;
                        // 3 shows three dots, grows to 4 and is cleared back to 0.
                        tmpSet.add(Boolean.TRUE);
                        if (tmpSet.size() > 3)
                        {
                            tmpSet.clear();
                        }
                        mHandler.postDelayed(this, 350);
                    }
                }
            };
            // The first frame runs on the UI thread; later frames come from mHandler, which is why
            // stopProgress cancels through mHandler.
            UI.getUIContext().runOnUiThread(tmpLoadingProgressTask);
        }
        return tmpLoadingProgressTask;
    }

    /**
     * Removes only the frames queued on mHandler and hides both labels; a null task just hides
     * them.
     */
    public void stopProgress(final Runnable loadingProgressTask, final TextView loadingProgress, final TextView loadingProgressDots)
    {
        if (!mIsDead)
        {
            if (mHandler != null && loadingProgressTask != null)
            {
                mHandler.removeCallbacks(loadingProgressTask);
            }
            loadingProgress.setVisibility(View.INVISIBLE);
            loadingProgressDots.setVisibility(View.INVISIBLE);
        }
    }
    // Ресет вью
    public void resetZoomViews(final int position)
    {
        // position must lie within the page count because the list is indexed directly; zoom views
        // that have not finished initializing are left alone.
        if (!mIsDead && mImageSet != null)
        {
            final ZoomView tmpView = mImageSet.get(position);
            if (tmpView != null && tmpView.mInitComplete)
            {
                tmpView.moveToDefaults();
            }
        }
    }

    /**
     * Does nothing after the first call.
     */
    @Override
    public void stopAndDestruct()
    {
        if (!mIsDead)
        {
            // Set first, so every pending callback, posted runnable and late bitmap sees the
            // adapter as dead and recycles or drops its work.
            mIsDead = true;

            // Uses the same hashCode key that each getBitmap request was tagged with.
            NextPhotoManager.getInstance().abortDownloads(hashCode());

            if (mHandler != null)
            {
                // A null token removes every queued callback and message, which stops all running
                // dots animations.
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
            if (mImageSet != null)
            {
                final Iterator<ZoomView> mIterator = mImageSet.iterator();
                while (mIterator.hasNext())
                {
                    ZoomView tmpZoomView = mIterator.next();
                    if (tmpZoomView != null)
                    {
                        // Only pages that were instantiated hold a zoom view; untouched slots are
                        // still null.
                        tmpZoomView.stopAndDestruct();
                    }
                    mIterator.remove();
                }
                mImageSet = null;
            }
            if (mLoadingList != null)
            {
                mLoadingList.clear();
                mLoadingList = null;
            }
            if (mUrls != null)
            {
                mUrls.clear();
                mUrls = null;
            }
            mLayoutInflater = null;
            mParent = null;
        }
    }
}
