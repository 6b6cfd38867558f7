/*
 * Immutable holder of a numeric id and two strings, est_uf and est_nome, fixed by the constructor
 * and read only through getters.
 */
package com.lge.push.model;

public class State {
    private int id;
    private String est_uf;
    private String est_nome;

    public State(int id, String est_uf, String est_nome) {
        this.id = id;
        this.est_uf = est_uf;
        this.est_nome = est_nome;
    }

    public int getId() {
        return id;
    }

    public String getEst_uf() {
        return est_uf;
    }

    public String getEst_nome() {
        return est_nome;
    }
}
