/*
 * Holds one static list of print elements that all callers share, with 1-based counts on add and
 * null for positions past the end.
 */
package com.renletro.print;

import java.util.ArrayList;

public abstract class ElementRegistry {

    public static ArrayList<PrintElement> elements = new ArrayList<>();

    public static int add(PrintElement element) {
        elements.add(element);
        // The returned size is the element's position counted from 1; for example, the first add
        // returns 1.
        return elements.size();
    }

    public static void clear() {
        elements.clear();
    }

    public static PrintElement get(int index) {
        if (elements.size() == 0) {
            return null;
        }
        // An index equal to or beyond the size gives null; a negative index reaches ArrayList.get,
        // which throws IndexOutOfBoundsException.
        if (index + 1 > elements.size()) {
            return null;
        }
        return elements.get(index);
    }

    public static int count() {
        return elements.size();
    }
}
