// Stand-in for com.commonsware.cwac.cache.SimpleWebImageCache (cwac-cache, not available): the
// web image cache behind ThumbnailAdapter. It keeps nothing and loads nothing.
package com.commonsware.cwac.cache;

import java.io.File;

public class SimpleWebImageCache<A, B> {
	public SimpleWebImageCache(File cacheRoot, Object policy, int maxSize, Object bus) {
	}
}
