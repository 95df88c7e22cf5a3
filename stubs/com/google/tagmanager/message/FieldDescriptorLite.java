// Stand-in for a declaration of the protocol buffer runtime that the tree's two files of
// com.google.tagmanager.message (ExtendableMessage, FieldDescriptor) name; nothing in the app
// uses these types.
package com.google.tagmanager.message;

public interface FieldDescriptorLite {

	MessageBuilder internalMergeFrom(MessageBuilder to, MessageLite from);

	MessageValue toBuilder(MessageValue to);

	FieldType getLiteType();

	JavaType getLiteJavaType();

	boolean isPacked();

	int compareTo(Object other);
}
