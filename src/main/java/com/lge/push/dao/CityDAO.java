package com.lge.push.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lge.push.R;
import com.lge.push.model.City;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe de acesso a tabela city
 */
public class CityDAO {

    private SQLiteDatabase mDatabase;
    private MySQLiteHelper mDbHelper;
    /**
     * Column order matches the positional reads in cursorToCity: 0 is the id, 1 is est_id, 2 is
     * the name.
     */
    private String[] mAllColumns = {"_id", "est_id", "cid_nome"};
    private Context mContext;

    /**
     * Contrutor
     * @param context contexto da aplicação chamador
     */
    public CityDAO(Context context) {
        mContext = context;
        mDbHelper = new MySQLiteHelper(context);
    }

    /**
     * Abre o banco de dados
     * @throws SQLException
     */
    public void open() throws SQLException {
        // Must run before any query. Without it the queries throw, the error is caught, and an
        // empty or placeholder-only list comes back.
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Fecha o banco de dados
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Recupera todas as cidades
     * @return Lista com todas as cidades do bd
     */
    public List<City> getAllCitys() {
        List<City> citys = new ArrayList<City>();

        try {
            // SELECT * relies on the table's own column order matching the positions read by
            // cursorToCity. On error the message is printed and the rows read so far are returned.
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM city", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                City city = cursorToCity(cursor);
                citys.add(city);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            System.out.println("***ERRO***\n CLASS: CityDAO \n METODO: : getAllCitys()\n===>: " + e.getMessage());
        }

        return citys;
    }

    /**
     * Recupera as cidades de um estado
     * @param stateId
     * @return Lista com todas as cidades do estado com id stateId
     */
    public List<City> getCitiesByState(final int stateId) {
        List<City> cities = new ArrayList<City>();
        // The placeholder, with id 0 and est_id "0", is always element 0, even when the query
        // fails or finds nothing.
        City city = new City(0, "0", mContext.getString(R.string.default_city));

        cities.add(city);

        try {
            // Results are sorted by city name (mAllColumns[2]).
            Cursor cursor = mDatabase.query("city", mAllColumns,
                    "est_id = " + stateId, null, null, null, mAllColumns[2]);

            while (cursor.moveToNext()) {
                city = cursorToCity(cursor);
                cities.add(city);
            }

            cursor.close();
        } catch (Exception e) {
            System.out.println("***ERRO***\n CLASS: CityDAO \n METODO: : getCitiesByState(int stateId)\n===>: " +
                    e.getMessage());
        }

        return cities;
    }

    /**
     * Método helper que transforma um cursor em um objeto do modelo
     * @param cursor contendo um registro devolvido via sql
     * @return new City
     */
    private City cursorToCity(Cursor cursor) {
        // Reads by position, not by column name.
        return new City( cursor.getInt(0),
                cursor.getString(1),
                cursor.getString(2)
                );
    }
}
