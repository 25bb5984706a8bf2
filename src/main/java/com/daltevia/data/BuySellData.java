/*
 * Describes one purchase offer for a book, from a web merchant or a local store or library. Every
 * value is kept as text and starts empty. BuySellListAdapter later parses mMerchantId as an
 * integer and formats mTotalPrice, so those fields must hold numeric text before the offer is
 * shown in a list.
 */
package com.daltevia.data;

public class BuySellData 
{
	public String				mIsbn13;
	public String				mIsbn10;
	public String				mMerchantId;
	public String				mMerchantName;
	public String				mPrice;
	public String				mShippingGround;
	public String				mTotalPrice;
	public String				mLink;
	public String				mConditionId;
	public String				mConditionText;
	public String				mAvailabilityId;
	public String				mAvailabilityText;
	public String				mComments;
	public String				mStoreName;
	public String				mStorePhone;
	public String				mStoreAddr1;
	public String				mStoreAddr2;
	public String				mStoreCity;
	public String				mStoreState;
	public String				mStoreZip;
	public String				mStoreLat;
	public String				mStoreLon;
	public String				mStoreMiles;
	/**
	 * Both flags start false, so an offer counts as a plain web offer unless something sets one.
	 */
	public boolean				mIsLibrary;
	public boolean				mIsLocalBookstore;

	public BuySellData()
	{
		mIsbn13 = "";
		mIsbn10 = "";
		mMerchantId = "";
		mMerchantName = "";
		mPrice = "";
		mShippingGround = "";
		mTotalPrice = "";
		mLink = "";
		mConditionId = "";
		mConditionText = "";
		mAvailabilityId = "";
		mAvailabilityText = "";
		mComments = "";
		mStoreName = "";
		mStorePhone = "";
		mStoreAddr1 = "";
		mStoreAddr2 = "";
		mStoreCity = "";
		mStoreState = "";
		mStoreZip = "";
		mStoreLat = "";
		mStoreLon = "";
		mStoreMiles = "";
		mIsLibrary = false;
		mIsLocalBookstore = false;
	}
	
	/**
	 * Builds an independent copy field by field. Sharing the String values is harmless because
	 * strings are immutable, so changing a field on the copy never affects this object. Any field
	 * added to the class must also be copied here, or the copy keeps that field's empty default.
	 */
	public BuySellData Duplicate() 
	{
		BuySellData		returnValue = new BuySellData();
		returnValue.mIsbn13 = this.mIsbn13;
		returnValue.mIsbn10 = this.mIsbn10;
		returnValue.mMerchantId = this.mMerchantId;
		returnValue.mMerchantName = this.mMerchantName;
		returnValue.mPrice = this.mPrice;
		returnValue.mShippingGround = this.mShippingGround;
		returnValue.mTotalPrice = this.mTotalPrice;
		returnValue.mLink = this.mLink;
		returnValue.mConditionId = this.mConditionId;
		returnValue.mConditionText = this.mConditionText;
		returnValue.mAvailabilityId = this.mAvailabilityId;
		returnValue.mAvailabilityText = this.mAvailabilityText;
		returnValue.mComments = this.mComments;
		returnValue.mStoreName = this.mStoreName;
		returnValue.mStorePhone = this.mStorePhone;
		returnValue.mStoreAddr1 = this.mStoreAddr1;
		returnValue.mStoreAddr2 = this.mStoreAddr2;
		returnValue.mStoreCity = this.mStoreCity;
		returnValue.mStoreState = this.mStoreState;
		returnValue.mStoreZip = this.mStoreZip;
		returnValue.mStoreLat = this.mStoreLat;
		returnValue.mStoreLon = this.mStoreLon;
		returnValue.mStoreMiles = this.mStoreMiles;
		returnValue.mIsLibrary = this.mIsLibrary;
		returnValue.mIsLocalBookstore = this.mIsLocalBookstore;
		return returnValue;
	}
}
