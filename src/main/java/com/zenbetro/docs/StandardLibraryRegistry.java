package com.zenbetro.docs;

import java.util.List;

/** Registry for standard library types and their known methods. */
public class StandardLibraryRegistry {

  /** List of standard collection types that should be processed. */
  public static final List<String> COLLECTION_TYPES =
      List.of("java.util.List", "java.util.Set", "java.util.Map", "java.lang.String");

  /** Enum representing different types of standard library classes with their known methods. */
  public enum ClassTypeInfo {
    /**
     * Each constant pairs a display identifier with the method names to keep; the identifiers are
     * what findByIdentifier looks up.
     */
    INTERFACE_LIST(
        "INTERFACE - List",
        new String[] {
          "add",
          "addAll",
          "remove",
          "removeAll",
          "get",
          "set",
          "size",
          "isEmpty",
          "contains",
          "clear",
          "iterator",
          "stream"
        }),

    INTERFACE_SET(
        "INTERFACE - Set",
        new String[] {
          "add",
          "addAll",
          "remove",
          "removeAll",
          "contains",
          "isEmpty",
          "size",
          "clear",
          "iterator",
          "stream"
        }),

    INTERFACE_MAP(
        "INTERFACE - Map",
        new String[] {
          "put",
          "get",
          "remove",
          "containsKey",
          "keySet",
          "values",
          "entrySet",
          "size",
          "isEmpty",
          "clear",
          "putAll",
          "removeAll"
        }),

    CLASS_STRING(
        "CLASS - String",
        new String[] {
          "length", "charAt", "substring", "indexOf", "lastIndexOf", "toLowerCase",
          "toUpperCase", "trim", "split", "contains", "startsWith", "endsWith", "replace",
          "equals", "equalsIgnoreCase"
        });

    private final String typeIdentifier;
    private final String[] methodNames;

    ClassTypeInfo(String typeIdentifier, String[] methodNames) {
      this.typeIdentifier = typeIdentifier;
      this.methodNames = methodNames;
    }

    public String getTypeIdentifier() {
      return typeIdentifier;
    }

    /**
     * Returns the backing array itself; writing into it changes this constant for every caller.
     */
    public String[] getMethodNames() {
      return methodNames;
    }

    /** Check if a method name is in the list of methods to include for this type. */
    public boolean shouldIncludeMethod(String methodName) {
      // Exact, case-sensitive name match; it ignores parameters, so every overload of a listed
      // name such as add is included.
      for (final String name : this.methodNames) {
        if (name.equals(methodName)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Find the ClassTypeInfo for a given type identifier.
     *
     * @param identifier The type identifier to look up
     * @return The matching ClassTypeInfo, or null if not found
     */
    public static ClassTypeInfo findByIdentifier(String identifier) {
      // Matches typeIdentifier exactly and case-sensitively, e.g. "INTERFACE - List", not
      // "java.util.List"; unknown input gives null.
      for (final ClassTypeInfo typeInfo : ClassTypeInfo.values()) {
        if (typeInfo.typeIdentifier.equals(identifier)) {
          return typeInfo;
        }
      }
      return null;
    }
  }

  /**
   * Throwing also blocks instantiation through reflection.
   */
  private StandardLibraryRegistry() {
    // Utility class should not be instantiated
    throw new AssertionError(
        "StandardLibraryRegistry is a utility class and should not be instantiated");
  }
}
