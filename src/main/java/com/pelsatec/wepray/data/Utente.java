package com.pelsatec.wepray.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The user's profile: the row 0 that DbClass reads and writes, with the picture as encoded image
 * bytes.
 */
public class Utente {

    private int id;
    private String nome;
    private byte[] img;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public byte[] getImg() {
        return img;
    }

    public void setImg(byte[] img) {
        this.img = img;
    }

    /**
     * Null when there is no picture or its bytes don't decode.
     */
    public Bitmap getBitmap() {
        if (img == null || img.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(img, 0, img.length);
    }
}
