package com.renletro.bridge;

import android.content.Context;

import com.renletro.language.LanguageUtils;

/**
 * Base of the JS bridges: the Android context and the argument checks, whose messages follow the
 * system language.
 */
public abstract class BaseBridge {
    public Context androidContext;

    public void validateMinNumber(long value, String name, long min) throws Exception {
        if (value < min) {
            throw new Exception(LanguageUtils.getInstance().selectText(
                    "参数" + name + "不能小于" + min, "The parameter " + name + " must not be less than " + min));
        }
    }

    public void validateNull(Object value, String name) throws Exception {
        if (value == null) {
            throw new Exception(LanguageUtils.getInstance().selectText(
                    "参数" + name + "不能为空", "The parameter " + name + " must not be null"));
        }
    }
}
