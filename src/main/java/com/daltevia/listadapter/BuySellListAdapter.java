/*
 * Feeds purchase offers to an Android list, showing each offer's merchant logo, condition and
 * total price. It reads straight from the vector it was given, without copying, so each row shows
 * that vector's contents at draw time. Rows are recycled through a view holder, and logos are
 * cached per merchant id.
 */
package com.daltevia.listadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltevia.R;
import com.daltevia.Utils;
import com.daltevia.data.BuySellData;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class BuySellListAdapter extends BaseAdapter 
{
	private final String					TAG = "BuySellListAdapter";
	private Vector<BuySellData>				mBuyList;
	private LayoutInflater					mInflater;
	/**
	 * Logos stay cached for the adapter's lifetime. Lookups that return null are not stored, so
	 * they are repeated for every row of that merchant.
	 */
	private Map<Integer, Bitmap>			mMerchantLogo = new HashMap<Integer, Bitmap>();
	private Context							mContext;

	public BuySellListAdapter(Context context, Vector<BuySellData> fileList)
	{
		super();
		mBuyList = fileList;
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	public int getCount() 
	{
		return mBuyList.size();
	}

	public Object getItem(int position) 
	{
		return mBuyList.elementAt(position);
	}

	public long getItemId(int position) 
	{
		// The id is the row position, so it does not follow an offer if the vector is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Bitmap						bmp = null; 
		
		ViewHolder holder;

		// Inflating only when no recycled view is offered, and keeping the holder in the tag,
		// avoids repeated findViewById calls while scrolling.
		if (convertView == null) 
		{
			convertView = mInflater.inflate(R.layout.buyer_seller_list_adapter, null);
			holder = new ViewHolder();
			holder.mImgIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.mTxtCondition = (TextView) convertView.findViewById(R.id.txtCondition);
			holder.mTxtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		final BuySellData buydata = mBuyList.elementAt(position);
		// Merchant logos are cached by merchant id.
		bmp = mMerchantLogo.get(new Integer(buydata.mMerchantId));
		if (bmp == null)
		{
			bmp = Utils.GetMerchantLogo(mContext, Integer.parseInt(buydata.mMerchantId));
			if (bmp != null)
				mMerchantLogo.put(new Integer(buydata.mMerchantId), bmp);
		}
		
		// When no logo is found, the icon is cleared, so a recycled row shows no other merchant's logo.
		holder.mImgIcon.setImageBitmap(bmp);
		
		holder.mTxtCondition.setText(mBuyList.elementAt(position).mConditionText);
		holder.mTxtPrice.setText("$" + Utils.FormatPriceString(mBuyList.elementAt(position).mTotalPrice));
		return convertView;
	}

	private class ViewHolder 
	{
		ImageView					mImgIcon;
		TextView					mTxtCondition;
		TextView					mTxtPrice;
	}
}
