/*
 * Holds one prayer's id, title and text as a mutable bean. Because it is Serializable, a screen
 * can pass it whole in an Intent extra, as SalmiActivity does with its Salmi subclass.
 */
package com.pelsatec.wepray.data;

import java.io.Serializable;

public class Preghiere implements Serializable {

    private int id;
    private String titolo;
    private String testo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitolo() {
        return titolo;
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public String getTesto() {
        return testo;
    }

    public void setTesto(String testo) {
        this.testo = testo;
    }
}
