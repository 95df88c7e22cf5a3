// Stand-in for a declaration of the protocol buffer runtime that the tree's two files of
// com.google.tagmanager.message (ExtendableMessage, FieldDescriptor) name; nothing in the app
// uses these types.
package com.google.tagmanager.message;

/** An extension field: its descriptor and, for a message field, the default message. */
public final class Extension {

	final FieldDescriptor descriptor;
	final MessageLite messageDefault;

	Extension(FieldDescriptor descriptor, MessageLite messageDefault) {
		this.descriptor = descriptor;
		this.messageDefault = messageDefault;
	}

	/** The value to store for a value read. */
	Object fromValue(Object value) {
		return value;
	}
}
