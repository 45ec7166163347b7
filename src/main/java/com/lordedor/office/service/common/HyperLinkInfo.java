/*
 * Carries one hyperlink's page numbers, link type, target string and bounding Rect, plus an image
 * width and height, and moves them across processes as a Parcelable. writeToParcel and
 * readFromParcel must keep the same field order: three ints, the target string, the Rect, a flag
 * byte, then width and height. CREATOR rebuilds instances through the Parcel constructor.
 */
package com.lordedor.office.service.common;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class HyperLinkInfo implements Parcelable{
	public int		callPageNum;
	public int		pageNum;
	public int		linkType;
	public String	target;
	public Rect		bounds;
	public int width, height;
	
	public HyperLinkInfo() {}
	
	public HyperLinkInfo(Parcel in) {
		readFromParcel(in);
	}

	public HyperLinkInfo(int callPageNum, int pageNum, int linkType, String target, Rect bounds) {
		this.callPageNum = callPageNum;
		this.pageNum = pageNum;
		this.linkType = linkType;
		this.target = target;
		this.bounds = bounds;
	}
	
	public HyperLinkInfo(int callPageNum, int pageNum, int linkType, String target, Rect bounds, int width, int height) {
		this.callPageNum = callPageNum;
		this.pageNum = pageNum;
		this.linkType = linkType;
		this.target = target;
		this.bounds = bounds;
		this.width = width;
		this.height = height;
	}
	
	public int getPageNum() {
		return pageNum;
	}

	public int getLinkType() {
		return linkType;
	}

	public String getTarget() {
		return target;
	}

	public Rect getBounds() {
		return bounds;
	}
	
	public void setImageResolution(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public int getImageWidth() {
		return width;
	}
	
	public int getImageHeight() {
		return height;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int bChanged = 1;
		dest.writeInt(callPageNum);
		dest.writeInt(pageNum);
		dest.writeInt(linkType);
		dest.writeString(target);
		// bounds must already be set before writing; the no-argument constructor leaves it null.
		bounds.writeToParcel(dest, flags);
		// Always written as 1, so readFromParcel takes the branch that reads width and height.
		dest.writeByte((byte) bChanged);
		dest.writeInt(width);
		dest.writeInt(height);
	}
	
	public void readFromParcel(Parcel in) {
		callPageNum = in.readInt();
		pageNum = in.readInt();
		linkType = in.readInt();
		target = in.readString();
		// Reuses an existing Rect, so reading into an instance overwrites its bounds in place.
		if(bounds == null) bounds = new Rect();
		bounds.readFromParcel(in);
		try {
			if(in.readByte() == 1) {
				width = in.readInt();
				height = in.readInt();
			} else {
				width = 0;
				height = 0;
			}
		} catch(Exception e) {
			width = 0;
			height = 0;
		}
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public HyperLinkInfo createFromParcel(Parcel in) {
			return new HyperLinkInfo(in);
		}
		
		public HyperLinkInfo[] newArray(int size) {
			return new HyperLinkInfo[size];
		}	
	};
}
