/*
 * Runnable that refreshes the shared recommendation list adapter.
 */
package app.history;

public final class AdapterRefresher implements Runnable {
    @Override
    public final void run() {
        HistoryFragment.recommendationAdapter.notifyDataSetChanged();
    }
}
