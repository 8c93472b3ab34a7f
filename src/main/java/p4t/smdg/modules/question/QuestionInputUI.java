/*
 * Runs the question entry overlay. Once the view is attached, it looks up its widgets, wires the
 * save and close buttons, the back action and touch handling, and keeps the hint panel and save
 * button in step with the typed text. Saving checks the length, appends a question mark if one is
 * missing, and after a connection check sends the text to the server; on success it stores the
 * text in the local user info. Every callback first checks mIsDead, which stopAndDestruct sets, so
 * late events on a closed overlay do nothing.
 */
package p4t.smdg.modules.question;

import android.app.Service;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.sf.json.JSONObject;

import org.json.JSONArray;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.server.amf.AmfInterface;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;

public class QuestionInputUI extends ObjectUI implements ICanBeDisplayed 
{
	private 	EditText 			mEtQuestionInput 		= null;
	
	private 	TextView 			mHint1 					= null;
	private 	TextView 			mHint2 					= null;
	private 	TextView 			mHint3 					= null;
	private 	TextView 			mQuestionInputHeader 	= null;
	
	private 	RelativeLayout		mRlQuestionHints 		= null;
	
	private 	Button 				mSave 					= null;
	private 	ImageButton 		mClose 					= null;
	
	/**
	 * Close button handler: it asks for confirmation in a system alert. The first callback reopens
	 * the soft keyboard on the input so the user can keep typing, and the second closes the whole
	 * overlay through the manager.
	 */
	private 	OnClickListener 	mOnNoClicked 			= new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			if (!mIsDead)
			{
				// The prompt string is HTML; it is parsed and flattened to plain text because the
				// alert takes a String.
				SpannableString 	tmpSpannableString = new SpannableString(Html.fromHtml(UI.getLangString(R.string.please_enter_question)));
				
				UI.createSystemAlert(tmpSpannableString.toString(), UI.getLangString(R.string.enter_btn_txt), UI.getLangString(R.string.close), new IListener() 
				{
					@Override
					public void onCall(Object... args) 
					{
						InputMethodManager tmpIMM = (InputMethodManager) mContext.getSystemService(Service.INPUT_METHOD_SERVICE);
						
						tmpIMM.showSoftInput(mEtQuestionInput, 0);
					}
				}, 	new IListener() 
					{
						@Override
						public void onCall(Object... args) 
						{
							QuestionInputManager.hide();
						}
					}
				);
			}
		}
	};
	
	private 	OnClickListener 	mOnSaveClicked 			= new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			if (!mIsDead)
			{
				String tmpText = mEtQuestionInput.getText().toString();
				
				// The limit is checked on the raw text before any question mark is added, so a 9
				// character entry is rejected even though it would reach 10 with the mark.
				if (tmpText.length() < 10)
				{
					UI.showPopupByID(R.string.minimum_10_symbols, Gravity.TOP | Gravity.CENTER);
				}
				else
				{
					// Example: "Where do you live" (17 chars) passes the check and is sent as
					// "Where do you live?"; text that already ends in ? is sent unchanged.
					if (!tmpText.endsWith("?"))
					{
						tmpText += "?"; 
					}
					
					saveToServer(tmpText);
				}
			}
		}
	};
	
	public QuestionInputUI() 
	{
		super(R.layout.m_input_question);
		
		// Widget lookups wait for onAddedToStage, which runs from the ON_ADDED_TO_STAGE listener
		// registered here.
		if (!mIsDead)
		{
			initAddToStageEvent();
		}
	}

	private void initAddToStageEvent() 
	{
		if (!mIsDead)
		{
			addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() 
			{
				@Override
				public void invoke(Object... obj) 
				{
					if (!mIsDead)
					{
						onAddedToStage();
					}
				}
			});
		}
	}
	
	public void onAddedToStage()
	{
		if (!mIsDead)
		{
			mQuestionInputHeader 	= (TextView) mMainView.findViewById(R.id.txtQuestionInputHeader);
			
			mHint1 					= (TextView) mMainView.findViewById(R.id.txtHint1);
			mHint2 					= (TextView) mMainView.findViewById(R.id.txtHint2);
			mHint3 					= (TextView) mMainView.findViewById(R.id.txtHint3);
			
			mSave 					= (Button) 	 mMainView.findViewById(R.id.btnSaveQuestion);
			mSave.setOnClickListener(mOnSaveClicked);
			
			// initEditText runs before mRlQuestionHints is assigned below; its listeners use that
			// field only on later user input, and the touch listener also checks it for null.
			initEditText();
			
			// The back button closes the overlay the same way as a confirmed close;
			// stopAndDestruct clears this action again.
			BackStackManager.setBackAction(QuestionInputUI.class, new IListener() 
			{
				@Override
				public void onCall(Object... args) 
				{
					QuestionInputManager.hide();				
				}
			});
			
			mRlQuestionHints 		= (RelativeLayout)  mMainView.findViewById(R.id.rlQuestionHints);
			
			mClose 					= (ImageButton) 	mMainView.findViewById(R.id.btnCloseQuestionInput);
			mClose.setOnClickListener(mOnNoClicked);
			
			// Touching outside the input hides the keyboard and brings back the hints when nothing
			// has been typed. Returning true consumes the touch.
			mMainView.setOnTouchListener(new OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					// This runs before the mIsDead check because hideSoftKeyboard has its own
					// check.
					hideSoftKeyboard();
					
					if (!mIsDead)
					{
						if (mEtQuestionInput.getText().length() == 0)
						{
							mRlQuestionHints.setVisibility(View.VISIBLE);
						}
					}
					
					return true;
				}
			});
			
			SMFonts.setOtradaTo(mQuestionInputHeader, mHint1, mHint2, mHint3, mSave);
		}
	}
	
	private void initEditText() 
	{
	    if (!mIsDead)
	    {
			mEtQuestionInput = (EditText) mMainView.findViewById(R.id.etQuestionInput);
			
			mEtQuestionInput.setOnTouchListener(new OnTouchListener() 
			{	
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					if (!mIsDead)
					{
						// A press into an empty field toggles the hint panel: a visible panel
						// becomes invisible, and the next press shows it again.
						if(event.getAction() == MotionEvent.ACTION_DOWN && mRlQuestionHints != null && mEtQuestionInput.getText().length() == 0)
						{
							if (mRlQuestionHints.getVisibility() == View.VISIBLE)
							{
								mRlQuestionHints.setVisibility(View.INVISIBLE);
							}
							else
							{
								mRlQuestionHints.setVisibility(View.VISIBLE);
							}
						}
					}
					
					// Returning false leaves the EditText's own handling of the touch, such as
					// focus and cursor placement, in place.
					return false;
				}
			});
			
			TextWatcher tmpWatcher = new TextWatcher() 
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void afterTextChanged(Editable s) 
				{
					if (!mIsDead)
					{
						if (s.length() > 0)
						{
							if (mSave.getVisibility() == View.INVISIBLE)
							{
								mSave.setVisibility(View.VISIBLE);
							}
							
							if (mRlQuestionHints.getVisibility() == View.VISIBLE)
							{
								mRlQuestionHints.setVisibility(View.INVISIBLE);
							}
							
							// drop the last char on repeated whitespace or punctuation
							if (s.toString().endsWith("  ") || s.toString().endsWith("\n") || s.toString().endsWith("!!")  || 
									s.toString().endsWith("! !") || s.toString().endsWith("??") || s.toString().endsWith("? ?") ||
									s.toString().endsWith(",,")  || s.toString().endsWith(", ,") || s.toString().endsWith(";;") ||
									s.toString().endsWith("; ;") || s.toString().endsWith("::")  || s.toString().endsWith(": :") ||
									s.toString().endsWith("..")  || s.toString().endsWith(". .")
							)
							{
								// Calling setText fires afterTextChanged again, so the check
								// repeats on the shorter text. Example: "Why??" becomes "Why?",
								// and "Hi\n" becomes "Hi". setSelection moves the cursor to the
								// end of the shortened text.
								mEtQuestionInput.setText(s.toString().substring(0, s.length() - 1));
								mEtQuestionInput.setSelection(mEtQuestionInput.length());
							}
						}
						else
						{
							// Empty text hides the save button, so a blank question cannot be
							// submitted, and shows the hints again.
							mSave.setVisibility(View.INVISIBLE);
							
							mRlQuestionHints.setVisibility(View.VISIBLE);
						}
					}
				}
			};
			
			mEtQuestionInput.addTextChangedListener(tmpWatcher);
			mEtQuestionInput.requestFocus();
	    }
	}
	
	/**
	 * The input's window token tells the input method which window to close the keyboard for, so
	 * mEtQuestionInput must still be set here.
	 */
	public void hideSoftKeyboard() 
	{
	    if (!mIsDead)
	    {
	    	InputMethodManager 	tmpIMM = (InputMethodManager) mContext.getSystemService(Service.INPUT_METHOD_SERVICE);
			
			tmpIMM.hideSoftInputFromWindow(mEtQuestionInput.getWindowToken(), 0);
	    }
	}
	
	/**
	 * The question is sent only after NetworkManager's connection check calls back. The progress
	 * dialog is keyed by this class, so both result callbacks stop the same dialog.
	 */
	private void saveToServer(final String question)
	{
		if (!mIsDead)
		{
			NetworkManager.getInstance().checkConnection(new IListener() 
			{	
				@Override
				public void onCall(Object... args) 
				{
					if (!mIsDead)
					{
						UI.showProgress(QuestionInputUI.class);
						
						JSONObject 		tmpMyInfoToSave 	= new JSONObject();
						// The question goes under the key "qsn"; the user id is sent separately in
						// the JSON array built below.
						tmpMyInfoToSave.put("qsn"			, question);
						
						IErrorListener 	tmpOnEr 			= new IErrorListener() 
						{
							@Override
							public void onError(Object... args) 
							{
								// The progress stops even when the overlay was closed meanwhile; the rest
								// is skipped then.
								UI.stopProgressDialog(QuestionInputUI.class);
								
								if (!mIsDead)
								{
									Out._l("sm_sq :: QuestionInputUI :: onError ");
									
									if (args!=null && args.length > 0 && args[0]!=null)
									{
										Out._l("sm_sq :: QuestionInputUI :: onError errMsg = " + args[0]);
									}
									
									Toast tmpToast = Toast.makeText(UI.getUIContext(), R.string.server_err, Toast.LENGTH_LONG);
									tmpToast.setGravity(Gravity.CENTER, 0, 0);
									tmpToast.show();
								}
							}
						};
		
						IListener 		tmpOnOk 			= new IListener() 
						{
							@Override
							public void onCall(Object... args) 
							{
								// The local copy is the question as saved, with its "?". It is kept and
								// the progress stopped even when the overlay was closed meanwhile.
								UserInfo tmpMyInfo = UserInfoManager.getInstance().getUserInfo();
								tmpMyInfo.mQuestion = question;
								UserInfoManager.getInstance().setUserInfo(tmpMyInfo);
								
								UI.stopProgressDialog(QuestionInputUI.class);
								
								if (!mIsDead)
								{
									Out._l("sm_sq :: QuestionInputUI :: onOK");
									
									if (args!=null && args.length > 0 && args[0]!=null)
									{
										Out._l("sm_sq :: QuestionInputUI :: onOK onOkMsg = " + args[0].toString());
									}
									
									// Success closes the overlay through the manager, which in
									// turn calls stopAndDestruct.
									QuestionInputManager.hide();
								}
							}
						};
		
						JSONArray 		tmpUserId = new JSONArray();
						tmpUserId.put(UserInfoManager.getInstance().getUserInfo().mUserID);
		
						AmfInterface.getInstance().requestToServer( "proj.tests.getset", tmpOnOk, tmpOnEr, 1, tmpMyInfoToSave, null, tmpUserId, false, false, true);
					}
				}
			});
		}
	}
	
	@Override
	public ObjectUI getUI() 
	{
		return this;
	}
	
	@Override
	public void stopAndDestruct() 
	{
		if (!mIsDead)
		{	
			if (mEtQuestionInput != null)
			{
				// The keyboard is hidden while mIsDead is still false, because hideSoftKeyboard
				// does nothing after it is set.
				hideSoftKeyboard();
				
				mEtQuestionInput.setOnClickListener(null);
				mEtQuestionInput = null;
			}
			
			// From here on every listener of this overlay is a no-op, even if it fires before it
			// is detached below. A second call to this method skips the whole body.
			mIsDead = true;
			
			BackStackManager.clearBackAction(QuestionInputUI.class);
			
			if (mRlQuestionHints != null)
			{
				// The hint panel is made visible again before its reference is dropped.
				mRlQuestionHints.setVisibility(View.VISIBLE);
				
				mRlQuestionHints = null;
			}
			
			if (mSave != null)
			{
				mSave.setOnClickListener(null);
				mSave = null;
			}
			
			if (mClose != null)
			{
				mClose.setOnClickListener(null);
				mClose = null;
			}
			
			if (mMainView != null)
			{
				mMainView.setOnTouchListener(null);
			}
			
			mOnNoClicked 			= null;
			mOnSaveClicked 			= null;
			
			mQuestionInputHeader 	= null;
			
			mHint1 					= null;
			mHint2 					= null;
			mHint3 					= null;
			
			super.stopAndDestruct();
		}
	}
}
