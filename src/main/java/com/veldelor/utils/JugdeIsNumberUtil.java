package com.veldelor.utils;

/**
 * 手机号校验
 */
public class JugdeIsNumberUtil {

	/** 11位大陆手机号 */
	public static boolean isPhoneNumberValid(String phoneNumber) {
		// Needs exactly 11 digits: 1, then 3–9, then nine more; null gives false.
		return phoneNumber != null && phoneNumber.matches("^1[3-9]\\d{9}$");
	}
}
