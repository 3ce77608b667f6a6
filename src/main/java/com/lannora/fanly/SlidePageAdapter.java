/*
 * Supplies the pages of a swipe pager, each an image with a localized title and description. Which
 * set is used depends on whether a Username is saved: without one there are seven pages starting
 * with a welcome page, with one the welcome page is dropped and six remain, drawn with grey text.
 * The constructor builds the image array and both string lists in matching order and length, and
 * instantiateItem reads all three by the same position.
 */
package com.lannora.fanly;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannora.generatedobjects.LocalizableString;

import java.util.ArrayList;

public class SlidePageAdapter extends PagerAdapter {

    // Declare Variables
    Context mContext;
    LayoutInflater mLayoutInflater;
    int[] mResources;
    ArrayList<String> titleLocalStrings;
    ArrayList<String> localStrings;
    /**
     * Opaque ARGB grey for the text on logged-in pages.
     */
    private static final int grey = 0xFF3D3D3D;
    /**
     * Read when the adapter is constructed, so MainActivity's application context must be
     * available by then.
     */
    private SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);
    Boolean logged = false;
    LocalizableString local = new LocalizableString();

    public SlidePageAdapter(Context context) {

        mResources  = new int[]{
        		R.drawable.slider1,
        		R.drawable.slider2,
        		R.drawable.slider3,
        		R.drawable.slider4,
        		R.drawable.slider5,
        		R.drawable.slider6,
        		R.drawable.slider7
        };
        
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if(!preferences.getString("Username", "").equals(""))
        {
        	logged = true;
        	
        	// Logged in: slider1 is dropped, so position 0 now shows slider2, and the string lists
        	// below drop their welcome entries to keep the indexes aligned. Example: logged in,
        	// position 0 gives slider2 with HowToTitle1Android; logged out, slider1 with
        	// WelcomeTitle.
        	mResources  = new int[]{
            		R.drawable.slider2,
            		R.drawable.slider3,
            		R.drawable.slider4,
            		R.drawable.slider5,
            		R.drawable.slider6,
            		R.drawable.slider7
            };
        }
        
        titleLocalStrings = new ArrayList<String>();
        if(!logged)
        {
        	titleLocalStrings.add(local.LocalizedString("WelcomeTitle"));
        }
        titleLocalStrings.add(local.LocalizedString("HowToTitle1Android"));
        titleLocalStrings.add(local.LocalizedString("HowToTitle2Android"));
        titleLocalStrings.add(local.LocalizedString("HowToTitle3Android"));
        titleLocalStrings.add(local.LocalizedString("HowToTitle4Android"));
        titleLocalStrings.add(local.LocalizedString("HowToTitle5Android"));
        titleLocalStrings.add(local.LocalizedString("HowToTitle6Android"));
        
        localStrings = new ArrayList<String>();
        if(!logged)
        {
        	localStrings.add(local.LocalizedString("WelcomeDesc"));
        }
        localStrings.add(local.LocalizedString("HowToDesc1Android"));
        localStrings.add(local.LocalizedString("HowToDesc2Android"));
        localStrings.add(local.LocalizedString("HowToDesc3Android"));
        localStrings.add(local.LocalizedString("HowToDesc4Android"));
        localStrings.add(local.LocalizedString("HowToDesc5Android"));
        localStrings.add(local.LocalizedString("HowToDesc6Android"));
    }

    @Override
    public int getCount() {
        // Page count comes from the image array, 7 logged out and 6 logged in; both string lists
        // have the same length, so every position is valid for all three.
        return mResources.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key returned by instantiateItem, so identity comparison is
        // enough; the cast needs the root of pager_item to be a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Declare Variables
    	
        View itemView = mLayoutInflater.inflate(R.layout.pager_item, container,
                false);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        imageView.setImageResource(mResources[position]);
        
        TextView titleText = (TextView) itemView.findViewById(R.id.titleView);
        titleText.setText(titleLocalStrings.get(position));
        
        TextView detailText = (TextView) itemView.findViewById(R.id.textView);
        detailText.setText(localStrings.get(position));
        // 14 scaled pixels, the unit setTextSize uses by default.
        detailText.setTextSize(14);
        
        if(logged)
        {
            titleText.setTextColor(grey);

            detailText.setTextColor(grey);
        }
        

        // The adapter adds the view to the container itself; the pager only keeps the returned
        // object as the page key.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
