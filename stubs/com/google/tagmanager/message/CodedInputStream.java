// Stand-in for a declaration of the protocol buffer runtime that the tree's two files of
// com.google.tagmanager.message (ExtendableMessage, FieldDescriptor) name; nothing in the app
// uses these types.
package com.google.tagmanager.message;

import java.io.IOException;

/** Reads the protocol buffer wire format. */
public abstract class CodedInputStream {

	/** Keeps the field of this tag in unknownFields; false ends the parse. */
	public abstract boolean mergeFieldFrom(int tag, UnknownFieldSet unknownFields)
			throws IOException;

	public abstract int readRawVarint32() throws IOException;

	public abstract int readEnum() throws IOException;

	/** Limits reading to the next byteLimit bytes; returns the old limit. */
	public abstract int pushLimit(int byteLimit);

	public abstract void popLimit(int oldLimit);

	public abstract int getBytesUntilLimit();

	public abstract void readGroup(int fieldNumber, MessageBuilder builder,
			ExtensionRegistryLite extensionRegistry) throws IOException;

	public abstract void readMessage(MessageBuilder builder,
			ExtensionRegistryLite extensionRegistry) throws IOException;
}
