/*
 * Static controller that shows at most one wizard at a time. showWizard reads the type's viewed
 * flag through a callback; if the flag is unset, it disposes any current wizard, announces
 * ON_WIZARD_SHOW, registers a back action, builds a WizardUI over the main layout, listens for
 * main view changes and marks the type viewed. Continue, back and a main view change all lead to
 * stopAndDestruct, which announces ON_WIZARD_HIDE, clears the back action, and removes and
 * disposes the UI. The static mWizardUI is the only state shared between these calls.
 */
package p4t.smdg.modules.wizard;

import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.LocalDataManager;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.helpers.MainViewManager;

public class WizardsManager
{
    public static final String ON_WIZARD_SHOW = "ON_WIZARD_SHOW";
    public static final String ON_WIZARD_HIDE = "ON_WIZARD_HIDE";

    /**
     * Holds the single live wizard; showWizard disposes it before creating another.
     */
    private static WizardUI mWizardUI = null;

    private static IEventsListener mOnMainViewChanged = new IEventsListener()
    {
        @Override
        public void invoke(Object... obj) {
            // A main view change closes the wizard so it does not stay over a different screen.
            WizardsManager.stopAndDestruct();
        }
    };

    private static class State
    {
        /**
         * The only state saveWizardState acts on; any other value writes nothing.
         */
        public static final int VIEWED = 1;
    }

    public static void showWizard(String wizardType, String header, String text)
    {
        // Passing 0 as imageID makes WizardUI hide its image.
        showWizard(wizardType, header, text, 0);
    }

    public static void showWizard(final String wizardType, final String header, final String text, final int imageID)
    {
        readWizardViewed(wizardType, new IListener() {
            @Override
            public void onCall(Object... args) {
                // The callback receives one Boolean; true means the wizard was already viewed, and
                // then nothing is shown.
                boolean tmpIsWizardViewed = (Boolean) args[0];
                if (tmpIsWizardViewed == false) {
                    if (mWizardUI != null) {
                        stopAndDestruct();
                    }
                    GlobalEventDispatcher.getInstance().dispatchEvent(ON_WIZARD_SHOW);

                    // Registered under WizardsManager.class so stopAndDestruct can clear the same
                    // entry.
                    BackStackManager.setBackAction(WizardsManager.class, new IListener() {
                        @Override
                        public void onCall(Object... args) {
                            stopAndDestruct();
                        }
                    });

                    mWizardUI = new WizardUI(header, text, imageID);
                    mWizardUI.addEvent(WizardUI.ON_CONTINUE_CLICKED, new IEventsListener() {
                        @Override
                        public void invoke(Object... obj) {
                            stopAndDestruct();
                        }
                    });

                    UI.addToOverMainLayout(mWizardUI);
                    MainViewManager.addEvent(mOnMainViewChanged);
                    // The flag is saved when the wizard is shown, not when Continue is pressed, so
                    // closing it by back or by a view change still counts as viewed.
                    saveWizardState(wizardType, State.VIEWED);
                }
            }
        });
    }

    private static void saveWizardState(String wizardType, int wizardState) {
        if (wizardState == State.VIEWED) {
            // Stores "1" under the wizard type key in "sm_profile_data", which readWizardViewed
            // reads back as viewed.
            LocalDataManager.writeString(wizardType, "1", "sm_profile_data");
        }
    }

    // A non-empty stored value means the wizard has already been shown
    private static void readWizardViewed(String wizardType, final IListener listener) {
        // With a null listener nothing is read.
        if (listener != null) {
            LocalDataManager.readString("sm_profile_data", wizardType, new ITypedListener<String>() {
                @Override
                public void onCall(String object) {
                    // null, "" and "   " give false; "1" gives true.
                    listener.onCall(!(object == null || object.trim().length() == 0));
                }
            });
        }
    }

    public static void stopAndDestruct()
    {
        // ON_WIZARD_HIDE and the back-action clearing run on every call, even when no wizard is
        // shown.
        GlobalEventDispatcher.getInstance().dispatchEvent(ON_WIZARD_HIDE);

        BackStackManager.clearBackAction(WizardsManager.class);

        if (mWizardUI != null) {
            // Unsubscribing before disposal keeps a later main view change from calling back into
            // a released wizard.
            MainViewManager.removeEvent(mOnMainViewChanged);
            UI.removeFromOverMainLayout(mWizardUI);
            mWizardUI.stopAndDestruct();
            mWizardUI = null;
        }
    }
}
