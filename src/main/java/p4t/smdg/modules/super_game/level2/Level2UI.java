/*
 * Builds the level-2 board: sixteen stone cells filled in random order with stone ids from the
 * server, click handling that records chosen stones, and coordinate queries for the animator. When
 * ON_ADDED_TO_STAGE fires, it shows a prompt popup, builds the cells and dispatches LEVEL2_ADDED.
 * Every cell click goes through mOnStoneClick, which records the cell, disables it, reveals its
 * left half and dispatches STONE_CLICKED with the stone id. getCoordsOfCellCenter reads
 * coordinates cached by getRightHalfCoord, so the latter must be called first for the same stone.
 */
package p4t.smdg.modules.super_game.level2;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.modules.super_game.ViewSize;

public class Level2UI extends ObjectUI implements ICanBeDisplayed
{
    /**
     * The event payload is the clicked stone's id.
     */
    protected static final String STONE_CLICKED = "STONE_CLICKED";
    public static final String LEVEL2_ADDED = "LEVEL2_ADDED";
    /**
     * These are the server's stone ids, kept until the board is built. This is the caller's array,
     * so clearing it on destruct empties it for the caller too.
     */
    private JSONArray mSecondLevelStonesArray = null;
    /**
     * Maps a stone id to the first cell built with that id; later duplicates are not stored.
     */
    private Map<Integer, StoneCell> mStonesDict = null;
    /**
     * Holds the stone ids chosen so far; clicking another cell with the same id replaces the
     * stored cell.
     */
    private Map<Integer, StoneCell> mChosenDict = null;
    /**
     * Holds all sixteen cells in grid order, for bulk disabling and teardown.
     */
    private List<StoneCell> mStonesList = null;
    private IListener mOnStoneClick = new IListener()
    {
        @Override
        public void onCall(Object... args)
        {
            if (mIsDead) return;
            // args[0] must be a boxed Integer stone id and args[1] the clicked cell, as sent by StoneCell.
            int tmpStoneId = (int) args[0];
            StoneCell tmpCell = (StoneCell) args[1];
            // Before the board is built, the click is not recorded, but STONE_CLICKED is still
            // dispatched.
            if (mStonesDict != null && tmpCell != null)
            {
                mChosenDict.put(tmpStoneId, tmpCell);
                tmpCell.makeUnclickable();
                tmpCell.showLeftHalf();
            }
            dispatchEvent(STONE_CLICKED, tmpStoneId);
        }
    };
    /**
     * This is the first cell; only the size of its right half is used, as the heart-half size.
     */
    private StoneCell mTemporaryStone = null;

    public Level2UI(JSONArray secondLevelStonesArray)
    {
        super(R.layout.m_level2);
        mSecondLevelStonesArray = secondLevelStonesArray;
        addEvent(ON_ADDED_TO_STAGE, new IEventsListener()
        {
            @Override
            public void invoke(Object... obj)
            {
                if (!mIsDead)
                    onAddedToStage();
            }
        });
    }

    @Override
    public ObjectUI getUI()
    {
        return this;
    }

    public void onAddedToStage()
    {
        //add stones
        mChosenDict = new HashMap<>();
        // The chosen map exists before any cell can be clicked. LEVEL2_ADDED comes last, so
        // listeners can already query coordinates.
        showChooseStonesString();
        addStones(mSecondLevelStonesArray);
        dispatchEvent(LEVEL2_ADDED);
    }

    private void showChooseStonesString()
    {
        if (!mIsDead)
            UI.showPopupByID(R.string.select_stones);
    }

    protected void addStones(JSONArray stoneIds)
    {
        if (mIsDead) return;

        mStonesDict = new HashMap<>();
        mStonesList = new ArrayList<>();
        // The board always has sixteen slots. Slots without an id stay 0; for example, 10 ids
        // leave slots 10 to 15 with stone id 0. More than sixteen ids throws.
        int[] tmpStonesArray = new int[16];

        //put stones in random position
        List<Integer> tmpStoneIdsList = new ArrayList<>(stoneIds.size());
        // optInt yields 0 for an entry that is not an integer.
        for (int i = 0; i < stoneIds.size(); i++)
            tmpStoneIdsList.add(stoneIds.optInt(i));

        int tmpStonesLen = stoneIds.size();
        // Ids are drawn without replacement; for example, from [5, 7, 9] a random value of 0.6
        // picks index 1, so 7 fills the first slot.
        for (int i = 0; i < tmpStonesLen; i++)
            tmpStonesArray[i] = tmpStoneIdsList.remove((int) (Math.random() * tmpStoneIdsList.size()));

        for (int i = 0; i < tmpStonesArray.length; i++)
        {
            // Cell numbers are 1-based, matching the view names ivL2Stone1 to ivL2Stone16.
            StoneCell tmpStoneCell = new StoneCell(mMainView, i + 1, tmpStonesArray[i], mOnStoneClick);
            mStonesList.add(tmpStoneCell);
            // For duplicate ids, the first cell in grid order wins.
            if (!mStonesDict.containsKey(tmpStonesArray[i]))
                mStonesDict.put(tmpStonesArray[i], tmpStoneCell);
            if (i == 0)
                mTemporaryStone = tmpStoneCell;
        }
    }

