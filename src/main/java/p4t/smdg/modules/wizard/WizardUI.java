/*
 * Full-overlay wizard view inflated from R.layout.m_wizard, showing an optional header, text and
 * image plus a continue button. The constructor only stores the content; when the base class
 * dispatches ON_ADDED_TO_STAGE, init finds the views, hides each part that has no content, and
 * wires the button to dispatch ON_CONTINUE_CLICKED, after which UI_ADDED is dispatched.
 * stopAndDestruct releases the content and listeners, and getUI returns this view for
 * ICanBeDisplayed callers.
 */
package p4t.smdg.modules.wizard;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.utils.Strings;

public class WizardUI extends ObjectUI implements ICanBeDisplayed
{
    public static final String ON_CONTINUE_CLICKED        = "ON_CONTINUE_CLICKED";
    public static final String UI_ADDED                   = "UI_ADDED";

    private String mHeader          = null;
    private String mText            = null;
    /**
     * Drawable resource ID; zero or a negative value means no image.
     */
    private int mImageID        = 0;

    private ImageView mWizardImageView  = null;
    private Button mBtnSend            = null;

    //****************************************************************************************
    public WizardUI(String header, String text, int imageID)
    {
        super(R.layout.m_wizard);
        mHeader = header;
        mText = text;
        mImageID = imageID;

        // The stage listener is added only while alive and rechecks mIsDead in case disposal comes
        // before the view is added.
        if (mIsDead == false)
            addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() {
                @Override
                public void invoke(Object... obj) {
                    if (mIsDead == false)
                        onAddedToStage();
                }
            });
    }

    //****************************************************************************************
    private void onAddedToStage()
    {
        if (mIsDead == false)
        {
            init();
    
            dispatchEvent(UI_ADDED);
        }
    }

    //****************************************************************************************
    private void init()
    {
        if (mIsDead == false)
        {
            // Consume touches so they do not reach the views underneath the wizard
            mMainView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mIsDead == false) {
                        return true;
                    }

                    // Once disposed, touches are no longer consumed and pass through to the views
                    // underneath.
                    return false;
                }
            });

            TextView tmpHeader = (TextView)mContext.findViewById(R.id.txtWizardHeader);
            mBtnSend = (Button)mContext.findViewById(R.id.btnContinue);
            SMFonts.setOtradaTo(tmpHeader, mBtnSend);

            mWizardImageView = (ImageView)mContext.findViewById(R.id.ivWizard);
            TextView tmpWizardText = (TextView)mContext.findViewById(R.id.txtWizard);

            // Null or zero-length content hides its view with GONE, so it takes no space in the
            // layout; the text below follows the same rule.
            if (Strings.notNullOrZeroLen(mHeader) == true) {
                tmpHeader.setText(mHeader);
            } else {
                tmpHeader.setVisibility(View.GONE);
            }

            if (Strings.notNullOrZeroLen(mText) == true)
                tmpWizardText.setText(mText);
            else
                tmpWizardText.setVisibility(View.GONE);

            // Any ID of 0 or below hides the image, as with the 0 that the three-argument
            // showWizard passes.
            if (mImageID > 0)
                mWizardImageView.setImageResource(mImageID);
            else
                mWizardImageView.setVisibility(View.GONE);

            mBtnSend.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if (mIsDead == false)
                        dispatchEvent(ON_CONTINUE_CLICKED);
                }
            });
        }
    }

    //----------------------- [ IDisposable ] -------------------------------------------------------
    @Override
    public void stopAndDestruct()
    {
        if (mIsDead == false)
        {
            // Raised first so a repeat call returns early and a pending click dispatches nothing.
            mIsDead = true;

            mHeader = null;
            mImageID = 0;
            mText = null;

            mWizardImageView = null;

            if (mBtnSend != null)
            {
                mBtnSend.setOnClickListener(null);
                mBtnSend = null;
            }

            // Removing the touch listener stops the view from consuming touches through a listener
            // that references this object.
            if (mMainView != null)
                mMainView.setOnTouchListener(null);

            super.stopAndDestruct();
        }
    }

    //----------------------- [ ICanBeDisplayed ] -------------------------------------------------------
    @Override
    public ObjectUI getUI() {
        return this;
    }
}
