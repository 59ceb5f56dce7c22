/*
 * Decides whether values count as empty: null, zero-length text, empty collections or maps, and
 * object arrays whose elements are all empty, checked recursively. firstEmptyIndex applies this
 * test to a varargs list.
 */
package com.renletro.bluetooth;

import java.util.Collection;
import java.util.Map;

public abstract class EmptyChecker
{
	public static Integer firstEmptyIndex(Object... args)
	{
		// A null or zero-length argument array also yields 0.
		if (isEmpty2(args)) return 0;

		for (int i = 0; i < args.length; i++)
		{
			if (isEmpty2(args[i])) return i;
		}

		return -1;
	}

	public static boolean isEmpty2(Object obj)
	{
		if (obj == null) return true;
		try
		{

			if (obj instanceof CharSequence)
			{
				return ((CharSequence) obj).length() == 0;
			}

			if (obj instanceof Collection)
			{
				return ((Collection) obj).isEmpty();
			}

			if (obj instanceof Map)
			{
				return ((Map) obj).isEmpty();
			}

			if (obj instanceof Object[])
			{
				Object[] object = (Object[]) obj;
				if (object.length == 0)
				{
					return true;
				}
				boolean empty = true;
				for (int i = 0; i < object.length; i++)
				{
					if (!isEmpty2(object[i]))
					{
						empty = false;
						break;
					}
				}
				return empty;
			}

			// Any other type, including numbers and primitive arrays, is never empty.
			return false;
		}
		catch (Exception e)
		{
			return true;

		}
	}
}
