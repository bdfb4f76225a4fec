package com.editor.core.common;

/**
 * A pair of an offset and a value. In colour runs the offset is the last character of the run,
 * inclusive: each run starts right after the previous one.
 */
public class Pair<T> {
	public final int first;
	public final T second;

	public Pair(int first, T second) {
		this.first = first;
		this.second = second;
	}
}
