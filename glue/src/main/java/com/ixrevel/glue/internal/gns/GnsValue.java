/*
 * Converts a Java value into a tagged map: a "type" entry names the kind, and a second entry,
 * keyed by the matching Name, holds the value. Scalars cover booleans, whole numbers, floating
 * numbers, strings, Date and Instant. Arrays and Iterables become a typed list of the scalar
 * payloads. Type links each kind, single or array, to the key its payload is stored under.
 */
package com.ixrevel.glue.internal.gns;

import com.ixrevel.glue.internal.core.Check;

import java.lang.reflect.Array;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GnsValue
{
	static final String TYPE = "type";

	/**
	 * A null value fails the check. Short and Byte are widened to intValue and Float to
	 * doubleValue, while Long keeps its own longValue. An Instant becomes a Date at millisecond
	 * precision, and any other type throws IllegalArgumentException.
	 */
	static Map<String, Object> serialize(Object value)
	{
		Check.notNull(value, "value");
		Map<String, Object> map = new HashMap<>();

		// Arrays and Iterables return their own map early and skip the final return.
		if (value.getClass().isArray())
		{
			if (value.getClass().getComponentType().isPrimitive())
			{
				// primitive arrays can't be cast to Object[], so box each element
				List<Object> elements = new ArrayList<>();
				for (int i = 0; i < Array.getLength(value); i++)
					elements.add(Array.get(value, i));
				return serializeArray(elements);
			}
			else
				return serializeArray(Arrays.asList((Object[]) value));
		}
		else if (value instanceof Iterable)
		{
			return serializeArray((Iterable<?>) value);
		}
		else if (value instanceof Boolean)
		{
			map.put(TYPE, Type.boolValue.name());
			map.put(Name.boolValue.name(), value);
		}
		else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
		{
			map.put(TYPE, Type.intValue.name());
			map.put(Name.intValue.name(), ((Number) value).intValue());
		}
		else if (value instanceof Double || value instanceof Float)
		{
			map.put(TYPE, Type.doubleValue.name());
			map.put(Name.doubleValue.name(), ((Number) value).doubleValue());
		}
		else if (value instanceof Long)
		{
			map.put(TYPE, Type.longValue.name());
			map.put(Name.longValue.name(), value);
		}
		else if (value instanceof CharSequence)
		{
			map.put(TYPE, Type.stringValue.name());
			map.put(Name.stringValue.name(), value.toString());
		}
		else if (value instanceof Date)
		{
			map.put(TYPE, Type.dateTimeValue.name());
			map.put(Type.dateTimeValue.value().name(), value);
		}
		else if (value instanceof Instant)
		{
			map.put(TYPE, Type.dateTimeValue.name());
			map.put(Type.dateTimeValue.value().name(), new Date(((Instant) value).toEpochMilli()));
		}
		else
			throw new IllegalArgumentException(String.format("%s is of unsupported type %s", value, value.getClass()));

		return map;
	}

	/**
	 * Each item is serialized and its single kind is mapped to the matching array kind. For
	 * example, an int[] of 1 and 2 gives items {type=intValue, intValue=1} and {type=intValue,
	 * intValue=2}, and the result is {type=intArray, intValues=[1, 2]}. An empty input gives an
	 * empty map with no type entry. An item that is itself an array or Iterable has an array kind,
	 * so it reaches the default branch and throws AssertionError.
	 */
	private static <T> Map<String, Object> serializeArray(Iterable<T> array)
	{
		Map<String, Object> map = new HashMap<>();
		List<Object> list = new ArrayList<>();
		array.forEach(item ->
		{
			Map<String, Object> value = serialize(item);
			Type type = Type.valueOf((String) value.get(TYPE));
			Type arrayType;
			switch (type)
			{
				case boolValue:
					arrayType = Type.boolArray; break;
				case intValue:
					arrayType = Type.intArray; break;
				case longValue:
					arrayType = Type.longArray; break;
				case doubleValue:
					arrayType = Type.doubleArray; break;
				case stringValue:
					arrayType = Type.stringArray; break;
				case dateTimeValue:
					arrayType = Type.dateTimeArray; break;
				default: throw new AssertionError("unexpected type: '" + type + "'");
			}

			// These puts repeat for each item. The list goes into the map before any item is
			// added, which works because the map holds the same list object that later items are
			// appended to.
			map.put(TYPE, arrayType.name());
			map.put(arrayType.value().name(), list);
			list.add(value.get(type.name()));
		});
		return map;
	}

	/**
	 * Each kind carries the Name its payload is stored under, so dateTimeValue uses the key
	 * dateTimeValue and dateTimeArray uses dateTimeValues.
	 */
	enum Type
	{
		boolValue(Name.boolValue),
		boolArray(Name.boolValues),
		intValue(Name.intValue),
		intArray(Name.intValues),
		doubleValue(Name.doubleValue),
		doubleArray(Name.doubleValues),
		longValue(Name.longValue),
		longArray(Name.longValues),
		stringValue(Name.stringValue),
		stringArray(Name.stringValues),
		dateTimeValue(Name.dateTimeValue),
		dateTimeArray(Name.dateTimeValues);

		private final Name value;

		Type(Name value)
		{
			this.value = value;
		}

		Name value()
		{
			return value;
		}
	}

	enum Name
	{
		boolValue,
		boolValues,
		intValue,
		intValues,
		doubleValue,
		doubleValues,
		longValue,
		longValues,
		stringValue,
		stringValues,
		dateTimeValue,
		dateTimeValues
	}
}
