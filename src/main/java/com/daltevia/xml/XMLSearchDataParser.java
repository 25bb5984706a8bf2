/*
 * Turns an XML search or book-info response into a list of BookInfoData entries and a total page
 * count, using callbacks from XMLResponseParser. A fresh entry is created at each book start tag
 * and text of recognised child elements is appended to it. At the book end tag the entry is
 * stored, after placeholder or 1-pixel cover images are blanked. A pages element outside any book
 * supplies the total page count instead of one book's page count.
 */
package com.daltevia.xml;

import com.daltevia.data.BookInfoData;

import java.util.Vector;

import org.xml.sax.Attributes;

public class XMLSearchDataParser extends XMLResponseParserAbstract
{
	private final String TAG = "XMLSearchDataParser";
	
	// Element name
	private final String ELEMENT_error = "error";
	private final String ELEMENT_book = "book";
	private final String ELEMENT_isbn10 = "isbn10";
	private final String ELEMENT_isbn13 = "isbn13";
	private final String ELEMENT_title = "title";
	private final String ELEMENT_author = "author";
	private final String ELEMENT_binding = "binding";
	private final String ELEMENT_msrp = "msrp";
	private final String ELEMENT_pages = "pages";
	private final String ELEMENT_publisher = "publisher";
	private final String ELEMENT_published_date = "published_date";
	private final String ELEMENT_edition = "edition";
	private final String ELEMENT_description = "description";
	private final String ELEMENT_rank = "rank";
	private final String ELEMENT_rating = "rating";
	
	private final String ELEMENT_amazon_item = "_amazon_item";
	private final String ELEMENT_image = "image";
	
	// Values
	private String mCurrElement = "";
	private String mErrMessage = "";
	/**
	 * Completed book entries in document order.
	 */
	private Vector<BookInfoData> mBookInfoDataVector = new Vector<BookInfoData>(1, 1);
	
	/**
	 * Stays 1 unless a pages element outside any book has non-blank text.
	 */
	private int mTotalPages = 1;
	private String mTotalPagesText = "";
	
	// Temp data container
	private BookInfoData mTmpBookInfoData = null;
	
	/**
	 * Set when an image element in the current book has width or height 1; reset at each book
	 * start.
	 */
	private boolean mIsCoverInvalid = false;
	
	public XMLSearchDataParser()
	{
	}
	
	@Override
	public void Characters(String ch) 
	{
		// Matching uses the element name alone, so a known name is treated the same at any nesting
		// depth.
		if(mCurrElement.equals(ELEMENT_error))
		{
			mErrMessage += ch;
		}
		else if(mCurrElement.equals(ELEMENT_isbn10))
		{
			mTmpBookInfoData.mIsbn10 += ch;
		}
		else if(mCurrElement.equals(ELEMENT_isbn13))
		{
			mTmpBookInfoData.mIsbn13 += ch;
		}
		else if(mCurrElement.equals(ELEMENT_title))
		{
			mTmpBookInfoData.mTitle += ch;
		}
		else if(mCurrElement.equals(ELEMENT_author))
		{
			mTmpBookInfoData.mAuthor += ch;
		}
		else if(mCurrElement.equals(ELEMENT_binding))
		{
			mTmpBookInfoData.mBinding += ch;
		}
		else if(mCurrElement.equals(ELEMENT_msrp))
		{
			mTmpBookInfoData.mMsrp += ch;
		}
		else if(mCurrElement.equals(ELEMENT_pages))
		{
			// The total_pages is in the page element when mTmpBookInfoData == null.
			// Otherwise, it's in the book description.
			if(mTmpBookInfoData == null)
			{
				// Appended, as SAX may split the text, and parsed when the element ends.
				mTotalPagesText += ch;
			}
			else
			{
				mTmpBookInfoData.mPages += ch;
			}
		}
		else if(mCurrElement.equals(ELEMENT_publisher))
		{
			mTmpBookInfoData.mPublisher += ch;
		}
		else if(mCurrElement.equals(ELEMENT_published_date))
		{
			mTmpBookInfoData.mPublishedDate += ch;
		}
		else if(mCurrElement.equals(ELEMENT_edition))
		{
			mTmpBookInfoData.mEdition += ch;
		}
		else if(mCurrElement.equals(ELEMENT_description))
		{
			mTmpBookInfoData.mDescription += ch;
		}
		else if(mCurrElement.equals(ELEMENT_rank))
		{
			mTmpBookInfoData.mRank += ch;
		}
		else if(mCurrElement.equals(ELEMENT_rating))
		{
			mTmpBookInfoData.mRating += ch;
		}
		else if(mCurrElement.equals(ELEMENT_amazon_item))
		{
			mTmpBookInfoData.mAmazonItem += ch;
		}
		else if(mCurrElement.equals(ELEMENT_image))
		{
			mTmpBookInfoData.mImage += ch;
		}
	}

	@Override
	public void EndDocument() 
	{
	}

	@Override
	public void EndElement(String name) 
	{
		if(name.equals(ELEMENT_book))
		{
			// The cover is blanked if it was flagged as 1 pixel wide or tall, or if its URL equals
			// one of the two placeholder image URLs.
			if(mIsCoverInvalid || mTmpBookInfoData.mImage.equals("http://partners.campusbooks.com/images/no_image.gif") ||
					mTmpBookInfoData.mImage.equals("http://www.campusbooks.com/images/no_image.gif"))
			{
				mTmpBookInfoData.mImage = "";
			}
			
			mBookInfoDataVector.add(mTmpBookInfoData);
			// Reset so that a later pages element is read as the total page count rather than as a
			// book field.
			mTmpBookInfoData = null;
			
		}
		else if(name.equals(ELEMENT_pages) && mTmpBookInfoData == null && mTotalPagesText.trim().length() > 0)
		{
			// E.g. text " 12 " gives 12; non-numeric text makes parseInt throw
			// NumberFormatException, which propagates out of the parse.
			mTotalPages = Integer.parseInt(mTotalPagesText.trim());
		}
		
		// Cleared so text after this closing tag is not appended to the field that just closed.
		mCurrElement = "";
	}

	@Override
	public void StartDocument() 
	{
	}

	@Override
	public void StartElement(String name, Attributes atts) 
	{
		if(name.equals(ELEMENT_book))
		{
			// Reset so a flag raised for the previous book cannot blank this book's cover.
			mIsCoverInvalid = false;
			mTmpBookInfoData = new BookInfoData();
		}
		else if(name.equals("response"))
		{
			String status = atts.getValue("status");
			if(status.equals("ok"))
			{
				mSuccessResponse = true;
			}
			else
			{
				mSuccessResponse = false;
			}
		}
		else if (name.equals(ELEMENT_image))
		{
			int width = Integer.parseInt(atts.getValue("width"));
			int height = Integer.parseInt(atts.getValue("height"));
			// E.g. width="1" height="120" flags the cover, since either dimension being 1 is
			// enough.
			if(width == 1 || height == 1)
			{
				mIsCoverInvalid = true;
			}
			
		}
		// Set for every element so the Characters calls that follow are routed by this name.
		mCurrElement = name;	
	}
	
	public String GetErrorMessage()
	{
		return mErrMessage;
	}
	
	public Vector<BookInfoData> GetBookInfoDataVector()
	{
		return mBookInfoDataVector;
	}
	
	public int GetTotalPages()
	{
		return mTotalPages;
	}
}
