/*
 * Shows a horizontal strip of up to 15 user popups, newest first, built from a fixed pool of slot
 * views. Adds and removals go through a queue, so only one change runs at a time. Each change
 * builds the target list and passes it to drawPopups, which slides kept popups into place, fills
 * new ones from the free-slot pool and returns dropped slots to it. When the animations finish,
 * mCheckQueue drops the finished task and starts the next one a second later. Every step checks
 * mIsDead, so callbacks that arrive after stopAndDestruct do nothing.
 */
package p4t.smdg.modules.game.main_view.popup;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.managers.BitmapManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.core.framework.helpers.IDestructible;

public class PopupUI extends ObjectUI
{
	private static final int POPUP_LIMIT = 15;
	private static final int STANDARD_ANIMATION_DURATION = 500;
	public static final String UI_ADDED = "UI_ADDED";
	/**
	 * Gap in pixels before each slot and between slots.
	 */
	private static final int DELTA = GeneralInfo.getInstance().calculatePixels(4);
	/**
	 * Static, so it is read from the first slot's layout only once and then shared by all
	 * instances.
	 */
	protected static int POPUP_WIDTH = 0;
	public static int POPUP_ITEM_IMAGE_SIZE = 0;
	
	FrameLayout mFrameLayout = null;
	HorizontalScrollView mScrollView;
	/**
	 * Pool of free slots: a slot is taken from here when a popup is shown and returned when it
	 * leaves the screen.
	 */
	List<PopupItem> mRemovedList = new ArrayList<PopupItem>();
	/**
	 * The task at index 0 is the one running; it stays in the list until mCheckQueue removes it.
	 */
	private List<Runnable> mPopupsAddQueue = new ArrayList<Runnable>();
	/**
	 * Called at the end of every queued task: removes the finished head, then runs the new head
	 * after 1000 ms. Without this call the queue would stall, because addToQueue only starts a
	 * task itself when the queue was empty.
	 */
	private IListener mCheckQueue = new IListener()
	{
		@Override
		public void onCall(Object... args)
		{
			if(!mIsDead)
			{
				if(mPopupsAddQueue.size() > 0)
				{
					mPopupsAddQueue.remove(0);
					if(mPopupsAddQueue.size() > 0)
					{
						new Handler().postDelayed(mPopupsAddQueue.get(0), 1000);
					}
				}
			}
		}
	};
	
	private List<PopupObject> mOnScreenList = new ArrayList<PopupObject>();
	/**
	 * Links each slot in use to the popup it shows; clicks and removePopup use it to find the
	 * popup.
	 */
	Map<PopupItem, PopupObject> mPopupsMap = new HashMap<PopupUI.PopupItem, PopupObject>();
	
	public PopupUI()
	{
		super(R.layout.m_popup_new);
		if(!mIsDead)
			addEvent(ON_ADDED_TO_STAGE, new IEventsListener()
			{
				@Override
				public void invoke(Object... obj)
				{
					if(!mIsDead)
						onAddedToStage();
				}
			});
	}

	private void onAddedToStage()
	{
		if(!mIsDead)
		{
			// init needs mMainView inflated and attached, which is why it waits for
			// ON_ADDED_TO_STAGE.
			init();
			dispatchEvent(UI_ADDED);
		}
	}
	
