// Stand-in for a declaration of the protocol buffer runtime that the tree's two files of
// com.google.tagmanager.message (ExtendableMessage, FieldDescriptor) name; nothing in the app
// uses these types.
package com.google.tagmanager.message;

/** A tag is the field number shifted left by three bits, or'ed with the wire type. */
public final class WireFormat {

	private WireFormat() {
	}

	public static int getTagWireType(int tag) {
		return tag & 7;
	}

	public static int getTagFieldNumber(int tag) {
		return tag >>> 3;
	}
}
