/*
 * Collects buy offers from an XML price response into BuySellData records, driven by the callbacks
 * that XMLResponseParser forwards. StartElement remembers the current element name. It opens a
 * fresh record at each offer and raises a flag while inside rental_detail. Characters appends text
 * to the record field that matches the current element, and EndElement clears that name and stores
 * the finished record when an offer closes. Error text is gathered separately. After parsing,
 * GetBuyData and GetErrorMessage return the results.
 */
package com.daltevia.xml;

import com.daltevia.data.BuySellData;

import java.util.Vector;

import org.xml.sax.Attributes;

public class XMLBuyDataParser extends XMLResponseParserAbstract 
{	
	// Element name
	private final String ELEMENT_error = "error";
	private final String ELEMENT_isbn10 = "isbn10";
	private final String ELEMENT_isbn13 = "isbn13";
	private final String ELEMENT_merchant_id = "merchant_id";
	private final String ELEMENT_merchant_name = "merchant_name";
	private final String ELEMENT_price = "price";
	private final String ELEMENT_shipping_ground = "shipping_ground";
	private final String ELEMENT_total_price = "total_price";
	private final String ELEMENT_link = "link";
	private final String ELEMENT_condition_id = "condition_id";
	private final String ELEMENT_condition_text = "condition_text";
	private final String ELEMENT_availability_id = "availability_id";
	private final String ELEMENT_availability_text = "availability_text";
	private final String ELEMENT_comments = "comments";
	
	
	// Values
	private String mCurrElement = "";
	/**
	 * Record being filled; non-null only between an offer start tag and its end tag, so text
	 * outside any offer is never stored.
	 */
	private BuySellData mCurrBuyData;
	private String mErrMessage = "";
	/**
	 * Completed offers in document order; the vector starts at capacity 1 and grows by 1 as offers
	 * are added.
	 */
	private Vector<BuySellData> mBuyDataVector;
	
	/**
	 * True from a rental_detail start tag to its end tag; while set, text of any nested element is
	 * not appended to the offer.
	 */
	private boolean mIsInRentalDetail;
	
	public XMLBuyDataParser()
	{
		mBuyDataVector = new Vector<BuySellData>(1, 1);
		mIsInRentalDetail = false;
	}
	
