/*
 * Base activity that fills a MenuDrawer's menu with SideDrawerItem rows, keeps one row highlighted
 * and passes clicks on to subclasses. Subclasses must assign mMenuDrawer, items, selected and
 * unSelected before this onCreate runs, since it uses them at once to load the sidedrawer layout
 * and build the MenuAdapter. A click records mActivePosition, restyles the new and previous rows
 * in setMenuItemSelected and then calls onMenuItemClicked. mActivePosition is saved and restored,
 * so the highlight survives recreation of the activity.
 */
package com.lannora.businesslogic.base;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lannora.R;

import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public abstract class SideMenuHelper extends ActionBarActivity implements MenuAdapter.MenuListener{

    /**
     * Bundle key for mActivePosition in the saved state.
     */
    public static final String STATE_ACTIVE_POSITION = "net.simonvt.menudrawer.samples.LeftDrawerSample.activePosition";
    /**
     * Index into items of the highlighted row; 0 when there is no saved state.
     */
    public int mActivePosition = 0;


    public MenuDrawer mMenuDrawer;
    public MenuAdapter mAdapter;
    protected ListView mList;
    public List<SideDrawerItem> items;

    protected abstract int getDragMode();

    protected abstract Position getDrawerPosition();

    /**
     * Called after the clicked row has been restyled, with the adapter's item at that position.
     */
    protected abstract void onMenuItemClicked(int position, SideDrawerItem item);

    /**
     * Colours passed to MenuAdapter; setMenuItemSelected paints the newly chosen row with
     * unSelected and the previous row with selected.
     */
    public int selected;
    public int unSelected;

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        if (inState != null)
            mActivePosition = inState.getInt(STATE_ACTIVE_POSITION);

        getSupportActionBar();

        mMenuDrawer.setMenuView(R.layout.sidedrawer);
        View v = mMenuDrawer.getMenuView();
        mAdapter = new MenuAdapter(this, items, selected, unSelected);
        mAdapter.setListener(this);
        mAdapter.setActivePosition(mActivePosition);
        ((ListView) v.findViewById(R.id.menuListView))
                .setAdapter(mAdapter);
        ((ListView) v.findViewById(R.id.menuListView))
                .setOnItemClickListener(mItemClickListener);
        ((ListView) v
                .findViewById(R.id.menuListView))
                .setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mMenuDrawer.setSlideDrawable(R.drawable.ic_drawer);
        mMenuDrawer.setDrawerIndicatorEnabled(true);
    }


    /**
     * Child views are indexed by visible position, so each row is looked up from the first visible
     * one; a row not on screen is styled by the adapter when it is laid out.
     */
    protected void setMenuItemSelected(int position) {
        // The previous position read below is taken from the adapter after this call.
        mAdapter.setActivePosition(position);

        //Get the list view from the menu
        View v = mMenuDrawer.getMenuView();
        ListView lv = (ListView) v.findViewById(R.id.menuListView);
        String imgName;
        int resource;
        // Position 7 with first visible position 5 maps to child 2. A row off screen maps outside
        // the child range, so getChildAt gives null and the row is skipped.
        View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
        if (row != null) {
            //Update the current position
            row.setBackgroundColor(unSelected);
            //Set the image to be of showing it is selected
            ImageView iv = (ImageView) row.findViewById(R.id.menuImage);
            // The lowercased title picks the drawable, so a title "Home" loads "home_selected"
            // here. The previous row below gets the drawable named by its lowercased title alone.
            imgName = items.get(position).mTitle.toLowerCase();
            resource = getResources().getIdentifier(imgName + "_selected", "drawable", getPackageName());
            iv.setImageResource(resource);
        }

        View prevRow = lv.getChildAt(mAdapter.getmPrevActivePosition() - lv.getFirstVisiblePosition());
        if (prevRow != null) {
            prevRow.setBackgroundColor(selected);
            //Update the prev image
            imgName = items.get(mAdapter.getmPrevActivePosition()).mTitle.toLowerCase();
            ImageView iv1 = (ImageView) prevRow.findViewById(R.id.menuImage);
            resource = getResources().getIdentifier(imgName, "drawable", getPackageName());
            iv1.setImageResource(resource);
        }
        System.out.println("Position is: " + position + "Prev position is: " + mAdapter.getmPrevActivePosition());
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_ACTIVE_POSITION, mActivePosition);
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Set before restyling so that onSaveInstanceState and onActiveViewChanged see the new
            // position.
            mActivePosition = position;
            mMenuDrawer.setActiveView(view, position);
            System.out.println("ITEM HAS BEEN CLICKED!");
            setMenuItemSelected(position);
            onMenuItemClicked(position, (SideDrawerItem) mAdapter.getItem(position));
        }
    };

    @Override
    public void onActiveViewChanged(View v) {
        // Keeps the drawer's active-view marker on mActivePosition when the adapter reports a new
        // view.
        mMenuDrawer.setActiveView(v, mActivePosition);
        System.out.println("Active View Changed. Pos: " + mActivePosition);
    }
}
