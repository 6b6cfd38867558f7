/*
 * Immutable holder of a numeric id and two strings, est_id and cid_nome, set once by the
 * constructor and read only through getters.
 */
package com.lge.push.model;

public class City {
    private int id;
    private String est_id;
    private String cid_nome;

    public City(int id, String est_id, String cid_nome) {
        this.id = id;
        this.est_id = est_id;
        this.cid_nome = cid_nome;
    }

    public int getId() {
        return id;
    }

    public String getEst_id() {
        return est_id;
    }

    public String getCid_nome() {
        return cid_nome;
    }
}
