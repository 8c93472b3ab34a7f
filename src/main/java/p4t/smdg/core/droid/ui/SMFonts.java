/*
 * Loads typefaces from the app's assets through the activity registered in UI and caches them by
 * asset path in a concurrent map, so a path that loads successfully is read only once until
 * clearCache. The setOtrada helpers apply one fixed font file to whichever given views are
 * TextViews. The listener variants post their callback on the last view, so it runs on a later
 * UI-thread pass after the changes. replaceWrapContent fixes each TextView's layout height at its
 * last measured height.
 */
package p4t.smdg.core.droid.ui;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.ConcurrentHashMap;

import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.utils.Out;

public class SMFonts {

    private static final ConcurrentHashMap<String, Typeface> cache = new ConcurrentHashMap<String, Typeface>();

    public static Typeface get(String filePath) {

        Typeface tmpTypeface = null;

        // containsKey and put are separate steps, so two threads loading the same new path may
        // both create it; the later put wins.
        if (!cache.containsKey(filePath)) {

            try {
                tmpTypeface = Typeface.createFromAsset(UI.getUIContext().getAssets(), filePath);
                cache.put(filePath, tmpTypeface);
            }
            catch (Exception e) {
                //In case typeface was not loaded
                Out.err(e);
                // Nothing is cached on failure, so the next call for the same path tries loading
                // again.
                return null;
            }
        }

        return cache.get(filePath);
    }

    /**
     * Despite the name, this only returns the cached or freshly loaded typeface and changes no
     * view.
     */
    public static Typeface setOtrada() {
        return get("fonts/otrada.otf");
    }

    public static void setOtradaTo(View... views) {

        for (int i = 0; i < views.length; i++) {

            View tmpView = views[i];

            // Views that are not TextViews are skipped; subclasses such as Button and EditText are
            // included.
            if (tmpView instanceof TextView) {
                ((TextView) tmpView).setTypeface(setOtrada());
            }
        }
    }

    public static void setOtradaTo(final IListener tmpListener, View... views) {

        for (int i = 0; i < views.length; i++) {

            View tmpView = views[i];

            if (tmpView instanceof TextView) {
                ((TextView) tmpView).setTypeface(setOtrada());
            }
        }

        // The callback is posted on the last view in the argument list, after all typefaces have
        // been set.
        views[views.length - 1].post(new Runnable() {
            @Override
            public void run() {

                if (tmpListener != null)
                    tmpListener.onCall();
            }
        });
    }

    public static void clearCache() {
        if (cache != null)
            cache.clear();
    }

    public static void replaceWrapContent(final IListener listener, TextView... textViewList) {

        if (textViewList == null || textViewList.length <= 0)
            return;

        for (TextView tmpText : textViewList) {
            // This is the height from the last measure pass and is 0 if the view has not been
            // measured yet. For example, a text measured at 48 px gets a fixed height of 48 in
            // place of its previous height setting.
            int tmpHeight = tmpText.getMeasuredHeight();
            ViewGroup.LayoutParams tmpLP = tmpText.getLayoutParams();

            if (tmpLP != null) {
                tmpLP.height = tmpHeight;
                tmpText.setLayoutParams(tmpLP);
            } else {
                // getLayoutParams is null when none have been set, typically before the view is
                // added to a parent; such views keep their height.
                Out.err(new Exception("replaceWrapContent TEXT DON'T HAVE PARENT"));
            }
        }

        if (listener != null) {
            textViewList[textViewList.length - 1].post(new Runnable() {
                @Override
                public void run() {
                    listener.onCall();
                }
            });
        }
    }
}
