/*
 * Turns a company code into its name: the code's position in one resource array picks the entry at
 * that position in a parallel name array, or null when the code is absent.
 */
package com.galtaza.util;

import android.content.Context;

import com.galtaza.R;

public class CompanyLookup {

	public static String companyNameByCode( Context context, String code ) {
		String company = null;
		int index = -1;
		String[] codeString = context.getResources().getStringArray(R.array.profile_company_code);
		// There is no early return, so a repeated code uses its last position.
		for ( int i = 0; i < codeString.length; i++ ) {
			if ( codeString[i].equals(code) ) {
				index = i;
			}
		}
		
		String[] nameString = context.getResources().getStringArray(R.array.profile_company_name);
		if ( index != -1 ) { 
			company = nameString[index];
		}
		
		return company;
	}
}
