package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * Ties one AudioItem to its owner, so a fetch result is routed back with the item it was started
 * for.
 */
final class MetadataDownloadListener
	implements MetadataFetchTask.DownloadListener {

	private final AudioItem item;

	private final Audio375787 owner;

	MetadataDownloadListener(
		final Audio375787 owner,
		final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.lagu.souqylengkap.fullalbum.yamaha.MetadataFetchTask.DownloadListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String html, final int errorCode) {
		// Only codes -3 and -1 keep the html on the owner. Every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
		    owner.lastFailedHtml = html;
			break;
		default:
			break;
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.lagu.souqylengkap.fullalbum.yamaha.MetadataFetchTask.DownloadListener#onResult(com.mivorio.lagu.souqylengkap.fullalbum.yamaha.LoadResult)
	 */
	@Override
	public final void onResult(final LoadResult result) {
		owner.handleLoadResult(item, result);
	}

}
