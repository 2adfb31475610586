/*
 * Orders gallery items by modified date, newest first, by comparing rhs to lhs.
 */
package com.km.funnycaricaturemaker;

import java.util.Comparator;

public class SortComparator implements Comparator<GalleryActivity.FileItem> {

	@Override
	public int compare(GalleryActivity.FileItem lhs, GalleryActivity.FileItem rhs) {
		return rhs.getModifiedDate().compareTo(lhs.getModifiedDate());
	}
}
