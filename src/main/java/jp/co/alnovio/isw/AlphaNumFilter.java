/*
 * Lets an edit through only when the whole inserted text is ASCII letters or digits; any other
 * insertion is replaced by nothing.
 */
package jp.co.alnovio.isw;

import android.text.InputFilter;
import android.text.Spanned;

// 半角英数字以外をはじくフィルタ

final class AlphaNumFilter implements InputFilter {
	
	final CodeInput input;
	
	AlphaNumFilter(CodeInput input) {
		this.input = input;
	}

	public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String s = source.toString();
		// A mixed paste such as "ab-1" is dropped whole. An empty source (a deletion) also fails
		// the + pattern, yet returning "" still removes the range.
		if ( ! s.matches("^[a-zA-Z0-9]+$") ) {
			return "";
		} else {
			return source;
		}

	}

}
