package com.branetra.epaper.util;

public interface Cancellable {
	boolean isCancelled();
}
