/*
 * Finds a nationality name by code using two parallel string-array resources, in which the name at
 * index i belongs to the code at index i.
 */
package com.galtaza.util;

import android.content.Context;

import com.galtaza.R;

public class NationalityUtils
{
	/**
	 * 通过国籍代码取出国家名,找不到时返回第一个国家名
	 */
	public static String getNationalityName(Context mContext,String code){
		String[] codeArray = mContext.getResources().getStringArray(R.array.nationality_code_array);
		String[] nameArray = mContext.getResources().getStringArray(R.array.nationality_name_array);
		for(int i=0;i < codeArray.length;i++){
			if(codeArray[i].equals(code)){
				return nameArray[i];
			}
		}
		// An unknown or null code falls back to the first name, so both arrays must be non-empty,
		// and the name array must be at least as long as the code array.
		return nameArray[0];
	}
}
