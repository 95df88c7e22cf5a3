// Stand-in for a declaration of the protocol buffer runtime that the tree's two files of
// com.google.tagmanager.message (ExtendableMessage, FieldDescriptor) name; nothing in the app
// uses these types.
package com.google.tagmanager.message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The values of a message's extension fields, by descriptor. */
public final class FieldSet<T> {

	private final Map<T, Object> fields = new HashMap<T, Object>();
	private boolean immutable;

	private FieldSet() {
	}

	public static <T> FieldSet<T> newFieldSet() {
		return new FieldSet<T>();
	}

	/** The wire type of a field of this type: 2 (length-delimited) when packed. */
	public static int getWireFormat(FieldType type, boolean packed) {
		return packed ? 2 : type.wireType;
	}

	/** Reads a scalar value; the types here have none but ENUM, which callers read themselves. */
	public static Object readPrimitiveField(CodedInputStream input, FieldType type)
			throws IOException {
		throw new IllegalArgumentException("not a primitive field type: " + type);
	}

	public Object getField(T descriptor) {
		return fields.get(descriptor);
	}

	public void setField(T descriptor, Object value) {
		// No type check here, while the protobuf runtime's setField rejects a value of the wrong
		// type, or a non-list for a repeated field.
		checkMutable();
		fields.put(descriptor, value);
	}

	@SuppressWarnings("unchecked")
	public void addRepeatedField(T descriptor, Object value) {
		checkMutable();
		List<Object> list = (List<Object>) fields.get(descriptor);
		if (list == null) {
			list = new ArrayList<Object>();
			fields.put(descriptor, list);
		}
		list.add(value);
	}

	/** The types here have no required fields. */
	public boolean isInitialized() {
		return true;
	}

	public void makeImmutable() {
		immutable = true;
	}

	private void checkMutable() {
		if (immutable) {
			throw new UnsupportedOperationException("the field set is immutable");
		}
	}
}
