/*
 * Autocomplete text field that offers suggestions at any text length, even when empty, because
 * enoughToFilter always returns true. Each constructor installs an input filter that drops a fixed
 * set of characters from typed or pasted text. It also adds a length limit when android:maxLength
 * is set in the layout.
 */
package com.galtaza.activity.homepage;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class MyAutoCompleteTextView extends AutoCompleteTextView {

	/**
	 * -1 means no limit; the value stays -1 when there are no attributes or maxLength is absent.
	 */
	int maxLength = -1;

	public boolean enoughToFilter() {
		return true;
	}

	public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setupFilters(attrs);
	}

	public MyAutoCompleteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.setupFilters(attrs);
	}

	public MyAutoCompleteTextView(Context context) {
		super(context);
		this.setupFilters(null);
	}

	/**
	 * setFilters replaces the whole filter array, including the length filter TextView builds from
	 * android:maxLength. The attribute is therefore read again here, and a LengthFilter is added
	 * back after the character filter.
	 */
	private void setupFilters(AttributeSet attrs) {
		if (attrs != null)
			maxLength = attrs.getAttributeIntValue(
					"http://schemas.android.com/apk/res/android", "maxLength",
					-1);

		InputFilter inputFilter = new InputFilter() {

			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {

				// 最后返回给TextView显示的字符串
				StringBuffer buffer = new StringBuffer();

				// 循环遍历字符，把非表情图标的字符加入要显示的字符串中并返回（也就是把表情图标过滤掉）
				for (int i = start; i < end; i++) {
					// Scans by char, not by code point. For the first two values in the list the
					// following char is skipped as well, so two chars are dropped together.
					char codePoint = source.charAt(i);
					if (!(codePoint == 0xD83C || codePoint == 0xD83D || codePoint == 0x274C
							|| codePoint == 0x2615 || codePoint == 0x26BD
							|| codePoint == 0x2753 || codePoint == 0x2728
							|| codePoint == 0x2B50 || codePoint == 0x26A1
							|| codePoint == 0x2601 || codePoint == 0x2B55 || codePoint == 0x26C4))
						buffer.append(codePoint);
					else if (codePoint == 0xD83C || codePoint == 0xD83D) {
						i++;
					}
				}

				// Spans from the source are copied when nothing was removed, so styled input keeps its styling.
				if (source instanceof Spanned && buffer.length() == end - start) {
					SpannableString sp = new SpannableString(buffer);
					TextUtils.copySpansFrom((Spanned) source, start, end, null,
							sp, 0);
					return sp;
				} else
					return buffer;
			}
		};

		// A maxLength of 0 or less adds no length filter.
		if (maxLength > 0) {
			setFilters(new InputFilter[] { inputFilter, new InputFilter.LengthFilter(
					maxLength) });

		} else {
			setFilters(new InputFilter[] { inputFilter });
		}
	}
}
