/*
 * Base for the builders that produce the fragments of the premium purchase pager. A subclass fills
 * mFragments in create() and gives the page to show first. stopAndDestruct() tears those fragments
 * down once and then stops the creator from being reused.
 */
package p4t.smdg.modules.payments;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import p4t.smdg.core.droid.ui.BaseFragment;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.helpers.IDestructible;

public abstract class AbstractPaymentsUICreator implements
	IDestructible {
	public List<Fragment>	mFragments	= new ArrayList<Fragment>();

	public boolean	mIsDead	= false;

	public abstract List<Fragment> create(ObjectUI parent);

	@Override
	public void stopAndDestruct() {
		// Guarded by mIsDead, so a second call does nothing.
		if (!mIsDead) {
			mIsDead = true;
			Out._l("sm_pf :: AbstractPremiumFragmentsCreator :: stopAndDestruct ");
			if (mFragments != null) {
				// Every stored fragment must be a BaseFragment, or this cast throws a
				// ClassCastException.
				for (Fragment tmpFragment : mFragments) {
					((BaseFragment) tmpFragment).stopAndDestruct();
				}

				mFragments.clear();
				// After this, mFragments is null for good. Subclasses must check mIsDead before
				// they add to it.
				mFragments = null;
			}
		}
	}

	public abstract int getStartItemIndex();

}
