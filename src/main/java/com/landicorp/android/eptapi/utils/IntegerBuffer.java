/*
 * Mutable holder through which a method hands back an int; it reads 0 until setData is called.
 */
package com.landicorp.android.eptapi.utils;

/** Out-parameter for an int. */
public class IntegerBuffer {
    private int data;

    public IntegerBuffer() {
    }

    public void setData(int data) {
        this.data = data;
    }

    public int getData() {
        return data;
    }
}
