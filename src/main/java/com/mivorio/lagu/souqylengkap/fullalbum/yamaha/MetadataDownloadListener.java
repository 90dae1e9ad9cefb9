package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * Ties one AudioItem to its owner, so a fetch result is routed back with the item it was started
 * for.
 */
final class MetadataDownloadListener
	implements DataSourceCallbacks.DownloadListener {

	private final AudioItem item;

	private final Audio375787 owner;

	MetadataDownloadListener(
		final Audio375787 owner,
		final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.lagu.souqylengkap.fullalbum.yamaha.DataSourceCallbacks.DownloadListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String html, final int errorCode) {
		// Only those two codes keep the html on the owner; every failure ends the fetch with the toast.
		switch (errorCode) {
		case DataSourceCallbacks.ERROR_NOT_STATUS_PAGE:
		case DataSourceCallbacks.ERROR_BAD_URL:
		    owner.lastFailedHtml = html;
			break;
		default:
			break;
		}
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.runOnUiThread(new UnableToGetInfoRunnable(owner));
	}

	/* (non-Javadoc)
	 * @see com.mivorio.lagu.souqylengkap.fullalbum.yamaha.DataSourceCallbacks.DownloadListener#onResult(com.mivorio.lagu.souqylengkap.fullalbum.yamaha.LoadResult)
	 */
	@Override
	public final void onResult(final LoadResult result) {
		owner.showTrackInfo(item, result);
	}

}
