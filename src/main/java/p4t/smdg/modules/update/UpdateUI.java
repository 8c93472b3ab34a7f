/*
 * Update dialog view inflated from a layout. Once it is added to the stage, it looks up its
 * buttons and text views, wires the clicks and dispatches UI_ADDED so the owner can fill in the
 * description. The update click disables itself, swaps the description for the progress text and
 * dispatches ON_UPDATE_CLICKED; cancel disables itself and dispatches ON_CLOSE_CLICKED.
 * stopAndDestruct detaches the click listeners and drops the view references.
 */
package p4t.smdg.modules.update;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;

public class UpdateUI extends ObjectUI implements ICanBeDisplayed {

	private Button mUpdate = null;
	public static final String UI_ADDED = "UI_ADDED";
	protected static final String ON_UPDATE_CLICKED = "ON_UPDATE_CLICKED";
	private ImageButton mCancel = null;
	protected static final String ON_CLOSE_CLICKED = "ON_CLOSE_CLICKED";
	private TextView mNews = null;
	private TextView mProgress = null;
	
	protected UpdateUI() {
		super(R.layout.m_update);
		// Views don't exist before ON_ADDED_TO_STAGE, so lookups wait for that event.
		if (!mIsDead) {
			addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() {

				@Override
				public void invoke(Object... args) {
					if (!mIsDead) {
						onAddedToStage();
					}
				}
			});
		}
	}
	
	private void onAddedToStage(){
		if (!mIsDead) {
			mUpdate = (Button) mMainView.findViewById(R.id.btnUpdate);
			mUpdate.setOnClickListener(mOnUpdateClick);
			mCancel = (ImageButton) mMainView.findViewById(R.id.btnCancel);
			mCancel.setOnClickListener(mOnCancelClick);
			mNews = (TextView) mMainView.findViewById(R.id.txtUpdateDesc);
			mProgress = (TextView) mMainView.findViewById(R.id.txtUpdatePreloader);
			// Dispatched only after all four views are found, so listeners can use them at once.
			dispatchEvent(UI_ADDED);
		}
	}
	
	public void setWhatsNew(String news){
		if (!mIsDead) {
			if (mNews != null && news != null){
				// The description is rendered as HTML, so server-sent markup shows formatted.
				mNews.setText(Html.fromHtml(news));
			}
		}
	}
	
	private View.OnClickListener mOnUpdateClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!mIsDead) {
				// Removing the listener makes a second tap do nothing while the download runs.
				mUpdate.setOnClickListener(null);
				mNews.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);
				dispatchEvent(ON_UPDATE_CLICKED);
			}
		}
	};
	
	private View.OnClickListener mOnCancelClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!mIsDead) {
				mCancel.setOnClickListener(null);
				dispatchEvent(ON_CLOSE_CLICKED);
			}
		}
	};
	
	protected void changePercent(int percent){
		if (!mIsDead) {
			if (mProgress != null) {
				// Example: 50 shows as "50" followed by the localized loading suffix.
				mProgress.setText(percent + UI.getLangString(R.string.percent_loading));
			}
		}
	}

	@Override
	public ObjectUI getUI() {
		return this;
	}

	@Override
	public void stopAndDestruct() {
		if (!mIsDead) {
			mIsDead = true;
			mProgress = null;
			mNews = null;
			if (mUpdate != null) {
				mUpdate.setOnClickListener(null);
				mUpdate = null;
			}
			mOnUpdateClick = null;
			if (mCancel != null) {
				mCancel.setOnClickListener(null);
				mCancel = null;
			}
			mOnCancelClick = null;
			super.stopAndDestruct();
		}
	}

}
