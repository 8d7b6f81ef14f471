/*
 * A plain holder for one aphorism, its id and its text, filled through the setters by whatever
 * parses it.
 */
package com.pelsatec.wepray.data;

public class Aforismi {

    private int id;
    private String testo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTesto() {
        return testo;
    }

    public void setTesto(String testo) {
        this.testo = testo;
    }
}
