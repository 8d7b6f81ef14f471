/*
 * Maps the device's default locale language code to one of eight integer constants once, in the
 * constructor; any language not listed falls back to EN.
 */
package com.pelsatec.wepray.utils;

import java.util.Locale;

public class Lingua {
    public static final int EN=0;
    public static final int IT=1;
    public static final int ES=2;
    public static final int FR=3;
    public static final int PT=4;
    public static final int DE=5;
    public static final int PL=6;
    public static final int GR=7;


    /**
     * Fixed at construction; a later locale change needs a new instance.
     */
    private int lingua=0;

    public int getLingua() {
        return lingua;
    }

    public Lingua(){
        String language = Locale.getDefault().getLanguage();
        // Locale.ITALIAN.toString() gives "it", so a device set to it_IT yields IT (1); "el", the
        // code for Greek, maps to GR.
        if (language.equals(Locale.ITALIAN.toString())){
            lingua=IT;
        }else if (language.equals("es")){
            lingua=ES;
        }else if (language.equals(Locale.FRENCH.toString())){
            lingua=FR;
        }else if (language.equals("pt")){
            lingua=PT;
        }else if (language.equals(Locale.GERMAN.toString())){
            lingua=DE;
        }else if (language.equals("pl")) {
            lingua=PL;
        }else if (language.equals("el")) {
            lingua=GR;
        }else{
            lingua=EN;
        }
    }
}
