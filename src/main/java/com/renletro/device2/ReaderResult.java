/*
 * Pairs an int value fixed at construction with a boolean flag that stays false until setFlag
 * changes it.
 */
package com.renletro.device2;

/**
 * 读卡结果
 */
public class ReaderResult {
    public int value;
    public boolean flag;

    public int getValue() {
        return value;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public ReaderResult(int value) {
        this.value = value;
    }

    public boolean isFlag() {
        return flag;
    }
}
