package com.lge.push.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lge.push.R;
import com.lge.push.model.State;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe de acesso a tabela state
 */
public class StateDAO {

    private SQLiteDatabase mDatabase;
    private static String TABLE = "state";
    private MySQLiteHelper mDbHelper;
    private String[] mAllColumns = {"_id", "est_uf", "est_nome"};
    private Context mContext;

    /**
     * Contrutor
     * @param context contexto da aplicação chamador
     */
    public StateDAO(Context context) {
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
     * Recupera todos os estados
     * @return Lista com todos os estados do bd
     */
    public List<State> getAllStates(final int countryId) {
        List<State> states = new ArrayList<State>();
        // The placeholder, with id 0 and uf "-", is always element 0, even when the query fails or
        // countryId is negative.
        State state = new State(0, "-", mContext.getString(R.string.default_state));

        states.add(state);

        // countryId only acts as a gate. A negative value gives only the placeholder; any other
        // value returns all states, with no filtering by country.
        if (countryId > -1) {
            try {
                Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + TABLE, null);

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    state = cursorToState(cursor);
                    states.add(state);
                    cursor.moveToNext();
                }

                cursor.close();
            } catch (Exception e) {
                System.out.println("***ERRO***\n CLASS: StateDAO \n METODO: : getAllStates()\n===>: " + e.getMessage());
            }

        }
        return states;
    }

    /**
     * Recupera um estado pelo nome
     * @param name name of State
     * @return State object
     */
    public State getStateByName(final String name) {
        State state = null;

        try {
            // With no wildcards added, LIKE compares the whole value. SQLite's LIKE ignores ASCII
            // case by default, and any % or _ in the name act as wildcards.
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + TABLE + " WHERE est_nome LIKE ?",
                    new String[]{name});

            cursor.moveToFirst();
            // The result stays null when no state matches or the query fails.
            if (cursor.moveToFirst()) {
                state = cursorToState(cursor);
            }
            cursor.close();

        } catch (Exception e) {
            System.out.println("***ERRO***\n CLASS: StateDAO \n METODO: : getAllStates()\n===>: " + e.getMessage());
        }
        return state;
    }

    /**
     * Método helper que transforma um cursor em um objeto do modelo
     * @param cursor contendo um registro devolvido via sql
     * @return new State
     */
    private State cursorToState(Cursor cursor) {
        // Reads by position, so the table's column order must be id, uf, name.
        return new State( cursor.getInt(0),
                cursor.getString(1),
                cursor.getString(2)
        );
    }
}
