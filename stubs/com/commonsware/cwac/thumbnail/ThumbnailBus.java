// Stand-in for com.commonsware.cwac.thumbnail.ThumbnailBus (cwac-thumbnail, not available): the
// message bus of the thumbnail loader. No thumbnails are loaded here, so it carries nothing.
package com.commonsware.cwac.thumbnail;

public class ThumbnailBus {
}
