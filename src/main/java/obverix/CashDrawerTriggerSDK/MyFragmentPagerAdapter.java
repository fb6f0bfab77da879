/*
 * Feeds a view pager from two index-aligned lists, where the fragment at position i is titled by
 * the title at position i. updateList swaps both lists and asks the pager to refresh. Because
 * getItemPosition always returns POSITION_NONE, every page is rebuilt after each refresh.
 */
package obverix.CashDrawerTriggerSDK;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * This class is used to implement fragments
 *
 */

public class MyFragmentPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * The caller's lists are kept by reference, not copied, so later changes to them show through
     * here.
     */
    List<Fragment> m_fragmentList;
    List<String> m_pageTitleList;

    public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragmentList, List<String> pageTitleList)
    {
        super(fm);

        m_fragmentList = fragmentList;
        m_pageTitleList = pageTitleList;
    }

    /**
     * Both lists should be the same length, because getCount follows the fragment list while
     * getPageTitle indexes the title list with the same position.
     */
    public void updateList(List<Fragment> fragmentList, List<String> pageTitleList)
    {
        this.m_pageTitleList = pageTitleList;
        this.m_fragmentList = fragmentList;
        this.notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int i)
    {
        // Returns the stored instance instead of creating one, so the same Fragment object is
        // handed back for a position.
        return m_fragmentList.get(i);
    }

    @Override
    public int getCount()
    {
        return m_fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return m_pageTitleList.get(position);
    }

    // Every page is treated as changed, so all pages are recreated on notifyDataSetChanged
    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }
}
