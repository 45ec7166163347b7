/*
 * Holds one catalog entry for a product as plain strings: identifiers, image URLs, price and
 * discount data, version, size, seller, category and rating. Every field is fixed at construction
 * except the local icon path, which is filled in later through its setter.
 */
package com.samsung.groupcast.application.start;

public class MoreGameItem {
	private final String mProductID;
	private final String mProductName;
	private final String mAppId;
	private final String mScreenShotImgURL;
	private final String mProductIconImgURL;
	/**
	 * The only mutable field; it stays null until setProductIconImgLocalPath is called.
	 */
	private String mProductIconImgLocalPath;
	private final String mCurrencyUnit;
	/**
	 * Prices, the discount flag, version code, size and rating are all kept as unparsed strings,
	 * so callers must convert them before doing arithmetic or numeric comparisons.
	 */
	private final String mPrice;
	private final String mDiscountPrice;
	private final String mDiscountFlag;
	private final String mVersionName;
	private final String mVersionCode;
	private final String mRealContentSize;
	private final String mSellerName;
	private final String mCategoryName;
	private final String mAverageRating;
	
	/**
	 * All fifteen parameters are Strings, so the compiler cannot catch two arguments passed in
	 * swapped order; call sites must follow exactly this order. Values are stored as given, nulls
	 * included.
	 */
	public MoreGameItem(final String productID, final String productName, final String appId, final String screenShotImgURL, final String productIconImgURL, final String currencyUnit, final String price,
			final String discountPrice, final String discountFlag, final String versionName, final String versionCode, final String realContentSize, final String sellerName, final String categoryName,
			final String averageRating) {
		mProductID = productID;
		mProductName = productName;
		mAppId = appId; 
		mScreenShotImgURL = screenShotImgURL;
		mProductIconImgURL = productIconImgURL;
		mCurrencyUnit = currencyUnit;
		mPrice = price;
		mDiscountPrice = discountPrice;
		mDiscountFlag = discountFlag;
		mVersionName = versionName;
		mVersionCode = versionCode;
		mRealContentSize = realContentSize;
		mSellerName = sellerName;
		mCategoryName = categoryName;
		mAverageRating = averageRating;
	}
	
	public String getProductID() {
		return mProductID;
	}
	
	public String getProductName() {
		return mProductName;
	}
	
	public String getAppId() {
		return mAppId;
	}
	
	public String getScreenShotImgURL() {
		return mScreenShotImgURL;
	}
	
	public String getProductIconImgURL() {
		return mProductIconImgURL;
	}
	
	public String getProductIconImgLocalPath() {
		return mProductIconImgLocalPath;
	}
	
	/**
	 * The value is not checked, so passing null clears the stored path again.
	 */
	public void setProductIconImgLocalPath(String productIconImgLocalPath) {
		mProductIconImgLocalPath = productIconImgLocalPath;
	}
	
	public String getCurrencyUnit() {
		return mCurrencyUnit;
	}
	
	public String getPrice() {
		return mPrice;
	}

	public String getDiscountPrice() {
		return mDiscountPrice;
	}

	public String getDiscountFlag() {
		return mDiscountFlag;
	}

	public String getVersionName() {
		return mVersionName;
	}
	
	public String getVersionCode() {
		return mVersionCode;
	}
	
	public String getRealContentSize() {
		return mRealContentSize;
	}
	
	public String getSellerName() {
		return mSellerName;
	}
	
	public String getCategoryName() {
		return mCategoryName;
	}
	
	public String getAverageRating() {
		return mAverageRating;
	}
}
