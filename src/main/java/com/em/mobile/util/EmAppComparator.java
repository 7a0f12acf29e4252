/*
 * Sorts CompanyApp entries in ascending getSort() order, and equal sort values compare as equal.
 */
package com.em.mobile.util;

import com.em.mobile.common.CompanyApp;

import java.util.Comparator;

public class EmAppComparator implements Comparator<CompanyApp> {

	@Override
	public int compare(CompanyApp lhs, CompanyApp rhs) {
		if(lhs.getSort()==rhs.getSort()){
			return 0;
		}else if(lhs.getSort()>rhs.getSort()){
			return 1;
		}
		return -1;
	}
}
