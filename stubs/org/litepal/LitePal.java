// Stand-in for LitePal's org.litepal.LitePal (no registry serves LitePal): initialize, where(...)
// queries, findAll and deleteAll over the SQLite tables kept by org.litepal.crud.ModelStore.
package org.litepal;

import android.content.Context;

import org.litepal.crud.LitePalSupport;
import org.litepal.crud.ModelStore;

import java.util.List;

public class LitePal {

    private LitePal() {
    }

    /**
     * Must be called before any other use; keeps the application context for the database.
     */
    public static void initialize(Context context) {
        ModelStore.init(context);
    }

    /**
     * conditions[0] is the where clause with ? placeholders, the rest are its arguments, e.g.
     * where("code = ?", code).
     */
    public static Query where(String... conditions) {
        return new Query(conditions);
    }

    public static <T extends LitePalSupport> List<T> findAll(Class<T> modelClass) {
        return ModelStore.query(modelClass, null, null, null);
    }

    /**
     * Deletes the rows matching conditions (same form as where), or every row if none are given,
     * and returns how many were deleted.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return ModelStore.delete(modelClass, clause(conditions), args(conditions));
    }

    private static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        if (conditions == null || conditions.length < 2) {
            return null;
        }
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return args;
    }

    /**
     * A pending where(...) query; nothing is read until find or findFirst.
     */
    public static class Query {
        private final String mClause;
        private final String[] mArgs;

        Query(String[] conditions) {
            mClause = clause(conditions);
            mArgs = args(conditions);
        }

        public <T extends LitePalSupport> List<T> find(Class<T> modelClass) {
            return ModelStore.query(modelClass, mClause, mArgs, null);
        }

        /**
         * Returns the matching row with the lowest id, or null if none matches.
         */
        public <T extends LitePalSupport> T findFirst(Class<T> modelClass) {
            List<T> list = ModelStore.query(modelClass, mClause, mArgs, "1");
            return list.isEmpty() ? null : list.get(0);
        }
    }
}
