/*
 * Collects the highest version seen for each section of one table, then writes those maxima into
 * the versions table. Callers push versions with pushItem while processing rows and call
 * applyVersions once at the end; until then the items exist only in memory, so nothing is stored
 * if that call is never made.
 */
package pro.dalvitec.smart25.updaters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import pro.dalvitec.smart25.data.DbHelper;

public class UpdaterVersionsListHelper {
    List<UpdaterItem> items = new ArrayList<>();
    String tblName;

    public UpdaterVersionsListHelper(String tableName) {
            this.tblName = tableName;
    }

    public void applyVersions(Context context) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        for (int i=0; i<items.size(); i++) {
            UpdaterItem cur = items.get(i);

            // A (tbl, section_id) row is created with ver "0" only when none exists yet, so the
            // UPDATE below always has a row to change.
            Cursor ver_check = db.rawQuery("SELECT COUNT(ver) AS cnt FROM versions WHERE tbl = ? AND section_id = ?", new String[]{tblName, String.valueOf(cur.sectionId)});
            if (ver_check.moveToFirst()) {
                if (ver_check.getInt(ver_check.getColumnIndexOrThrow("cnt")) == 0) {
                    db.execSQL("INSERT INTO versions (tbl, section_id, ver) VALUES (?, ?, ?)", new String[]{tblName, String.valueOf(cur.sectionId), "0"});
                }
            }
            ver_check.close();

            // Overwrites ver with the collected maximum, whatever value is already stored.
            db.execSQL("UPDATE versions SET ver = ? WHERE section_id = ? AND tbl = ?", new String[]{String.valueOf(cur.maxVer), String.valueOf(cur.sectionId), tblName});
        }

        db.close();
        dbHelper.close();
    }

    /**
     * Keeps one entry per section id: pushing 3, then 7, then 5 for section -1 leaves a single
     * item with maxVer 7.
     */
    public void pushItem(int sectionId, int newVer) {
        for (int i=0; i<items.size(); i++) {
            UpdaterItem cur = items.get(i);
            if (cur.sectionId == sectionId) {
                cur.maxVer = Math.max(cur.maxVer, newVer);
                items.set(i, cur);
                return;
            }
        }
        items.add(new UpdaterItem(sectionId, newVer));
    }

    private static class UpdaterItem {
        int sectionId;
        int maxVer;

        public UpdaterItem(int sectionId, int maxVer) {
            this.sectionId = sectionId;
            this.maxVer = maxVer;
        }
    }
}
