/*
 * Multiplies two Doubles through BigDecimals built from their decimal strings, so 0.1 × 3.0 gives
 * 0.3 rather than 0.30000000000000004. A null argument throws a NullPointerException.
 */
package com.veldelor.common;

import java.math.BigDecimal;

/**
 * 精确计算
 */
public class NumberUtil {

	/** 精确乘法 */
	public static Double mul(Double v1, Double v2) {
		BigDecimal b1 = new BigDecimal(v1.toString());
		BigDecimal b2 = new BigDecimal(v2.toString());
		return Double.valueOf(b1.multiply(b2).doubleValue());
	}
}
