package com.google.tagmanager.message;

import java.io.IOException;

/**
 * Base class for messages that can carry extensions.
 */
public abstract class ExtendableMessage<
    MessageType extends ExtendableMessage<MessageType>>
    extends AbstractMessage
    implements ExtendableMessageOrBuilder<MessageType> {
  /**
   * The extension fields set on this message.
   */
  final FieldSet<FieldDescriptor> extensions;

  /**
   * A message created without a builder starts with an empty extension set of its own.
   */
  protected ExtendableMessage() {
    this.extensions = FieldSet.newFieldSet();
  }

  /**
   * Takes whatever extension set the builder hands over; this constructor makes no copy of its
   * own.
   */
  protected ExtendableMessage(ExtendableBuilder<MessageType, ?> builder) {
    this.extensions = builder.getExtensions();
  }

  /**
   * Parses an unknown field or an extension.
   * If it's a known extension, parses that.  Else, the field is handed
   * to the input together with unknownFields.
   * 
   * @param input CodedInputStream to read the field from
   * @param unknownFields field set into which to store unknown fields
   * @param extensionRegistry the registry to look up the extensions in
   * @param tag the field tag
   * @return whether parsing may go on
   */
  @Override
  protected final boolean parseExtension(
      CodedInputStream input,
      UnknownFieldSet unknownFields,
      ExtensionRegistryLite extensionRegistry,
      int tag)
      throws IOException {
    // Try to get the extension if it is known.
    int wireType = WireFormat.getTagWireType(tag);
    Object value = null;
    // The lookup is keyed by this message type's default instance and the field number from the
    // tag, so the same number can resolve differently on other message types.
    Extension extension = extensionRegistry.findExtension(
      getDefaultInstanceForType(),WireFormat.getTagFieldNumber(tag));
    // A known extension is read only if the wire type matches its unpacked form, or its packed
    // form when the descriptor is packed and the type is packable. Any other wire type is handled
    // like an unknown field.
    boolean unknown = false;
    boolean packed = false;
    if (extension == null) {
      unknown = true;  // Unknown field.
    } else if (wireType
          == FieldSet.getWireFormat(extension.descriptor.getLiteType(), false)) {
      packed = false;  // Normal, unpacked value.
    } else if (extension.descriptor.packed
        && extension.descriptor.type.isPackable()
        && wireType == FieldSet.getWireFormat(
            extension.descriptor.getLiteType(), true)) {
      packed = true;  // Packed value.
    } else {
      unknown = true;  // Wrong wire type.
    }

    if (unknown) {  // Unknown field or wrong wire type.  Skip.
      // The field is kept in unknownFields. The result of mergeFieldFrom is returned so the caller
      // decides whether to keep parsing.
      return input.mergeFieldFrom(tag, unknownFields);
    }

    FieldSet<FieldDescriptor> unknownExtensions = this.extensions;
    if (packed) {
      // A packed payload is a varint byte length followed by the values. The pushed limit keeps
      // the loops inside those bytes, and popLimit restores the outer limit. Example: length 3
      // holding varints 1, 2, 3 appends three elements.
      int length = input.pushLimit(input.readRawVarint32());
      if (extension.descriptor.getLiteType() == FieldType.ENUM) {
        while (input.getBytesUntilLimit() > 0) {
          int rawValue = input.readEnum();
          EnumLite convertedValue = extension.descriptor.getLazyValue().findValueByNumber(rawValue);
          if (convertedValue == null) {
            continue;
          } else {
            unknownExtensions.addRepeatedField(
                extension.descriptor,
                extension.fromValue(convertedValue));
          }
        }
      } else {
        while (input.getBytesUntilLimit() > 0) {
          Object convertedValue =
              FieldSet.readPrimitiveField(
                  input,
                  extension.descriptor.getLiteType());
          unknownExtensions.addRepeatedField(
              extension.descriptor,
              convertedValue);
        }
      }
      input.popLimit(length);
    } else {
      MessageBuilder subBuilder = null;
      switch (extension.descriptor.getLiteJavaType()) {
        case MESSAGE: {
          MessageLite defaultInstance =
              extension.messageDefault;
          // A non-packed message extension that already has a value is merged into through that
          // value's builder. Otherwise reading starts from a fresh builder of the default
          // instance.
          if (!extension.descriptor.isPacked()) {
            MessageBuilder builder = null;
            MessageLite existingValue = 
                (MessageLite) unknownExtensions.getField(extension.descriptor);
            if (existingValue != null) {
              builder = existingValue.toBuilder();
            }
            subBuilder = builder;
          }
          if (subBuilder == null) {
            subBuilder = defaultInstance.newBuilderForType();
          }
          // Groups are framed by start and end tags that carry the field number. Other messages
          // are length-prefixed.
          if (extension.descriptor.getLiteType() == FieldType.GROUP) {
            input.readGroup(
                extension.descriptor.getNumber(),
                subBuilder,
                extensionRegistry);
          } else {
            input.readMessage(subBuilder, extensionRegistry);
          }
          value = subBuilder.build();
          break;
        }
        case ENUM: {
          int rawValue = input.readEnum();
          value = extension.descriptor.getLazyValue().findValueByNumber(rawValue);
          // An enum number with no known value is kept in unknownFields as the tag followed by the
          // raw number, and the extension is left unchanged.
          if (value == null) {
            unknownFields.storeVarint(tag);
            unknownFields.storeVarint(rawValue);
            return true;
          }
          break;
        }
        default: {
          value = FieldSet.readPrimitiveField(input,
              extension.descriptor.getLiteType());
          break;
        }
      }

      // Invariant: value != null
      if (extension.descriptor.isPacked()) {
        // Packed descriptors append to the list. Others replace any earlier value.
        unknownExtensions.addRepeatedField(
            extension.descriptor,
            extension.fromValue(value));
      } else {
        unknownExtensions.setField(
            extension.descriptor,
            extension.fromValue(value));
      }
    }

    return true;
  }

  /**
   * Called by subclasses to check if all extensions are initialized.
   */
  protected final boolean isInitialized() {
    return extensions.isInitialized();
  }

  /**
   * Makes the extensions immutable.
   */
  @Override
  protected final void makeImmutable() {
    extensions.makeImmutable();
  }
}
