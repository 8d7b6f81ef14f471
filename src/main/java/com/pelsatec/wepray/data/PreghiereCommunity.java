/*
 * Serializable data holder that adds a prayer's id, text and date to the user fields inherited
 * from Utente, with plain getters and setters and no validation.
 */
package com.pelsatec.wepray.data;

import java.io.Serializable;

public class PreghiereCommunity extends Utente implements Serializable{

    private long idPreghiera =0;
    private String preghiera="";

    public long getIdPreghiera() {
        return idPreghiera;
    }

    public void setIdPreghiera(long idPreghiera) {
        this.idPreghiera = idPreghiera;
    }

    public String getPreghiera() {
        return preghiera;
    }

    public void setPreghiera(String preghiera) {
        this.preghiera = preghiera;
    }

    public String getDataPreghiera() {
        return dataPreghiera;
    }

    public void setDataPreghiera(String dataPreghiera) {
        this.dataPreghiera = dataPreghiera;
    }

    /**
     * Declared after its accessors; like the text field it starts as an empty string rather than
     * null.
     */
    private String dataPreghiera="";

}
