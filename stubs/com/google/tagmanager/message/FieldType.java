// Stand-in for a declaration of the protocol buffer runtime that the tree's two files of
// com.google.tagmanager.message (ExtendableMessage, FieldDescriptor) name; nothing in the app
// uses these types.
package com.google.tagmanager.message;

/** A field's type, with its Java type and its wire type when not packed. */
public enum FieldType {
	/**
	 * Only two here, while protobuf's FieldType also has INT32, STRING and others.
	 */
	ENUM(JavaType.ENUM, 0),
	GROUP(JavaType.MESSAGE, 3);

	private final JavaType javaType;
	final int wireType;

	FieldType(JavaType javaType, int wireType) {
		this.javaType = javaType;
		this.wireType = wireType;
	}

	public JavaType getJavaType() {
		return javaType;
	}

	/** Only scalar types can be packed. */
	public boolean isPackable() {
		return javaType != JavaType.MESSAGE;
	}
}