    /**
     * make all stones unclickable {@link StoneCell}
     */
    protected void makeStonesUnclickable()
    {
        if (mIsDead || mStonesList == null) return;
        for (StoneCell entry : mStonesList)
            entry.makeUnclickable();
    }

    /**
     * check if the stone was already chosen
     *
     * @param stoneId {@link StoneCell}
     */
    protected boolean hasSameStone(int stoneId)
    {
        // Returns true only for an id clicked since the board was built, and false once destroyed.
        return !mIsDead && mChosenDict != null && mChosenDict.get(stoneId) != null;
    }

    /**
     * get render coords of chosen stone's rightHalf
     *
     * @param stoneId {@link StoneCell}
     */
    protected Coords getRightHalfCoord(int stoneId)
    {
        // Throws if the id is not on the board. It also refreshes the cache that
        // getCoordsOfCellCenter reads.
        return mIsDead ? null : mStonesDict.get(stoneId).getRightHalfCoord();
    }

    protected Coords getCoordsOfCellCenter(int stoneId)
    {
        // Throws unless getRightHalfCoord was called first for this stone.
        return mIsDead ? null : mStonesDict.get(stoneId).getCoordsOfCellCenter();
    }

    protected ViewSize getHeartHalfSize()
    {
        // Requires addStones to have run, because mTemporaryStone is set there.
        return mIsDead ? null : mTemporaryStone.getRightSize();
    }

    @Override
    public void stopAndDestruct()
    {
        if (mIsDead) return;
        mIsDead = true;
        if (mChosenDict != null)
        {
            mChosenDict.clear();
            mChosenDict = null;
        }
        // Once mIsDead is set, clicks already return early; this also drops the reference to the
        // listener.
        if (mOnStoneClick != null)
        {
            mOnStoneClick = null;
        }
        if (mSecondLevelStonesArray != null)
        {
            // This empties the caller's array as well.
            mSecondLevelStonesArray.clear();
            mSecondLevelStonesArray = null;
        }
        if (mStonesDict != null)
        {
            // mStonesList is set together with mStonesDict in addStones, so it is non-null here.
            for (StoneCell entry : mStonesList)
            {
                entry.stopAndDestruct();
            }
            mStonesDict.clear();
            mStonesDict = null;
            mStonesList.clear();
            mStonesList = null;
        }
        super.stopAndDestruct();
    }

    /**
     * Stone cell class
     * {@link StoneCell#DEFAULT_STONE_IMAGE_NAME } - prefix of the stone drawable names
     */
    protected static class StoneCell implements IDestructible
    {
        /**
         * These are the whole stone, left half and right half views, found by naming convention.
         */
        private ImageView mView = null, mView_left = null, mView_right = null;
        /**
         * The prefix for the drawable name; for example, stone id 12 resolves drawable "stone12".
         */
        private final String DEFAULT_STONE_IMAGE_NAME = "stone";
        private Coords mHalfCoords = null;
        private boolean mIsDead = false;
        /**
         * The prefix for view ids; cell 3 uses ivL2Stone3, ivL2Stone3_l and ivL2Stone3_r.
         */
        public static final String IMAGE_VIEW_NAME = "ivL2Stone";

