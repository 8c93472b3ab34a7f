/*
 * Level 3 screen, inflated from R.layout.m_level3. It shows two clickable images plus multiplier
 * and points counters, and reports the positions and sizes of those elements. When the base class
 * fires ON_MAIN_VIEW_INIT, onAddedToStage looks up the views, wires the shared click listener and
 * dispatches LEVEL3_ADDED. The getters and setters that touch views depend on that having
 * happened. A click is reported as IMAGE_CLICKED with true for the left image. Most methods check
 * mIsDead, and stopAndDestruct nulls the views, so calls made after destruction return null or do
 * nothing.
 */
package p4t.smdg.modules.super_game.level3;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.managers.BitmapManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.modules.super_game.ViewSize;
import p4t.smdg.modules.super_game.level2.Coords;

public class Level3UI
  extends ObjectUI
  implements ICanBeDisplayed
{
  /**
   * Dispatched with a single Boolean, which is true when the left image was clicked and false for
   * the right one.
   */
  public static final String IMAGE_CLICKED = "IMAGE_CLICKED";
  /**
   * Dispatched without arguments once the views are bound, so listeners may call the getters from
   * then on.
   */
  public static final String LEVEL3_ADDED = "LEVEL3_ADDED";
  private TextView mTotalScoreMultiplier = null;
  private TextView mTotalScorePoints = null;
  private ImageView mLeftImage = null;
  private ImageView mRightImage = null;
  /**
   * One listener serves both images and tells them apart by view id.
   */
  private View.OnClickListener mOnChooseClick = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      if (!Level3UI.this.mIsDead)
      {
        boolean isLeft = view.getId() == R.id.ivImageLeft;
        // The literal must stay equal to IMAGE_CLICKED, or listeners registered under the constant
        // will not fire.
        Level3UI.this.dispatchEvent("IMAGE_CLICKED", isLeft);
      }
    }
  };
  /**
   * Field initializers run after ObjectUI's constructor returns, so mContext must already be set
   * by then.
   */
  private Resources mResources = this.mContext.getResources();
  
  public Level3UI()
  {
    super(R.layout.m_level3);
    // Binding is deferred until the main view exists, because findViewById on mMainView needs it.
    addEvent(ObjectUI.ON_MAIN_VIEW_INIT, new IEventsListener()
    {
      @Override
      public void invoke(Object... args)
      {
        if (!Level3UI.this.mIsDead) {
          Level3UI.this.onAddedToStage();
        }
      }
    });
  }
  
  private float getTextWidth(String text, Paint paint)
  {
    float width = 0.0F;
    if (!this.mIsDead)
    {
      Rect bounds = new Rect();
      paint.getTextBounds(text, 0, text.length(), bounds);
      // Measures up to the right edge of the text from its origin, including any left bearing. For
      // example, bounds left 2 and width 30 give 32. A dead instance returns 0.
      width = bounds.left + bounds.width();
    }
    return width;
  }
  
  private void initImages()
  {
    if (!this.mIsDead)
    {
      this.mRightImage = ((ImageView)this.mMainView.findViewById(R.id.ivImageRight));
      this.mLeftImage = ((ImageView)this.mMainView.findViewById(R.id.ivImageLeft));
      this.mRightImage.setOnClickListener(this.mOnChooseClick);
      this.mLeftImage.setOnClickListener(this.mOnChooseClick);
    }
  }
  
  /**
   * Runs before new bitmaps are posted, so the old ones are released first.
   */
  private void clearPrevImageView()
  {
    if (!this.mIsDead)
    {
      if (this.mLeftImage != null) {
        BitmapManager.clearBitmapFromImageView(this.mLeftImage);
      }
      if (this.mRightImage != null) {
        BitmapManager.clearBitmapFromImageView(this.mRightImage);
      }
    }
  }
  
  // Position of the view relative to the scrollable container, summed up through its parents
  private Coords getCoords(View view)
  {
    Coords coords = null;
    if (!this.mIsDead)
    {
      // The recursion stops at a child of rlDirectChildOfScrollablePlace, so the view must lie
      // inside that container. For example, an image at left 10 inside a group at left 40 gives
      // mLeft 50.
      if (((View)view.getParent()).getId() == R.id.rlDirectChildOfScrollablePlace)
      {
        coords = new Coords();
        coords.mLeft = view.getLeft();
        coords.mTop = view.getTop();
      }
      else
      {
        coords = getCoords((View)view.getParent());
        coords.mLeft += view.getLeft();
        coords.mTop += view.getTop();
      }
    }
    return coords;
  }
  
  /**
   * Keyed by Level3WhosHalf. Each list holds the left half, then the right half: ME comes from the
   * _l views and PLAYER from the _r views.
   */
  protected Map<Integer, List<Coords>> getHalfsCoords()
  {
    Map<Integer, List<Coords>> coordsMap = null;
    if (!this.mIsDead)
    {
      coordsMap = new HashMap<>();
      List<Coords> myList = new ArrayList<>();
      myList.add(getCoords(this.mMainView.findViewById(R.id.ivImageLeft_l)));
      myList.add(getCoords(this.mMainView.findViewById(R.id.ivImageRight_l)));
      coordsMap.put(Level3WhosHalf.ME, myList);
      List<Coords> playerList = new ArrayList<>();
      playerList.add(getCoords(this.mMainView.findViewById(R.id.ivImageLeft_r)));
      playerList.add(getCoords(this.mMainView.findViewById(R.id.ivImageRight_r)));
      coordsMap.put(Level3WhosHalf.PLAYER, playerList);
    }
    return coordsMap;
  }
  
  protected Coords getMultiplierTextCoords()
  {
    return this.mIsDead ? null : getCoords(this.mTotalScoreMultiplier);
  }
  
  protected Coords getPointsTextCoords()
  {
    return this.mIsDead ? null : getCoords(this.mTotalScorePoints);
  }
  
  /**
   * The left half on the ME side stands in for the size of every half. Before layout, its width
   * and height are 0.
   */
  protected ViewSize getHeartHalfSize()
  {
    ViewSize viewSize = null;
    if (!this.mIsDead)
    {
      View halfView = this.mMainView.findViewById(R.id.ivImageLeft_l);
      viewSize = new ViewSize(halfView.getWidth(), halfView.getHeight());
    }
    return viewSize;
  }
  
  protected Coords getXTextCoords()
  {
    return this.mIsDead ? null : getCoords(this.mMainView.findViewById(R.id.txtTotalScoreX));
  }
  
  public ViewSize getMultiplierTextSize()
  {
    ViewSize viewSize = null;
    if (!this.mIsDead)
    {
      // For the multiplier and points sizes the third value is a fixed pixel amount from
      // calculatePixels. The X text uses its measured width instead.
      viewSize = new ViewSize(this.mTotalScoreMultiplier.getWidth(), this.mTotalScoreMultiplier.getHeight(), GeneralInfo.getInstance().calculatePixels(81));
    }
    return viewSize;
  }
  
  public ViewSize getPointsTextSize()
  {
    ViewSize viewSize = null;
    if (!this.mIsDead)
    {
      viewSize = new ViewSize(this.mTotalScorePoints.getWidth(), this.mTotalScorePoints.getHeight(), GeneralInfo.getInstance().calculatePixels(81));
    }
    return viewSize;
  }
  
  public ViewSize getXTextSize()
  {
    ViewSize viewSize = null;
    if (!this.mIsDead)
    {
      TextView xView = (TextView)this.mMainView.findViewById(R.id.txtTotalScoreX);
      viewSize = new ViewSize(xView.getWidth(), xView.getHeight(), getTextWidth(xView.getText().toString(), xView.getPaint()));
    }
    return viewSize;
  }
  
  @Override
  public ObjectUI getUI()
  {
    return this;
  }
  
  public void onAddedToStage()
  {
    // The init listener is removed first so this body runs once. The views are bound before
    // LEVEL3_ADDED so that listeners can read them.
    removeEvent(ObjectUI.ON_MAIN_VIEW_INIT);
    this.mTotalScoreMultiplier = ((TextView)this.mMainView.findViewById(R.id.txtTotalScoreMultiplier));
    this.mTotalScorePoints = ((TextView)this.mMainView.findViewById(R.id.txtTotalScorePoints));
    initImages();
    dispatchEvent("LEVEL3_ADDED");
  }
  
  protected void setImages(final Bitmap leftBitmap, final Bitmap rightBitmap)
  {
    // Takes ownership of both bitmaps: a dead instance recycles them at once instead of showing
    // them.
    if (this.mIsDead)
    {
      BitmapManager.recycle(leftBitmap, rightBitmap);
    }
    else
    {
      clearPrevImageView();
      runOnUI(new Runnable()
      {
        @Override
        public void run()
        {
          // Checked again because the instance may be destroyed between posting the runnable and
          // running it.
          if (!Level3UI.this.mIsDead)
          {
            // Each image fades in from half opacity to full.
            Level3UI.this.mLeftImage.setAlpha(0.5F);
            BitmapManager.setImageBitmap(leftBitmap, Level3UI.this.mLeftImage);
            Level3UI.this.mLeftImage.animate().alpha(1.0F).start();
          }
        }
      });
      runOnUI(new Runnable()
      {
        @Override
        public void run()
        {
          if (!Level3UI.this.mIsDead)
          {
            Level3UI.this.mRightImage.setAlpha(0.5F);
            BitmapManager.setImageBitmap(rightBitmap, Level3UI.this.mRightImage);
            Level3UI.this.mRightImage.animate().alpha(1.0F).start();
          }
        }
      });
    }
  }
  
  protected void setImagesClickable(boolean clickable)
  {
    if (!this.mIsDead)
    {
      // Both images toggle together. The click listener stays attached, and only its firing is
      // enabled or disabled.
      this.mRightImage.setClickable(clickable);
      this.mLeftImage.setClickable(clickable);
    }
  }
  
  protected void setMultiplierText(final int multiplier)
  {
    if (!this.mIsDead)
    {
      runOnUI(new Runnable()
      {
        @Override
        public void run()
        {
          if (!Level3UI.this.mIsDead)
          {
            // pad to three digits
            String str = Integer.toString(multiplier);
            // For example, 7 becomes "007", 42 becomes "042", and 100 or more is shown unchanged.
            if (multiplier <= 99)
            {
              StringBuilder builder = new StringBuilder().append("0");
              if (multiplier <= 9) {
                str = "0" + str;
              }
              str = builder.append(str).toString();
            }
            Level3UI.this.mTotalScoreMultiplier.setText(str);
          }
        }
      });
    }
  }
  
  protected void setPointsText(final int points)
  {
    if (!this.mIsDead)
    {
      runOnUI(new Runnable()
      {
        @Override
        public void run()
        {
          if (!Level3UI.this.mIsDead)
          {
            // pad to four digits
            String str = Integer.toString(points);
            TextView textView = Level3UI.this.mTotalScorePoints;
            // For example, 5 becomes "0005", 42 becomes "0042", 512 becomes "0512", and 1000 or
            // more is shown unchanged.
            if (points <= 999)
            {
              StringBuilder builder = new StringBuilder().append("0");
              if (points <= 99)
              {
                StringBuilder innerBuilder = new StringBuilder().append("0");
                if (points <= 9) {
                  str = "0" + str;
                }
                str = innerBuilder.append(str).toString();
              }
              str = builder.append(str).toString();
            }
            textView.setText(str);
          }
        }
      });
    }
  }
  
  @Override
  public void stopAndDestruct()
  {
    // Runs only once. It detaches the listeners and clears the bitmaps before dropping the views,
    // after which the getters return null.
    if (!this.mIsDead)
    {
      this.mIsDead = true;
      if (this.mLeftImage != null)
      {
        this.mLeftImage.setOnClickListener(null);
        BitmapManager.clearBitmapFromImageView(this.mLeftImage);
        this.mLeftImage = null;
      }
      if (this.mRightImage != null)
      {
        this.mRightImage.setOnClickListener(null);
        BitmapManager.clearBitmapFromImageView(this.mRightImage);
        this.mRightImage = null;
      }
      if (this.mOnChooseClick != null) {
        this.mOnChooseClick = null;
      }
      this.mResources = null;
      this.mTotalScoreMultiplier = null;
      this.mTotalScorePoints = null;
      super.stopAndDestruct();
    }
  }
}
