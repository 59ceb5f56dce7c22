package com.landicorp.android.eptapi.utils;

import java.util.Locale;

/**
 * 预处理类
 */
public final class Precondition {
    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArraySize(byte[] object, int expected) {
        checkArraySize(object, expected, null);
    }

    public static void checkElementIndex(int index, int size) {
        checkElementIndex(index, size, null);
    }

    public static void checkFalse(boolean condition) {
        checkTrue(!condition);
    }

    public static void checkNotEmpty(String object) {
        checkNotEmpty(object, null);
    }

    public static <T> void checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    public static <T> void checkNotNullEmpty(T[] ts) {
        // A null array and a zero-length array are both rejected with IllegalArgumentException.
        if (ts == null || ts.length == 0) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkRange(long argument, long lower, long upper) {
        checkRange(argument, lower, upper, null);
    }

    /**
     * checkTrue and checkFalse throw IllegalStateException, while checkArgument throws
     * IllegalArgumentException. Switching between them changes which exception callers catch.
     */
    public static void checkTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }

    private Precondition() {
    }

    public static boolean checkInRange(long argument, long lower, long upper) {
        // Both bounds are inclusive: checkRange(8, 1, 8) passes and checkRange(9, 1, 8) throws.
        return argument >= lower && argument <= upper;
    }

    /**
     * This is the exact complement of checkInRange for the same bounds.
     */
    public static boolean checkNotInRange(long argument, long lower, long upper) {
        return argument < lower || argument > upper;
    }


    /**
     * Ensures the truth of an expression involving one or more parameters to the
     * calling method.
     *
     * @param expression    a boolean expression
     * @param errorMessage  a message
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(format(errorMessage));
        }
    }

    public static void checkArraySize(byte[] object, int expected, String errorMessage) {
        // A null array throws NullPointerException before the length is compared, so its message
        // has no size details.
        if (object == null) {
            throw new NullPointerException(format(errorMessage));
        }
        if (object.length != expected) {
            throw new IllegalArgumentException(format(object, expected, errorMessage));
        }
    }

    /**
     * Ensures that {@code index} specifies a valid <i>element</i> in an array,
     * list or string of size {@code size}. An element index may range from zero,
     * inclusive, to {@code size}, exclusive.
     *
     * @param index     a user-supplied index identifying an element of an array, list or
     *                  string
     * @param size      the size of that array, list or string
     * @param errorMessage the text to use to describe this index in an error message
     * @throws IndexOutOfBoundsException if {@code index} is negative or is not
     *                                   less than {@code size}
     */
    public static void checkElementIndex(int index, int size, String errorMessage) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(badElementIndex(index, size, errorMessage));
        }
    }

    /**
     * Ensures that an expression is false.
     *
     * @param expression
     *            a boolean expression
     * @param errorMessage
     *            the exception message to use if the check fails
     * @throws IllegalStateException
     *             if {@code expression} is true
     */
    public static void checkFalse(boolean expression, String errorMessage) {
        checkTrue(!expression, errorMessage);
    }

    public static void checkNotEmpty(String string, String errorMessage) {
        // An empty string is rejected the same way as null, with IllegalArgumentException.
        if (string == null || string.length() == 0) {
            throw new IllegalArgumentException(format(errorMessage));
        }
    }

    public static <T> void checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(format(errorMessage));
        }
    }

    public static <T> void checkNotNullEmpty(T[] array, String errorMessage) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException(format(errorMessage));
        }
    }

    public static void checkRange(long argument, long lower, long upper, String errorMessage) {
        if (!checkInRange(argument, lower, upper)) {
            throw new IllegalArgumentException(format(argument, lower, upper, errorMessage));
        }
    }

    public static void checkTrue(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalStateException(format(errorMessage));
        }
    }

    private static String badElementIndex(int index, int size, String desc) {
        String _desc;
        if (desc == null) {
            _desc = "";
        } else {
            _desc = desc;
        }
        // A negative index is reported ahead of a negative size. An index of 5 with size -1 gives
        // the "negative size" text.
        if (index < 0) {
            return String.format(Locale.US, "%s (%d) must not be negative.", _desc, index);
        } else if (size < 0) {
            return String.format(Locale.US, "%s negative size: %d.", _desc, size);
        } else { // index >= size
            return String.format(Locale.US, "%s (%d) must be less than size: %d.", _desc, index, size);
        }
    }

    // If no errorMessage, then return ""
    private static String format(String errorMessage) {
        // A null message becomes "", so exceptions from the one-argument forms carry an empty
        // message rather than null.
        return errorMessage == null ? "" : errorMessage;
    }

    private static String format(byte[] object, int expected, String errorMessage) {
        String message = "";
        if (errorMessage != null) {
            message += errorMessage;
        }
        // The custom message is joined with no separator. For example, "bad" with expected 4 and
        // actual 3 gives "badexpected size:<4> but real size:<3>".
        return message += "expected size:<" + expected + "> but real size:<" + object.length + ">";
    }

    public static String format(long argument, long lower, long upper, String errorMessage) {
        String message = "";
        if (errorMessage != null) {
            // Unlike the array form, a space follows the message. For example, "len" with 9 in [1,
            // 8] gives "len actual:<9> but range:[1, 8]".
            message += errorMessage + " ";
        }
        return message += "actual:<" + argument + "> but range:[" + lower + ", " + upper + "]";
    }

    public static void checkNotEmpty(byte[] buffer) {
        checkNotEmpty(buffer, null);
    }

    public static void checkNotEmpty(byte[] buffer, String errorMessage) {
        // Mirrors the String overload: a null buffer and a zero-length buffer both throw
        // IllegalArgumentException.
        if(buffer == null || buffer.length == 0) {
            throw new IllegalArgumentException(format(errorMessage));
        }
    }
}
