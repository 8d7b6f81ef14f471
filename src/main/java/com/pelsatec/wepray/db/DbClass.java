/*
 * Reads and writes the single user row with id 0 in the local SQLite table utente. Each public
 * method opens a writable database through DbHelper, works on it and closes it again, so sqlDb is
 * only meant for use between open() and close() inside one call.
 */
package com.pelsatec.wepray.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pelsatec.wepray.data.Utente;

public class DbClass {
    private static final String TABELLAUTENTE = "utente";

    private static final String IDUTENTE = "id";
    private static final String NOME = "nome";
    private static final String IMG = "img";

    private SQLiteDatabase sqlDb;
    //---------------------------------------------------
    private DbHelper dbHelper;

    public DbClass(Context c) {
        dbHelper = new DbHelper(c);
    }

    //---------------------------------------------------
    private void open() {
        //Prende il database in lettura e in scrittura
        sqlDb = dbHelper.getWritableDatabase();
    }

    private void close() {
        sqlDb.close();
    }

    //---------------------------------------------------
    public Utente getUtente() {
        open();
        Cursor cursoreUtente=null;
        try {
            // The query matches only id 0; if the table does not exist, the SQLiteException is
            // caught and the table and its default row are created here.
            cursoreUtente = sqlDb.rawQuery("select * from " + TABELLAUTENTE + " where " + IDUTENTE + " = 0",null);
        }catch (SQLiteException e){
            if(e.getMessage().contains("no such table")) {
                sqlDb.execSQL("create table utente (id int,img BLOB,nome text);");
                sqlDb.execSQL("INSERT INTO " + TABELLAUTENTE + " (" + IDUTENTE + ") VALUES (0);");
                // On that first-time path the caller gets null instead of a Utente, so callers
                // must handle a null user.
                return null;
            }

        }

        Utente vecchioUtente = new Utente();
        if (cursoreUtente != null) {
            // If several rows have id 0, the last one's values win; with no rows the returned
            // Utente keeps its default values.
            while (cursoreUtente.moveToNext()) {
                vecchioUtente.setId(cursoreUtente.getInt(cursoreUtente.getColumnIndex(IDUTENTE)));
                vecchioUtente.setNome(cursoreUtente.getString(cursoreUtente.getColumnIndex(NOME)));
                vecchioUtente.setImg(cursoreUtente.getBlob(cursoreUtente.getColumnIndex(IMG)));
            }
            cursoreUtente.close();
        }
        close();
        return vecchioUtente;
    }

    public void updateUtente(Utente utente) {
        open();
        ContentValues cv = new ContentValues();
        cv.put(IDUTENTE, utente.getId());
        cv.put(IMG, utente.getImg());
        cv.put(NOME, utente.getNome());
        // The where clause compares id with the text '0'; the int column's numeric affinity makes
        // this match the default row. The id column is also overwritten with whatever the passed
        // Utente holds.
        sqlDb.update(TABELLAUTENTE, cv, IDUTENTE + "='0'", null);
        close();
    }

}
