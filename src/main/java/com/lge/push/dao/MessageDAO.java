package com.lge.push.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lge.push.model.Message;
import com.lge.push.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe de acesso a tabela message
 */
public class MessageDAO {

    private SQLiteDatabase mDatabase;
    /**
     * Tracks the open state so that repeated open() or close() calls have no effect.
     */
    private boolean mIsOpen;
    private boolean mConfirmDelete = false;
    private MySQLiteHelper mDbHelper = null;
    public static final String[] mAllColumns = {
            "_id",
            "title",
            "description",
            "url",
            "image_path",
            "timestamp",
            "readed"
    };

    /**
     * Contrutor
     * @param context contexto da aplicação chamador
     */
    public MessageDAO(Context context) {
        mDbHelper = new MySQLiteHelper(context);
    }

    /**
     * Abre o banco de dados
     * @throws SQLException
     */
    public void open() throws SQLException {
        if (!mIsOpen) {
            mDatabase = mDbHelper.getWritableDatabase();
            mIsOpen = true;
        }
    }

    /**
     * Fecha o banco de dados
     */
    public void close() {
        if (mIsOpen) {
            mDbHelper.close();
            mIsOpen = false;
        }
    }

    /**
     * Verifica o status do bd
     * @return This isOpen database.
     */
    public boolean isOpen() {
        return mIsOpen;
    }

    /**
     * Insere um novo registro de PushMessage
     * @param title título da mensagem
     * @return insert new Message, ou null se já existir uma mensagem com o mesmo id
     */
    public Message createMessage(int id, String title, String description, String url, String imagePath, int readed) {

        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", title);
        values.put("description", description);
        values.put("url", url);
        values.put("image_path", imagePath);
        values.put("timestamp", Utils.getDateTime());
        values.put("readed", readed);

        Message message = null;
        // getMessage calls open(), so this method works even without a prior open().
        message = getMessage(id);

        if (message != null) {
            return null;
        }

        long insertId = mDatabase.insert("message", null, values);

        // Reads the stored row back, so the returned Message holds the values as the database
        // saved them.
        Cursor cursor = mDatabase.query("message", mAllColumns, "_id = "
                + insertId, null, null, null, null);

        cursor.moveToFirst();
        message = cursorToMessage(cursor);
        cursor.close();

        return message;
    }

    /**
     * Deleta determinada mensagem do nosso banco de dados
     * @param message delete Message
     */
    public void deleteMessage(Message message) {
        long id = message.getId();
        System.out.println("Comment deleted with id: " + id);
        mDatabase.delete("message", "_id = " + id, null);
    }

    /**
     * All deletes run in one transaction. It is committed only if mConfirmDelete is still true
     * after the loop; a cancelDelete() during the loop makes endTransaction roll every delete
     * back.
     */
    public void deleteMessages(List<Message> messages) {
        mConfirmDelete = true;
        mDatabase.beginTransaction();

        for (Message msg : messages) {
            deleteMessage(msg);
        }

        if (mConfirmDelete) {
            mDatabase.setTransactionSuccessful();
        }

        mDatabase.endTransaction();
    }

    /**
     * Only matters while deleteMessages is running, because deleteMessages sets the flag back to
     * true at its start.
     */
    public void cancelDelete() {
        mConfirmDelete = false;
    }

    /**
     * Atualiza determinada mensagem no banco de dados
     * @param message a ser atualizada
     */
    public int updateMessage(Message message) {
        long id = message.getId();

        ContentValues values = new ContentValues();
        values.put("readed", message.isReaded());
        values.put("title", message.getTitle());
        values.put("description", message.getDescription());
        values.put("url", message.getUrl());
        values.put("image_path", message.getImagePath());
        values.put("timestamp", message.getTimestamp());

        // The later put replaces the boolean stored above for the same key, so the column receives
        // 1 or 0.
        if (message.isReaded()) {
            values.put("readed", 1);
        } else {
            values.put("readed", 0);

        }
        // Returns the number of rows updated, which is 0 when no message has this id.
        return mDatabase.update("message", values, // values
                "_id = " + id, null);
    }

    /**
     * Atualiza a mensagem como lida
     *
     * @param message
     */
    public void updateMessageAsReaded(Message message) {
        long id = message.getId();

        ContentValues values = new ContentValues();
        values.put("readed", 1);
        mDatabase.update("message", values,
                "_id = " + id, null);
    }

    /**
     * Carrega uma mensagem específica
     *
     * @param messageId Identificador da mensagem
     * @return Mensagem correspondente ao identificador informado
     */
    public Message getMessage(int messageId) {
        // Opens the database only if it is not already open.
        open();

        Message message = null;

        Cursor cursor = mDatabase.query("message", mAllColumns,
                "_id=" + messageId, null, null, null, null, null);

        // Returns null when no row has this id.
        if (cursor != null && cursor.moveToFirst()) {
            message = cursorToMessage(cursor);
        }

        cursor.close();
        return message;
    }

    /**
     * Método para listar todos os registros
     * @return Lista de mensagens de notificação
     */
    public List<Message> getAllMessages() {
        List<Message> messages = new ArrayList<Message>();

        // Desc
        Cursor cursor = mDatabase.query("message", mAllColumns, null, null, null, null,
                "_id DESC");

        while (cursor.moveToNext()) {
            Message message = cursorToMessage(cursor);
            messages.add(message);
        }

        cursor.close();
        return messages;
    }

    /**
     * Método responsável por carregar  lista de mensagens de notificações registradas no banco
     * de dados de acordo com o parâmetro de pesquisa "like". A consulta é realizada
     * na descrição, título e url das mensagens.
     *
     * @param like Parâmetro a ser pesquisado
     * @return Lista de mensagens de notificação
     */
    public List<Message> getAllMessages(final String like) {
        List<Message> messages = new ArrayList<Message>();

        // The term is wrapped in % on both sides, so any substring of title, description or url
        // matches. % or _ inside the term act as wildcards. An empty term matches every row where
        // at least one of the three columns is non-null.
        Cursor cursor = mDatabase.query("message", mAllColumns,
                "title LIKE ? OR description LIKE ? OR url LIKE ? ",
                new String[]{"%" + like + "%", "%" + like + "%", "%" + like + "%"},
                null, null, "_id DESC");

        while (cursor.moveToNext()) {
            Message message = cursorToMessage(cursor);
            messages.add(message);
        }

        cursor.close();
        return messages;
    }

    /**
     * Método helper que transforma um cursor em um objeto do modelo
     * @param cursor contendo um registro devolvido via sql
     * @return new Message
     */
    private Message cursorToMessage(Cursor cursor) {
        // Reads by column name, so this does not depend on the order of mAllColumns.
        return new Message( cursor.getInt( cursor.getColumnIndex("_id")),
                cursor.getString( cursor.getColumnIndex("title")),
                cursor.getString( cursor.getColumnIndex("description")),
                cursor.getString( cursor.getColumnIndex("url")),
                cursor.getString( cursor.getColumnIndex("image_path")),
                cursor.getString( cursor.getColumnIndex("timestamp")),
                cursor.getInt( cursor.getColumnIndex("readed"))
        );

    }
}
