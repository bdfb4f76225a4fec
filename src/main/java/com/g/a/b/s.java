package com.g.a.b;

/**
 * A pair of an offset and a value. In colour runs the offset is the last character of the run,
 * inclusive: each run starts right after the previous one.
 */
public class s<T> {
	public final int a;
	public final T b;

	public s(int a, T b) {
		this.a = a;
		this.b = b;
	}
}