	@Override
	public void Characters(String ch) 
	{
		// Error text is checked before the offer test, so it is captured even outside any offer.
		if(mCurrElement.equals(ELEMENT_error))
		{
			mErrMessage += ch;
		}
		else
		{
			if(mCurrBuyData != null)
			{
				if(!mIsInRentalDetail)
				{
					// Fields are appended rather than assigned because one element's text may
					// arrive in several chunks, e.g. "12." then "50" builds "12.50".
					if(mCurrElement.equals(ELEMENT_isbn10))
					{
						mCurrBuyData.mIsbn10 += ch;
					}
					else if(mCurrElement.equals(ELEMENT_isbn13))
					{
						mCurrBuyData.mIsbn13 += ch;
					}
					else if(mCurrElement.equals(ELEMENT_merchant_id))
					{
						mCurrBuyData.mMerchantId += ch;
					}
					else if(mCurrElement.equals(ELEMENT_merchant_name))
					{
						mCurrBuyData.mMerchantName += ch;
					}
					else if(mCurrElement.equals(ELEMENT_price))
					{
						mCurrBuyData.mPrice += ch;
					}
					else if(mCurrElement.equals(ELEMENT_shipping_ground))
					{
						mCurrBuyData.mShippingGround += ch;
					}
					else if(mCurrElement.equals(ELEMENT_total_price))
					{
						mCurrBuyData.mTotalPrice += ch;
					}
					else if(mCurrElement.equals(ELEMENT_link))
					{
						mCurrBuyData.mLink += ch;
					}
					else if(mCurrElement.equals(ELEMENT_condition_id))
					{
						mCurrBuyData.mConditionId += ch;
					}
					else if(mCurrElement.equals(ELEMENT_condition_text))
					{
						mCurrBuyData.mConditionText += ch;
					}
					else if(mCurrElement.equals(ELEMENT_availability_id))
					{
						mCurrBuyData.mAvailabilityId += ch;
					}
					else if(mCurrElement.equals(ELEMENT_availability_text))
					{
						mCurrBuyData.mAvailabilityText += ch;
					}
					else if(mCurrElement.equals(ELEMENT_comments))
					{
						mCurrBuyData.mComments += ch;
					}
					else if(mCurrElement.equals("store_name"))
					{
						mCurrBuyData.mStoreName += ch;
					}
					else if(mCurrElement.equals("store_phone"))
					{
						mCurrBuyData.mStorePhone += ch;
					}
					else if(mCurrElement.equals("store_addr1"))
					{
						mCurrBuyData.mStoreAddr1 += ch;
					}
					else if(mCurrElement.equals("store_addr2"))
					{
						mCurrBuyData.mStoreAddr2 += ch;
					}
					else if(mCurrElement.equals("store_city"))
					{
						mCurrBuyData.mStoreCity += ch;
					}
					else if(mCurrElement.equals("store_state"))
					{
						mCurrBuyData.mStoreState += ch;
					}
					else if(mCurrElement.equals("store_zip"))
					{
						mCurrBuyData.mStoreZip += ch;
					}
					else if(mCurrElement.equals("store_lat"))
					{
						mCurrBuyData.mStoreLat += ch;
					}
					else if(mCurrElement.equals("store_lon"))
					{
						mCurrBuyData.mStoreLon += ch;
					}
					else if(mCurrElement.equals("store_miles"))
					{
						mCurrBuyData.mStoreMiles += ch;
					}
					else if(mCurrElement.equals("LIBRARY"))
					{
						// Only the arrival of text marks the offer; its content is ignored, and an
						// empty LIBRARY element produces no Characters call, so it leaves the flag
						// unset.
						mCurrBuyData.mIsLibrary = true;
					}
					else if(mCurrElement.equals("LOCAL"))
					{
						mCurrBuyData.mIsLocalBookstore = true;
					}
				}
			}
		}		
	}

	@Override
	public void EndDocument() 
	{
	}

	@Override
	public void EndElement(String name) 
	{
		// Cleared first, so whitespace between this closing tag and the next start tag is not
		// appended to the field that just closed.
		mCurrElement = "";
		if(name.equals("offer"))
		{
			// An offer end tag with no matching start leaves the record null and adds nothing.
			if(mCurrBuyData != null)
			{
				mBuyDataVector.add(mCurrBuyData);
				mCurrBuyData = null;
			}
		}
		else if(name.equals("rental_detail"))
		{
			// A plain boolean, so closing an inner rental_detail ends the skipping even if an
			// outer one is still open.
			mIsInRentalDetail = false;
		}
	}

	@Override
	public void StartDocument() 
	{
	}

	@Override
	public void StartElement(String name, Attributes atts) 
	{
		if(name.equals("response"))
		{
			String status = atts.getValue("status");
			// Only the exact status "ok" counts as success; any other value sets the flag false.
			if(status.equals("ok"))
			{
				mSuccessResponse = true;
			}
			else
			{
				mSuccessResponse = false;
			}
		}
		else if(name.equals("offer"))
		{
			// The previous record was already stored at its end tag, so replacing it here loses
			// nothing.
			mCurrBuyData = new BuySellData();
		}
		else if(name.equals("rental_detail"))
		{
			mIsInRentalDetail = true;
		}
		
		// Set after the branches for every element, including response and offer, so the text that
		// follows is routed by this name.
		mCurrElement = name;	
	}
	
	public String GetErrorMessage()
	{
		return mErrMessage;
	}
	
	public Vector<BuySellData> GetBuyData()
	{
		// Returns the parser's own vector, which is built up during parsing rather than copied.
		return mBuyDataVector;
	}	
}
