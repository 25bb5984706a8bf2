/*
 * Turns a parsed response document into a list of BuySellData entries through SAX-style callbacks.
 * StartElement records which element is open and starts a new record at each merchant element, and
 * Characters appends text to the matching field of that record, to the error text or to one of two
 * per-merchant price buffers. When a merchant element closes, EndElement uses those buffers to
 * emit one entry, or two when both a new and a used price were given. Callers read GetBuySellData
 * and GetErrorMessage once parsing ends.
 */
package com.daltevia.xml;

import com.daltevia.data.BuySellData;

import java.util.Vector;

import org.xml.sax.Attributes;

public class XMLSellDataParser extends XMLResponseParserAbstract 
{
	private final String TAG = "XMLBuySellDataParser";
	private final String ELEMENT_error = "error";
	private final String ELEMENT_merchant_id = "merchant_id";
	private final String ELEMENT_merchant_name = "name";
	private final String ELEMENT_price = "price";
	private final String ELEMENT_notes = "notes";
	private final String ELEMENT_link = "link";
	
	/**
	 * Holds the condition attribute of the open price element and is cleared whenever any element
	 * ends.
	 */
	private String mCurrPriceAttribute = "";
	private String mCurrElement = "";
	private String mErrMessage = "";
	private BuySellData mCurrBuySellData;
	private Vector<BuySellData> mBuySellDataVector = new Vector<BuySellData>(1,1);
    
    /**
     * Price text for the merchant being parsed, kept apart from the record so the condition can be
     * decided at merchant end; both are reset after each merchant.
     */
    private String newPrice = "";
    private String usedPrice = "";
    
	public XMLSellDataParser()
	{
	}

	@Override
	public void Characters(String value) 
	{
		// Text of one element can arrive over several calls, so every field is appended to rather
		// than assigned.
		if (mCurrElement.equals(ELEMENT_error))
		{
			mErrMessage += value;
		}
		else if (mCurrElement.equals(ELEMENT_merchant_id))
		{
			mCurrBuySellData.mMerchantId += value;
		}
		else if (mCurrElement.equals(ELEMENT_merchant_name))
		{
			mCurrBuySellData.mMerchantName += value;
		}
		else if (mCurrElement.equals(ELEMENT_price))
		{
			// Any condition other than "new", including a missing attribute (getValue gives null),
			// is filed as the used price.
			if ("new".equals(mCurrPriceAttribute))
			{
            	newPrice += value;
			}
            else
            {
                usedPrice += value;
            }
		}
		else if (mCurrElement.equals(ELEMENT_notes))
		{
			mCurrBuySellData.mComments += value;
		}
		else if (mCurrElement.equals(ELEMENT_link))
		{
			mCurrBuySellData.mLink += value;
		}
	}

	@Override
	public void EndDocument() 
	{
	}

	@Override
	public void EndElement(String localName) 
	{
		// Clearing the current element stops text that follows a closing tag from being appended
		// to the last field.
		mCurrElement = "";
		mCurrPriceAttribute = "";
		
		if (localName.equals("merchant"))
		{
			if (mCurrBuySellData != null)
			{
                // Example: new 10.00 and used 7.50 give two entries, a used copy with condition
                // "2" added first, then the record with "1"; with no price at all the record is
                // added with its price fields unchanged.
                if (newPrice.length() > 0)
                {
                	mCurrBuySellData.mTotalPrice = newPrice;
                	mCurrBuySellData.mConditionId = "1";
                	mCurrBuySellData.mConditionText = "new";
                }
                
                if (usedPrice.length() > 0)
                {
                    if (newPrice.length() > 0)
                    {
                    	BuySellData usedData = mCurrBuySellData.Duplicate();

                    	usedData.mTotalPrice = usedPrice;
                    	usedData.mConditionId = "2";
                    	usedData.mConditionText = "used";

                    	mBuySellDataVector.add(usedData);
                    }
                    else
                    {
                    	mCurrBuySellData.mTotalPrice = usedPrice;
                    	mCurrBuySellData.mConditionId = "2";
                    	mCurrBuySellData.mConditionText = "used";
                    }
                }

                mBuySellDataVector.add(mCurrBuySellData);
                
				mCurrBuySellData = null;

                newPrice = "";
                usedPrice = "";
			}
		}
	}

	@Override
	public void StartDocument() 
	{
	}

	@Override
	public void StartElement(String localName, Attributes atts) 
	{
        if (localName.equals("response"))
        {
        	// mSuccessResponse is true only when the status attribute is exactly "ok".
        	if (atts.getValue("status").equals("ok"))
        		mSuccessResponse = true;
        	else
        		mSuccessResponse = false;
        }
        else if (localName.equals("merchant"))
		{
			mCurrBuySellData = new BuySellData();
		}
		else if (localName.equals("price"))
		{
			mCurrPriceAttribute = atts.getValue("condition");
		}
		
		// Set after the branches so every element, including response and merchant, becomes the
		// current element.
		mCurrElement = localName;
	}

	public String GetErrorMessage()
    {
        return mErrMessage;
    }

	public Vector<BuySellData> GetBuySellData()
    {
        // Returns the parser's own vector, so later parsing with this instance changes what the
        // caller holds.
        return mBuySellDataVector;
    }
}
