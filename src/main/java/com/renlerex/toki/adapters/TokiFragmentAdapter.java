/*
 * Supplies the three tabs of a pager: position 0 shows nearby chats, 1 the user's chats and 2
 * people. getItem builds a fragment for a position, getPageTitle gives its tab label, and getCount
 * fixes how many positions the pager asks for.
 */
package com.renlerex.toki.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.renlerex.toki.Fragments.MyChatsFragment;
import com.renlerex.toki.Fragments.NearbyFragment;
import com.renlerex.toki.Fragments.PeopleFragment;

public class TokiFragmentAdapter extends FragmentPagerAdapter {
    public TokiFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        Log.d("toki", "Toki Fragment Adapter: selected item " + i);

        Fragment fragmentToDisplay = null;

        // FragmentPagerAdapter calls getItem only when it holds no fragment for that position, so
        // each case builds a new instance. Any index outside 0 to 2 falls back to the nearby
        // fragment.
        switch (i){
            case 0:
                fragmentToDisplay=getNearbyFragment();
                break;
            case 1:
                fragmentToDisplay=getMyChatsFragment();
                break;
            case 2:
                fragmentToDisplay = new PeopleFragment();
                break;
            default:
                fragmentToDisplay=getNearbyFragment();
                break;
        }

        return fragmentToDisplay;
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem and getPageTitle; a higher count without new cases gives
        // extra nearby fragments titled "Default".
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "Default";

        switch (position){
            case 0:
                title = "Nearby";
                break;
            case 1:
                title = "My Chats";
                break;
            case 2:
                title = "People";
                break;
        }

        return title;
    }

    private Fragment getNearbyFragment(){
        return new NearbyFragment();
    }
    private Fragment getMyChatsFragment(){
        return new MyChatsFragment();
    }
}
