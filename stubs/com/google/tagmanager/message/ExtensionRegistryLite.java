// Stand-in for a declaration of the protocol buffer runtime that the tree's two files of
// com.google.tagmanager.message (ExtendableMessage, FieldDescriptor) name; nothing in the app
// uses these types.
package com.google.tagmanager.message;

public interface ExtensionRegistryLite {

	/** The extension of that number on that message type, or null. */
	Extension findExtension(MessageLite containingTypeDefaultInstance, int fieldNumber);
}
