/*
 * Parses one book-info response into a single BookInfoData as SAX-style callbacks arrive from
 * XMLResponseParser. StartElement takes success from the status attribute of the response element
 * and checks image dimensions. It also records which element is open. Characters appends that
 * element's text to the matching field or to the error message. EndElement clears the current
 * element and blanks the image URL when the cover is a one-pixel image or a known placeholder.
 * State is never reset, so each response needs a new instance.
 */
package com.daltevia.xml;

import com.daltevia.data.BookInfoData;

import org.xml.sax.Attributes;

public class XMLBookInfoDataParser extends XMLResponseParserAbstract {
	private final String TAG = "XMLBookInfoDataParser";
	
	/**
	 * Element names compared exactly against localName in Characters; text inside any other
	 * element is ignored.
	 */
	private final String ELEMENT_error = "error";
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
	/**
	 * Matched with its leading underscore as written.
	 */
	private final String ELEMENT_amazon_item= "_amazon_item";
	private final String ELEMENT_image= "image";
	
	private String mCurrElement = "";
	private String mErrMessage = "";
	private BookInfoData mBookInfoData = new BookInfoData();
	/**
	 * Once set by a one-pixel image element it stays true for the rest of the document.
	 */
	private boolean mIsCoverInvalid = false;
	
	public XMLBookInfoDataParser() {
		
	}
	
	/**
	 * Values are appended because one element's text may be delivered in several chunks, so a
	 * field that is already non-empty in a fresh BookInfoData would be extended, not replaced.
	 */
	public void Characters(String value) {
		if (mCurrElement.equals(ELEMENT_error)) {
			mErrMessage = mErrMessage + value;
		} else if (mCurrElement.equals(ELEMENT_isbn10)) {
			mBookInfoData.mIsbn10 = mBookInfoData.mIsbn10 + value;
		} else if (mCurrElement.equals(ELEMENT_isbn13)) {
			mBookInfoData.mIsbn13 = mBookInfoData.mIsbn13 + value;
		} else if (mCurrElement.equals(ELEMENT_title)) {
			mBookInfoData.mTitle = mBookInfoData.mTitle + value;
		} else if (mCurrElement.equals(ELEMENT_author)) {
			mBookInfoData.mAuthor = mBookInfoData.mAuthor + value;
		} else if (mCurrElement.equals(ELEMENT_binding)) {
			mBookInfoData.mBinding = mBookInfoData.mBinding + value;
		} else if (mCurrElement.equals(ELEMENT_msrp)) {
			mBookInfoData.mMsrp = mBookInfoData.mMsrp + value;
		} else if (mCurrElement.equals(ELEMENT_pages)) {
			mBookInfoData.mPages = mBookInfoData.mPages + value;
		} else if (mCurrElement.equals(ELEMENT_publisher)) {
			mBookInfoData.mPublisher = mBookInfoData.mPublisher + value;
		} else if (mCurrElement.equals(ELEMENT_published_date)) {
			mBookInfoData.mPublishedDate = mBookInfoData.mPublishedDate + value;
		} else if (mCurrElement.equals(ELEMENT_edition)) {
			mBookInfoData.mEdition = mBookInfoData.mEdition + value;
		} else if (mCurrElement.equals(ELEMENT_description)) {
			mBookInfoData.mDescription = mBookInfoData.mDescription + value;
		} else if (mCurrElement.equals(ELEMENT_rank)) {
			mBookInfoData.mRank = mBookInfoData.mRank + value;
		} else if (mCurrElement.equals(ELEMENT_rating)) {
			mBookInfoData.mRating = mBookInfoData.mRating + value;
		} else if (mCurrElement.equals(ELEMENT_amazon_item)) {
			mBookInfoData.mAmazonItem = mBookInfoData.mAmazonItem + value;
		} else if (mCurrElement.equals(ELEMENT_image)) {
			mBookInfoData.mImage = mBookInfoData.mImage + value;
		}
	}

	public void EndDocument() {

	}

	public void EndElement(String localName) {
		// Reset first so text between a nested element's end and its parent's end is not added to
		// the closed element's field.
		mCurrElement = "";
		
		// Drop the cover when it is a 1-pixel image or a "no image" placeholder
		if (mIsCoverInvalid || mBookInfoData.mImage.equals("http://partners.campusbooks.com/images/no_image.gif") || mBookInfoData.mImage.equals("http://www.campusbooks.com/images/no_image.gif")) {
			mBookInfoData.mImage = "";
		}
	}

	public void StartDocument() {

	}

	public void StartElement(String localName, Attributes atts) {
		if (localName.equals("response")) {
			// Any status value other than "ok" marks the response failed, and the caller then
			// discards the parsed data.
			if (atts.getValue("status").equals("ok")) {
				mSuccessResponse = true;
			} else {
				mSuccessResponse = false;
			}
		} else if (localName.equals(ELEMENT_image)) {
			// Both attributes are parsed as integers, and a non-numeric value throws
			// NumberFormatException out of the parse. Example: width 1 and height 120 flags the
			// cover, while width 120 and height 160 does not.
			int width = Integer.parseInt(atts.getValue("width"));
			int height = Integer.parseInt(atts.getValue("height"));
			
			if (width == 1 || height == 1) {
				mIsCoverInvalid = true;
			}
		}
		
		mCurrElement = localName;
	}
	
	/**
	 * Text collected from the error element, empty if the response had none.
	 */
	public String GetErrorMessage() {
		return mErrMessage;
	}
	
	/**
	 * Returns the same mutable object the callbacks filled, not a copy.
	 */
	public BookInfoData GetBookInfoData() {
		return mBookInfoData;
	}
}
