package p4t.smdg.modules.intro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/*
 * ScrollView that reports each scroll to its listener.
 */
public class IntroScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(IntroScrollView scrollView, int l, int t, int oldL, int oldT);
    }

    private ScrollViewListener mScrollViewListener = null;

    public IntroScrollView(Context context) {
        super(context);
    }

    public IntroScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener pListener) {
        mScrollViewListener = pListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        super.onScrollChanged(l, t, oldL, oldT);
        if (mScrollViewListener != null) mScrollViewListener.onScrollChanged(this, l, t, oldL, oldT);
    }
}
