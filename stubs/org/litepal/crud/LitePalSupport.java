// Stand-in for LitePal's org.litepal.crud.LitePalSupport (no registry serves LitePal): base class
// of the models, with save() and delete() on the row the object was saved to or loaded from.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class LitePalSupport {
    /**
     * Row id of this object, 0 while it is not stored. Declared here rather than in the model, so
     * it is not one of the model's columns.
     */
    private long baseObjId;

    /**
     * Inserts this object, or updates its row once it has been saved or loaded. Returns false if
     * the database rejects the row (e.g. a NOT NULL or UNIQUE column) or the row no longer exists.
     */
    public boolean save() {
        SQLiteDatabase db = ModelStore.open(getClass());
        String table = ModelStore.tableName(getClass());
        ContentValues values = ModelStore.toValues(this);
        try {
            if (baseObjId > 0) {
                return db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0;
            }
            baseObjId = db.insertOrThrow(table, null, values);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Deletes this object's row; returns the number of rows deleted (0 if it was never saved).
     * Afterwards the object counts as unsaved, so a later save() inserts it again.
     */
    public int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        SQLiteDatabase db = ModelStore.open(getClass());
        int rows = db.delete(ModelStore.tableName(getClass()), "id = ?",
                new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }

    void setBaseObjId(long id) {
        baseObjId = id;
    }
}
