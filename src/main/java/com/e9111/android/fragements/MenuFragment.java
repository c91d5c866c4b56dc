/*
 * Side menu whose rows pair the seven icon resources listed here with the labels in the
 * menu_list_txts string array. A tap toggles Main's menu and then opens the page for that row
 * position, or, for the last row, goes to the login screen.
 */
package com.e9111.android.fragements;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.e9111.android.R;
import com.e9111.android.activity.LoginActivity;
import com.e9111.android.activity.Main;
import com.e9111.android.adapter.MenuListAdapter;

public class MenuFragment extends BaseFragment implements
        AdapterView.OnItemClickListener {
    private ListView menuList;

    @Override
    public int getLayoutRes() {
        return R.layout.menu_view_layout;
    }

    @Override
    protected void initView(View layout) {
        menuList = (ListView) layout.findViewById(R.id.menuList);
        menuList.setDivider(getResources().getDrawable(R.drawable.menu_divider));
        // Icon order must match both the string array and the position cases in onItemClick.
        // Positions 2 and 6 use the same icon.
        menuList.setAdapter(new MenuListAdapter(getActivity(), new int[] {
                R.drawable.menu_item_account, R.drawable.menu_item_tradequery,
                R.drawable.menu_item_out, R.drawable.menu_item_in,
                R.drawable.menu_item_zaiquan, R.drawable.icon_jflc,
                R.drawable.menu_item_out }, getResources().getStringArray(
                R.array.menu_list_txts)));
        menuList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Toggled for every tap, including positions that have no case below.
        Main.getInstance().toggle();

        switch (position) {
        case 0:
            loadFragment(AccountInfoFragment.class);
            break;

        case 1:
            loadFragment(TradeQueryFragment.class);
            break;
        case 2:
            loadFragment(MyInvestListFragment.class);
            break;
        case 3:
            loadFragment(MyTenderListFragment.class);
            break;
        case 4:
            loadFragment(MyZaiquanFragment.class);
            break;

        case 5:
            loadFragment(JfAccountFragment.class);
            break;

        // Starts LoginActivity and finishes the current activity, so Back does not return to this
        // menu.
        case 6:
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();
            break;

        default:
            break;
        }
    }
}
