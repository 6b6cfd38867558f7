package com.lge.push.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lge.push.model.PushClick;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe de acesso a tabela push_click
 */
public class PushClickDAO {

    private static final String COLUMN_HAS_SENT = "has_sent";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_MSG_ID = "msg_id";
    private static final String COLUMN_MSG_URL = "msg_url";

    private SQLiteDatabase mDatabase;
    private static String TABLE = "push_click";
    private MySQLiteHelper mDbHelper;
    /**
     * Order matches the positional reads in cursorToPushClick: 0 id, 1 msg_id, 2 msg_url, 3
     * has_sent.
     */
    private String[] mAllColumns = {COLUMN_ID, COLUMN_MSG_ID, COLUMN_MSG_URL, COLUMN_HAS_SENT};
    private Context mContext;

    /**
     * Contrutor
     * @param context contexto da aplicação chamador
     */
    public PushClickDAO(Context context) {
        mContext = context;
        mDbHelper = new MySQLiteHelper(context);
    }

    /**
     * Abre o banco de dados
     * @throws SQLException
     */
    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Fecha o banco de dados
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Recupera todos os cliques de push
     * @return Lista com todos os cliques do bd
     */
    public List<PushClick> getAllStates(final long id) {
        List<PushClick> pushClicks = new ArrayList<PushClick>();
        if (id > -1) {
            try {
                Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + TABLE, null);

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    PushClick pushClick = cursorToPushClick(cursor);
                    pushClicks.add(pushClick);
                    cursor.moveToNext();
                }

                cursor.close();
            } catch (Exception e) {
                System.out.println("***ERRO***\n CLASS: PushClickDAO \n METODO: : getAllStates()\n===>: " +
                        e.getMessage());
            }
        }
        return pushClicks;
    }

    /**
     * Recupera todos os push click que ainda não foram enviados
     * @return Lista de cliques ainda não enviados
     */
    public List<PushClick> getPushClickNotSent() {
        List<PushClick> pushClicks = new ArrayList<PushClick>();

        try {
            // Only rows with has_sent = 0 are returned. On error the message is printed and the
            // rows read so far are returned.
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + TABLE + " WHERE " + COLUMN_HAS_SENT + " = 0;", null);

            if (cursor != null) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    PushClick pushClick = cursorToPushClick(cursor);
                    pushClicks.add(pushClick);
                    cursor.moveToNext();
                }

                cursor.close();
            }

        } catch (Exception e) {
            System.out.println("***ERRO***\n CLASS: PushClickDAO \n METODO: : getPushClickNotSent()\n===>: " +
                    e.getMessage());
        }
        return pushClicks;
    }

    /**
     * save new click
     * @param pushClick
     * @return the click, with its id set when the insert succeeded
     */
    public PushClick saveClick(PushClick pushClick) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_MSG_ID, pushClick.getMsgID() );
        values.put(COLUMN_MSG_URL, pushClick.getUrl());
        // A newly saved click always starts as unsent, whatever the object says.
        values.put(COLUMN_HAS_SENT, 0);

        // insertWithOnConflict returns -1 on failure. In that case the object comes back with its
        // id unchanged, which is the only sign of the failure to the caller.
        long insertId = mDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_NONE);

        if (insertId != -1) {
            pushClick.setId(insertId);
        } else {
            Log.e("<PushClickDAO>", "<> saveClick ERROR");
        }

        return pushClick;
    }

    /**
     * Update a push click
     * @param pushClick clicked object
     */
    public void updateClick(PushClick pushClick) {
        long id = pushClick.getId();

        ContentValues values = new ContentValues();

        values.put(COLUMN_MSG_ID, pushClick.getMsgID() );
        values.put(COLUMN_MSG_URL, pushClick.getUrl());
        values.put(COLUMN_HAS_SENT, 0);

        // Replaces the 0 put above, so has_sent follows isHasSent(): 1 for true, 0 for false.
        if (pushClick.isHasSent()) {
            values.put(COLUMN_HAS_SENT, 1);
        } else {
            values.put(COLUMN_HAS_SENT, 0);
        }

        // Matched by the id, so the click needs the id set by a successful saveClick.
        mDatabase.update(TABLE, values, // values
                COLUMN_ID + "=" + id, null);
    }

    /**
     * Método helper que transforma um cursor em um objeto do modelo
     * @param cursor contendo um registro devolvido via sql
     * @return new PushClick
     */
    private PushClick cursorToPushClick(Cursor cursor) {

        PushClick pushClick = new PushClick(cursor.getLong(0), cursor.getLong(1),
                cursor.getString(2));

        // Any non-zero value counts as sent.
        if (cursor.getLong(3) == 0) {
            pushClick.setHasSent(false);
        } else {
            pushClick.setHasSent(true);
        }

        return pushClick;
    }
}