        public StoneCell(View mainView, int id, final int stoneId, final IListener onStoneClick)
        {
            if (mIsDead) return;
            FragmentActivity tmpContext = UI.getUIContext();
            String tmpPackageName = tmpContext.getPackageName();
            Resources tmpResources = tmpContext.getResources();
            StringBuilder tmpSB = new StringBuilder(IMAGE_VIEW_NAME);
            tmpSB.append(id);
            // The view id is resolved by name at runtime rather than through R.
            int tmpView_id = tmpResources.getIdentifier(tmpSB.toString(), "id", tmpPackageName);
            mView = (ImageView) mainView.findViewById(tmpView_id);

            // The builder is emptied and reused for the next name.
            tmpSB.setLength(0);
            tmpSB.append(IMAGE_VIEW_NAME);
            tmpSB.append(id).append("_l");
            int tmpView_id_l = tmpResources.getIdentifier(tmpSB.toString(), "id", tmpPackageName);
            mView_left = (ImageView) mainView.findViewById(tmpView_id_l);

            tmpSB.setLength(0);
            tmpSB.append(IMAGE_VIEW_NAME);
            tmpSB.append(id).append("_r");
            int tmpView_id_r = tmpResources.getIdentifier(tmpSB.toString(), "id", tmpPackageName);
            mView_right = (ImageView) mainView.findViewById(tmpView_id_r);
            tmpSB.setLength(0);
            // Every cell reports to the same listener, passing its stone id and itself.
            mView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mIsDead) return;
                    // The stone id is sent boxed, followed by this cell.
                    onStoneClick.onCall(stoneId, StoneCell.this);
                }
            });
            StringBuilder tmpSB1 = new StringBuilder(DEFAULT_STONE_IMAGE_NAME);
            tmpSB1.append(stoneId);
            // getIdentifier returns 0 if no drawable of that name exists.
            int tmpStoneResourceImage = tmpResources.getIdentifier(tmpSB1.toString(), "drawable", tmpContext.getPackageName());
            tmpSB1.setLength(0);
            addStoneImage(tmpStoneResourceImage);
        }

        public void makeUnclickable()
        {
            if (mIsDead) return;
            mView.setClickable(false);
        }

        private void addStoneImage(final int stoneImageResId)
        {
            if (mIsDead) return;
            // The view changes run on the UI thread and recheck mIsDead when they execute.
            UI.getUIContext().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mIsDead) return;
                    mView.setVisibility(View.VISIBLE);
                    mView.setImageResource(stoneImageResId);
                    // The stone pops in: it starts at scale 0, grows to 1.25 over 300 ms, then the
                    // end callback snaps it back to 1.
                    mView.setScaleX(0);
                    mView.setScaleY(0);
                    AnimationGlobal.animate(mView, StoneCell.this, new IListener()
                    {
                        @Override
                        public void onCall(Object... args)
                        {
                            if (mIsDead) return;
                            mView.setScaleX(1);
                            mView.setScaleY(1);
                        }
                    }).scaleX(1.25f).scaleY(1.25f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
                }
            });
        }

        /**
         * makes the left half of the clicked stone visible
         */
        public void showLeftHalf()
        {
            if (mIsDead) return;
            UI.getUIContext().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mIsDead || mView_left == null) return;
                    mView_left.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * get coordinates of right half
         *
         * @return {@link Coords}
         */
        protected Coords getRightHalfCoord()
        {
            if (mIsDead) return null;
            // Recomputed on every call and cached for getCoordsOfCellCenter.
            mHalfCoords = getHalfCoords(mView_right);
            return mHalfCoords;
        }

        /**
         * returns the left edge of the right half at its vertical center
         *
         * @return {@link Coords}
         */
        protected Coords getCoordsOfCellCenter()
        {
            if (mIsDead) return null;
            Coords tmpCoords = new Coords();
            if (mHalfCoords == null)
                throw new RuntimeException("mHalfCoords can't be null!");

            tmpCoords.mLeft = mHalfCoords.mLeft;
            // Adds half the right half's height to its top; for example, top 200 and height 60
            // give 230.
            tmpCoords.mTop = mHalfCoords.mTop + mView_right.getHeight() / 2;
            return tmpCoords;
        }

        protected ViewSize getRightSize()
        {
            // These are measured sizes, so both are 0 before layout.
            return mIsDead ? null : new ViewSize(mView_right.getWidth(), mView_right.getHeight());
        }

        /**
         * Will return left and top params of view relative to rlDirectChildOfScrollablePlace
         */
        private Coords getHalfCoords(View myView)
        {
            if (mIsDead) return null;
            Coords tmpCoords = null;
            // Walks up the parents, summing each view's left and top until the container with this
            // id is reached. For example, a half at left 10 inside a cell at left 120 gives 130.
            // The view must be inside that container.
            if (((View) myView.getParent()).getId() == R.id.rlDirectChildOfScrollablePlace)
            {
                tmpCoords = new Coords();
                tmpCoords.mLeft = myView.getLeft();
                tmpCoords.mTop = myView.getTop();
            }
            else
            {
                tmpCoords = getHalfCoords((View) myView.getParent());
                tmpCoords.mLeft += myView.getLeft();
                tmpCoords.mTop += myView.getTop();
            }
            return tmpCoords;
        }

        @Override
        public void stopAndDestruct()
        {
            if (mIsDead) return;
            mIsDead = true;
            // Clears AnimationGlobal's entries for this cell, so the pop-in end callback is
            // dropped along with the views.
            AnimationGlobal.clearClass(this);
            if (mView != null)
            {
                // The click listener is removed so the view no longer reaches this cell.
                mView.setOnClickListener(null);
                mView = null;
            }
            mView_left = null;
            mView_right = null;
            mHalfCoords = null;
        }
    }
}
