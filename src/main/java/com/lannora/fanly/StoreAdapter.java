/*
 * List adapter that turns each Store into a storecell row showing its name, a one-line address and
 * a category icon. getView reads stores by position and reuses recycled rows, and getCount treats
 * a null list as empty.
 */
package com.lannora.fanly;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannora.generatedobjects.Store;

import java.util.List;

public class StoreAdapter extends BaseAdapter {
  	
  	Context mContext;
  	int layoutResourceId; 
  	List<Store> Stores;


  	/*Constructor with list below*/
  	public StoreAdapter (Context mContext, List<Store> objects) 
  	{
          super(); 
          this.mContext = mContext;
          Stores = objects;
      } // eofctor

  	
  	@Override
  	public int getCount() 
  	{
          return Stores != null ? Stores.size() : 0;
      } // eof getCount

  	
  	@Override
  	public Object getItem(int position) 
  	{
          // Returns null here and 0 from getItemId for every position, so rows come only through
          // getView.
          return null;
      } // eof getItem

  	
  	@Override
  	public long getItemId(int position) 
  	{
          return 0;
      } // eof getItemId
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {     	
          Store store = Stores.get(position); 

          if (convertView == null) 
          {
              // Inflating through a MainActivity cast means the context passed in must be a
              // MainActivity.
              convertView = ((MainActivity) mContext).getLayoutInflater().inflate(R.layout.storecell, null);
          }

          // for the text view
          TextView title = (TextView)convertView.findViewById(R.id.storeName);
          TextView details = (TextView)convertView.findViewById(R.id.storeAddress);
          ImageView cat = (ImageView) convertView.findViewById(R.id.storeImage);
          
          // Set values
          title.setText(store.Name);
          // Example: Address Main St, HousingNumber 12, addon a, City X gives Main St 12a, X; a
          // null addon is left out.
          details.setText(store.Address + " " + store.HousingNumber + (store.HousingNumberAddon != null ? store.HousingNumberAddon : "") + ", " + store.City);
          
          // The icon is found by name, so category 3 looks up shopcat3white; getIdentifier returns
          // 0 when no such drawable exists.
          int id = MainActivity.getAppContext().getResources().getIdentifier("shopcat" + (store.ShopCategory_Id) + "white", "drawable", MainActivity.getAppContext().getPackageName());
          cat.setImageResource(id);
          
          return convertView;
      }
}
