// Stand-in for a declaration of the protocol buffer runtime that the tree's two files of
// com.google.tagmanager.message (ExtendableMessage, FieldDescriptor) name; nothing in the app
// uses these types.
package com.google.tagmanager.message;

import java.io.IOException;

/** A message. */
public abstract class AbstractMessage implements MessageLite {

	/** Reads a field that is not one of the message's own; false ends the parse. */
	protected abstract boolean parseExtension(CodedInputStream input, UnknownFieldSet unknownFields,
			ExtensionRegistryLite extensionRegistry, int tag) throws IOException;

	protected abstract void makeImmutable();
}
