/*
 * Pages are counted here and requests gated by a loading flag that clears only when the list's
 * total grows past the total seen at the last load, so a page that comes back empty blocks any
 * further request.
 */
package com.albelio.oppor15x;

import android.widget.AbsListView;

/**
 * Grid scroll listener for paging. Once the user has scrolled near the end of what is loaded, it
 * calls onScrolled with the next page (1, 2, ...), and not again until more items have arrived.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

	// HOW MANY ITEMS BEFORE THE END START THE NEXT LOAD
	private int visibleThreshold = 4;
	private int currentPage = 0;
	private int previousTotalItemCount = 0;
	/**
	 * Starts true so nothing is requested until the first page has grown the list from zero.
	 */
	private boolean loading = true;

	public abstract void onScrolled(int page, int totalItemsCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A grown list means the requested page has arrived
		if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
			previousTotalItemCount = totalItemCount;
		}

		// Example: with 20 items, the first visible at 10 and 6 visible, 10 + 6 + 4 = 20 ≥ 20, so
		// page 1 is requested.
		if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
			currentPage++;
			loading = true;
			onScrolled(currentPage, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
