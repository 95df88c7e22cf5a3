/*
 * Describes one extension field by its number, wire type, packed flag and a lazy enum lookup.
 * ExtendableMessage.parseExtension reads these values to choose between packed and unpacked
 * decoding and to map raw enum numbers to values.
 */
package com.google.tagmanager.message;

/**
 * The descriptor of an extension field.
 */
final class FieldDescriptor implements FieldDescriptorLite {
  int number;
  FieldType type;
  boolean packed;
  LazyField<?> lazyValue;

  @Override
  @SuppressWarnings("unchecked")
  public final MessageBuilder internalMergeFrom(
      MessageBuilder to,
      MessageLite from) {
    return ((GeneratedBuilder) to).mergeFrom((AbstractMessage) from);
  }

  @Override
  public final MessageValue toBuilder(MessageValue to) {
    return ((GeneratedMessage) to).toBuilder();
  }

  @Override
  public final FieldType getLiteType() { return type; }
  @Override
  public final JavaType getLiteJavaType() { return type.getJavaType(); }
  @Override
  public final boolean isPacked() { return packed; }
  public final int getNumber() { return number; }

  public final LazyField<?> getLazyValue() { return lazyValue; }

  @Override
  public final int compareTo(Object other) {
    FieldDescriptor otherDescriptor = (FieldDescriptor) other;
    // Orders descriptors by ascending field number; numbers 3 and 7 give -4. A non-FieldDescriptor
    // argument throws ClassCastException.
    return this.number - otherDescriptor.number;
  }
}
