/*
 * Measures a FrameLayout as a square whose side comes from the view's resource entry name and the
 * root view's measured width. The name is looked up once and cached in mName. Two pairs of names
 * each pick a formula, and the result is used for both width and height.
 */
package p4t.smdg.core.droid.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import p4t.smdg.R;

/*
 * Square frame whose side is derived from the root view width, depending on the view's resource name.
 */
public class SquareView extends FrameLayout {

    private final String mSvScoreFotoRight      = "svScoreFotoRight";
    private final String mSvScoreFotoLeft       = "svScoreFotoLeft";
    private final String mSvLevel3ImageLeft     = "svLevel3ImageLeft";
    private final String mSvLevel3ImageRight    = "svLevel3ImageRight";
    private String mName = null;
    private int mWidth = 0;

    public SquareView(Context context) {
        super(context);
    }

    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int tmpRootWidth = getRootView().getMeasuredWidth();
        // Looked up only on the first measure pass; later passes reuse the cached name.
        if (mName == null) {
            mName = getResources().getResourceEntryName(getId());
        }
        if (mName.equalsIgnoreCase(mSvScoreFotoRight) || mName.equalsIgnoreCase(mSvScoreFotoLeft)) {
            final FrameLayout svChain = (FrameLayout) getRootView().findViewById(R.id.svChain);
            // Half the root width minus the svChain frame: root 1080 and chain 140 give 540 - 140
            // = 400.
            mWidth = tmpRootWidth / 2 - svChain.getMeasuredWidth();
        } else if (mName.equalsIgnoreCase(mSvLevel3ImageLeft) || mName.equalsIgnoreCase(mSvLevel3ImageRight)) {
            final ViewGroup.MarginLayoutParams tmpLP;
            final int tmpSideMargin;
            tmpLP = (ViewGroup.MarginLayoutParams) getLayoutParams();
            tmpSideMargin = (tmpLP.leftMargin + tmpLP.rightMargin);
            // The sum of the left and right margins is subtracted twice: root 1080 with margins 10
            // and 10 gives 540 - 20 - 20 = 500.
            mWidth = (tmpRootWidth / 2) - tmpSideMargin - tmpSideMargin;
        }
        // For any other name mWidth keeps its last value, which is 0 on the first pass.
        setMeasuredDimension(mWidth, mWidth);
    }
}
