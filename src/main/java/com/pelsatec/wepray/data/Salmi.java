package com.pelsatec.wepray.data;

/**
 * A psalm: like the other prayers, an id, a title and its text.
 */
public class Salmi extends Preghiere {
}
