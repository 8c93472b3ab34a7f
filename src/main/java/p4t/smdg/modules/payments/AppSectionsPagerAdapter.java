package p4t.smdg.modules.payments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the premium screen, one fragment each; a null list has no pages. It keeps its own copy of
 * the list, because the creator clears its list when the screen closes, while the pager may still lay
 * out.
 */
public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments = null;

	public AppSectionsPagerAdapter(FragmentManager pFragmentManager, List<Fragment> pFragments) {
		super(pFragmentManager);
		mFragments = pFragments != null ? new ArrayList<Fragment>(pFragments) : null;
	}

	@Override
	public Fragment getItem(int pPosition) {
		return mFragments.get(pPosition);
	}

	@Override
	public int getCount() {
		return mFragments != null ? mFragments.size() : 0;
	}
}
