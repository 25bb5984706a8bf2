/*
 * Backs the book gallery with one cover per book in the caller's vector. The vector is read on
 * each call, so changes to it appear after notifyDataSetChanged. Item ids are the positions.
 */
package com.daltevia.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.daltevia.R;
import com.daltevia.data.BookInfoData;

import java.util.Vector;

/**
 * Cover gallery over the caller's vector of books; a book without a bitmap yet shows the
 * missing-cover image until notifyDataSetChanged after its download.
 */
public class GalleryListAdapter extends BaseAdapter
{
	private Vector<BookInfoData>			mBookList;
	private LayoutInflater					mInflater;

	public GalleryListAdapter(Context context, Vector<BookInfoData> bookList)
	{
		super();
		// The caller's vector is kept rather than copied, so both share it.
		mBookList = bookList;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount()
	{
		return mBookList.size();
	}

	public Object getItem(int position)
	{
		return mBookList.elementAt(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Both image branches run on every bind, so a recycled view never keeps another book's
		// cover.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.book_gallery_list_adapter, parent, false);
		}

		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
		BookInfoData book = mBookList.elementAt(position);
		if (book.mBitmap != null)
		{
			imgIcon.setImageBitmap(book.mBitmap);
		}
		else
		{
			imgIcon.setImageResource(R.drawable.missingcover);
		}
		return convertView;
	}
}
