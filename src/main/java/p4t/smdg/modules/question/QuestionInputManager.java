/*
 * Keeps at most one question input overlay in static state, opening it over the main layout and
 * tearing it down again. show always dispatches ON_INPUT_QUESTION_SHOW but builds the overlay only
 * when none exists, and subscribes a listener so any main view change closes the overlay through
 * hide. hide and stopAndDestruct do nothing once the reference is null, so repeated calls are
 * harmless.
 */
package p4t.smdg.modules.question;

import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.helpers.MainViewManager;

public class QuestionInputManager 
{
	public static 	final String 		ON_INPUT_QUESTION_SHOW 		= "ON_INPUT_QUESTION_SHOW";
	public static 	final String 		ON_INPUT_QUESTION_HIDE 		= "ON_INPUT_QUESTION_HIDE";
	
	private static 	QuestionInputUI 	mQuestionInputUI 			= null;
	
	private static IEventsListener mOnMainViewChanged = new IEventsListener() 
	{	
		@Override
		public void invoke(Object... obj) 
		{	
			hide();
		}
	};
	
	public static void show()
	{
		GlobalEventDispatcher.getInstance().dispatchEvent(ON_INPUT_QUESTION_SHOW);
		
		if (mQuestionInputUI == null)
		{
			mQuestionInputUI = new QuestionInputUI();
			
			MainViewManager.addEvent(mOnMainViewChanged);
			
			UI.changeOverMainLayout(mQuestionInputUI);
		}
	}
	
	public static void hide()
	{
		if (mQuestionInputUI != null)
		{
			GlobalEventDispatcher.getInstance().dispatchEvent(ON_INPUT_QUESTION_HIDE);
			
			UI.removeFromOverMainLayout(mQuestionInputUI);
			
			stopAndDestruct();
		}
	}
	
	public static void stopAndDestruct()
	{
		if (mQuestionInputUI != null)
		{
			MainViewManager.removeEvent(mOnMainViewChanged);
			
			mQuestionInputUI.stopAndDestruct();
			mQuestionInputUI = null;	
		}
	}
}
