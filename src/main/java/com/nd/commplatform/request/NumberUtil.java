package com.nd.commplatform.request;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number text helpers.
 */
public class NumberUtil {

	/**
	 * The number rounded half up to the given decimals ("12.345", 2 gives "12.35"); a missing or
	 * blank value gives "0".
	 */
	public static String formatDecimal(String value, int scale) {
		if (value == null || value.trim().length() == 0) {
			return "0";
		}
		// Text that is not a number throws NumberFormatException. toPlainString avoids exponent
		// form, and a larger scale pads with zeros ("1.5", 2 gives "1.50").
		return new BigDecimal(value.trim()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}
}
