/*
 * Snapshots the Runtime heap figures when constructed. toString shifts each by 20 bits, so
 * 268435456 bytes shows as 256 MB and any fraction is dropped.
 */
package ru.solranor.apktool.util;

/**
 * The heap of this process at the time it is made, in MB.
 */
public class MemoryInfo {

	private final long max, total, free;

	public MemoryInfo() {
		Runtime runtime = Runtime.getRuntime();
		max = runtime.maxMemory();
		total = runtime.totalMemory();
		free = runtime.freeMemory();
	}

	@Override
	public String toString() {
		return String.format("max %d MB, total %d MB, free %d MB", max >> 20, total >> 20, free >> 20);
	}

}
