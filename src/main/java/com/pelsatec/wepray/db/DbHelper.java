/*
 * SQLiteOpenHelper for the app's database file, version 1. onCreate builds the utente table with
 * the schema DbClass also uses and seeds the id 0 row that DbClass reads and updates.
 */
package com.pelsatec.wepray.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    private static int DB_VERSIONE = 1;
    private static String NOME_DB = "DBWEPRAY.db";


    public DbHelper(Context context) {
        super(context, NOME_DB, null, DB_VERSIONE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        /*TABELLA UTENTE*/
        db.execSQL("create table utente (id int,img BLOB,nome text);");
        //Elemento di default
        db.execSQL("INSERT INTO utente (id) VALUES (0);");
    }

    /**
     * Empty: raising DB_VERSIONE would call this and change nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
