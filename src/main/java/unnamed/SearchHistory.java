package unnamed;

import android.content.Context;

/**
 * Keeps the last search typed in a list tab.
 */
public class SearchHistory {
    public static void saveQuery(Context context, String query) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences("search_history", Context.MODE_PRIVATE).edit().putString("last_query", query).apply();
    }
}