	private void init()
	{
		if(!mIsDead)
		{
			mScrollView = (HorizontalScrollView)mMainView.findViewById(R.id.hsv);
			mScrollView.setSmoothScrollingEnabled(true);
			mFrameLayout = (FrameLayout)mMainView.findViewById(R.id.flNewPopup);
			
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv1)));
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv2)));
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv3)));
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv4)));
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv5)));
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv6)));
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv7)));
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv8)));
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv9)));
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv10)));
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv11)));
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv12)));
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv13)));
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv14)));
			mRemovedList.add(new PopupItem((FrameLayout)mMainView.findViewById(R.id.iv15)));
			
			// Clicks are ignored while this UI still has animations running; otherwise the slot is
			// mapped back to its popup, and the user ID and type are dispatched.
			for(final PopupItem tmpPopupItem : mRemovedList)
				tmpPopupItem.addEvent(PopupItem.ON_CLICK, new IEventsListener()
				{
					@Override
					public void invoke(Object... args)
					{
						if(!mIsDead)
							if(!AnimationGlobal.checkAnimationsProgress(PopupUI.this))
							{
								PopupObject tmpPopupObject = mPopupsMap.get(args[0]);
								if(tmpPopupObject != null)
									dispatchEvent(PopupItem.ON_CLICK, tmpPopupObject.mUserInfo.mUserID, tmpPopupObject.mType);
							}
					}
				});
			
			if(POPUP_WIDTH == 0)
				POPUP_WIDTH = mRemovedList.get(0).mMainView.get().getLayoutParams().width;
			
			// Makes the frame wide enough for every slot. With POPUP_WIDTH 100 and DELTA 4: 15 *
			// (4 + 100) + 4 = 1564.
			mFrameLayout.setMinimumWidth((mRemovedList.size() * (DELTA + POPUP_WIDTH) + DELTA));
			
			POPUP_ITEM_IMAGE_SIZE = mMainView.findViewById(R.id.ivPhoto).getLayoutParams().width;
		}
	}
	
	public void addPopup(final PopupObject popupObject)
	{
		if(!mIsDead)
			addToQueue(new Runnable()
			{
				public void run()
				{
					if(!mIsDead)
						AnimationGlobal.doAfterAnimations(new IListener()
						{
							
							@Override
							public void onCall(Object... args)
							{
								if(!mIsDead)
								{
									// When the strip is full, the oldest popup (the last index) is
									// removed first, and the new one is added only after that
									// redraw ends.
									if(mOnScreenList.size() == POPUP_LIMIT)
										removePopup(mOnScreenList.get(POPUP_LIMIT - 1).mPopupItem, new IListener()
										{
											@Override
											public void onCall(Object... args)
											{
												if(!mIsDead)
													addNewPopup(popupObject, mCheckQueue);
											}
										});
									else
										addNewPopup(popupObject, mCheckQueue);
								}
							}
						}, PopupUI.this);
				}
			});
	}
	
	private void addToQueue(Runnable task)
	{
		if(!mIsDead)
			addToQueue(task, 0);
	}
	
	private void addToQueue(Runnable task, int priority)
	{
		if(!mIsDead)
		{
			// A priority task goes to that index only if the queue is longer than the priority, so
			// it never displaces the running head at 0. Otherwise it is appended.
			if(priority > 0 && mPopupsAddQueue.size() > 0 && mPopupsAddQueue.size() > priority)
				mPopupsAddQueue.add(priority, task);
			else
				mPopupsAddQueue.add(task);
			// Starts the task at once only if the queue was empty; otherwise mCheckQueue will
			// reach it later.
			if(mPopupsAddQueue.size() ==  1)
				mPopupsAddQueue.get(0).run();
		}
	}
	
	private void addNewPopup(final PopupObject popupObject, final IListener onReadyListener)
	{
		if(!mIsDead)
			AnimationGlobal.doAfterAnimations(new IListener()
			{
				
				@Override
				public void onCall(Object... args)
				{
					if(!mIsDead)
					{
						// With no free slot the popup is dropped, and the listener still fires so
						// the queue moves on.
						if(mRemovedList.size() > 0)
						{
							// Copy with the new popup at index 0, which leaves mOnScreenList
							// unchanged until drawPopups compares the two lists.
							List<PopupObject> tmpArrayToDraw = new CopyOnWriteArrayList<PopupObject>(mOnScreenList);
							tmpArrayToDraw.add(0, popupObject);
							drawPopups(tmpArrayToDraw, onReadyListener);
						}
						else
							onReadyListener.onCall();
					}
				}
			}, this);
	}
	
	private void removePopup(PopupItem popupItem, IListener listener)
	{
		if(!mIsDead)
		{
			PopupObject tmpPopupObject = mPopupsMap.get(popupItem);
			// A slot with no mapped popup needs no redraw, so the listener is called directly.
			if(tmpPopupObject != null)
			{
				List<PopupObject> tmpPopupsToDraw = new ArrayList<PopupObject>();
				for(PopupObject tmpPopupObjectToCheck : mOnScreenList)
					if(!tmpPopupObjectToCheck.equals(tmpPopupObject))
						tmpPopupsToDraw.add(tmpPopupObjectToCheck);
				
				drawPopups(tmpPopupsToDraw, listener);
			}
			else
				listener.onCall();
		}
	}
	
	public void removePopupAllWithSameID(final String userID)
	{
		if(!mIsDead)
			addToQueue(new Runnable()
			{
				@Override
				public void run()
				{
					if(!mIsDead)
					{
						List<PopupObject> tmpPopupsToDraw = new ArrayList<PopupObject>();
						for(PopupObject tmpPopupObjectToCheck : mOnScreenList)
							if(!tmpPopupObjectToCheck.mUserInfo.mUserID.equals(userID))
								tmpPopupsToDraw.add(tmpPopupObjectToCheck);
						
						drawPopups(tmpPopupsToDraw, mCheckQueue);
					}
				}
			}, 1);
	}
	
	private void drawPopups(List<PopupObject> popupsToDraw, IListener listener)
	{
		if(!mIsDead)
		{
			for(int i = 0 ; i < popupsToDraw.size() ; i++)
			{
				final PopupObject tmpPopupObject = popupsToDraw.get(i);
				// Popups already shown slide to their new index. With POPUP_WIDTH 100 and DELTA 4,
				// index 2 goes to x = 104 * 2 + 4 = 212.
				if(mOnScreenList.contains(tmpPopupObject))
					AnimationGlobal.animate(tmpPopupObject.mPopupItem.mMainView.get(), this).x((POPUP_WIDTH + DELTA) * i + DELTA).setDuration(STANDARD_ANIMATION_DURATION);
				else
				{
					// A new popup takes the first free slot. The view setup is deferred until
					// running animations end, and it reveals the slot by resetting alpha and scale
					// and turning it -90 from the 90 used for hidden slots.
					tmpPopupObject.mPopupItem = mRemovedList.remove(0);
					mPopupsMap.put(tmpPopupObject.mPopupItem, tmpPopupObject);
					final int tmpI = i;
					AnimationGlobal.doHeavyCodeAfterAnimations(new Runnable()
					{
						@Override
						public void run()
						{
							if(!mIsDead)
							{
								tmpPopupObject.mPopupItem.mMainView.get().setVisibility(View.VISIBLE);
								tmpPopupObject.mPopupItem.setPhoto(tmpPopupObject.mBitmap);
								if(tmpPopupObject.mType == PopupType.ONLINE)
									tmpPopupObject.mPopupItem.setOnlineStatus();
								else if(tmpPopupObject.mType == PopupType.VIEWS)
									tmpPopupObject.mPopupItem.setSeeYouStatus();
								else
									tmpPopupObject.mPopupItem.setNoneBackground();
								
								tmpPopupObject.mPopupItem.mMainView.get().setX((POPUP_WIDTH + DELTA)* tmpI + DELTA);
								AnimationGlobal.animate(tmpPopupObject.mPopupItem.mMainView.get(), PopupUI.this).alpha(1f).scaleX(1f).rotationXBy(-90).setDuration(STANDARD_ANIMATION_DURATION);
							}
						}
					}, this, tmpPopupObject.mPopupItem.mImageView);
				}
			}
			
			// Any popup left out of the new list is hidden, turned back to 90 and its slot
			// returned to the pool.
			for(PopupObject tmpPopupObjectToDelete : mOnScreenList)
				if(!popupsToDraw.contains(tmpPopupObjectToDelete))
				{
					tmpPopupObjectToDelete.mPopupItem.mMainView.get().setVisibility(View.INVISIBLE);
					tmpPopupObjectToDelete.mPopupItem.mMainView.get().setRotationX(90);
					mRemovedList.add(tmpPopupObjectToDelete.mPopupItem);
				}
			mOnScreenList.clear();
			// The target list becomes the on-screen list; the listener fires once every animation
			// started here has finished.
			mOnScreenList = popupsToDraw;
			AnimationGlobal.doAfterAnimations(listener, PopupUI.this);
		}
	}
	
	/** Stops the UI
	 */
	@Override
	public void stopAndDestruct()
	{
		if(!mIsDead)
		{
			// Set first, so pending queue tasks, animation callbacks and clicks see the UI as dead
			// and return early.
			mIsDead = true;
			AnimationGlobal.clearClass(this);
			mCheckQueue = null;
			mFrameLayout = null;
			if(mOnScreenList != null)
			{
				for(PopupObject tmpPopupObject : mOnScreenList)
					tmpPopupObject.stopAndDestruct();
				mOnScreenList.clear();
				mOnScreenList = null;
			}
			if(mRemovedList != null)
			{
				for(PopupItem tmpRemovedList : mRemovedList)
					tmpRemovedList.stopAndDestruct();
				mRemovedList.clear();
				mRemovedList = null;
			}
			if(mPopupsAddQueue != null)
			{
				mPopupsAddQueue.clear();
				mPopupsAddQueue = null;
			}
			if(mPopupsMap != null)
			{
				mPopupsMap.clear();
				mPopupsMap = null;
			}
			mScrollView = null;
			super.stopAndDestruct();
		}
	}

	/**
	 * One slot view plus its photo and status icons; a click dispatches ON_CLICK with the item
	 * itself, which PopupUI maps back to its popup.
	 */
	static class PopupItem extends EventDispatcher implements IDestructible
	{
		static final String ON_CLICK = "ON_CLICK";
		public WeakReference<FrameLayout> mMainView;
		public ImageView mImageView;
		public FrameLayout mStatusOnline;
		public FrameLayout mStatusView;
		public PopupItem(FrameLayout mainView)
		{
			if(!mIsDead)
			{
				mMainView = new WeakReference<FrameLayout>(mainView);
				// Slots start turned 90 degrees on X, the hidden pose that drawPopups reverses.
				mMainView.get().setRotationX(90);
				mMainView.get().setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						if(!mIsDead)
							dispatchEvent(ON_CLICK, PopupItem.this);
					}
				});
				
				mImageView = (ImageView)mMainView.get().findViewById(R.id.ivPhoto);
				mStatusOnline = (FrameLayout)mMainView.get().findViewById(R.id.flStatusOnlineIcon);
				mStatusView = (FrameLayout)mMainView.get().findViewById(R.id.flStatusViewIcon);
			}
		}
		
		public void setPhoto(Bitmap bitmap)
		{
			// When the item is already dead the bitmap is recycled instead of shown.
			if(mIsDead)
				BitmapManager.recycle(bitmap);
			else
				BitmapManager.setImageBitmap(bitmap, mImageView);
		}
		
		public void setOnlineStatus()
		{
			if(!mIsDead)
			{
				mStatusView.setVisibility(View.INVISIBLE);
				mStatusOnline.setVisibility(View.VISIBLE);
			}
		}
		
		public void setSeeYouStatus()
		{
			if(!mIsDead)
			{
				mStatusView.setVisibility(View.VISIBLE);
				mStatusOnline.setVisibility(View.INVISIBLE);
			}
		}
		
		public void setNoneBackground()
		{
			if(!mIsDead)
			{
				mStatusView.setVisibility(View.INVISIBLE);
				mStatusOnline.setVisibility(View.INVISIBLE);
			}
		}

		/** Stops item
		*/
		@Override
		public void stopAndDestruct()
		{
			if(!mIsDead)
			{
				mIsDead = true;
				mImageView = null;
				if(mMainView.get() != null)
				{
					mMainView.clear();
					mMainView = null;
				}
				mStatusView = null;
				mStatusOnline = null;
				super.stopAndDestruct();
			}
		}
	}
}
