/*
 * Holds two strings set once at construction. toString joins them as "first;second", and hashCode
 * combines both through Arrays.hashCode, which accepts null members.
 */
package ru.solranor.apktool.util;

import java.util.Arrays;

public class StringPair {
	
	private String first;
	
	private String second;
	
	public StringPair(String value1, String value2) {
		first = value1;
		second = value2;
	}
	
	public String getFirst() {
		return first;
	}
	
	public String getSecond() {
		return second;
	}
	
	@Override
	public String toString() {
		return new StringBuffer().append(new StringBuffer().append(first).append(";").toString()).append(second).toString();
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(new String[]{first, second});
	}
}
