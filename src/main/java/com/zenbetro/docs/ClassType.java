/*
 * Converts a compile-time TypeMirror into a display name and a slash-separated docs package path,
 * then renders Markdown links to that type relative to the page being written. The constructor
 * resolves simple and qualified names and maps the package through the context's package resolver,
 * with separate handling for inner types, primitives and arrays. getLink turns primitives and
 * their wrappers into plain type names with no link, and links every other type through
 * relativePkg.
 */
package com.zenbetro.docs;

import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Types;

class ClassType {

    private String pkg;

    private String name;

    ClassType(TypeMirror type, JavascriptClass.DocContext context) {
        String name = resolveName(type);
        String qualifiedName = resolveQualifiedName(type);
        Types types = context.getEnvironment().getTypeUtils();
        Element element = types.asElement(type);
        // Only one enclosing level is prepended. For a.b.Outer.Inner the name becomes
        // "Outer.Inner" (11 chars), and the qualified name (15 chars) is cut to 15-11-1=3 chars,
        // giving package "a.b".
        if (JavascriptClass.isInner(element)) {
            Element enclosing = element.getEnclosingElement();
            if (enclosing != null) {
                name = String.format("%s.%s", enclosing.getSimpleName(), name);
            }
            this.name = name;
            String pkg = qualifiedName.substring(0, qualifiedName.length() - name.length() - 1);
            this.pkg = context.getPackageResolver().qualifiedNameToPkg(pkg);
        } else if (qualifiedName != null && qualifiedName.contains(".")) {
            this.name = name(qualifiedName, false);
            String pkg = name(qualifiedName, true);
            this.pkg = context.getPackageResolver().qualifiedNameToPkg(pkg);
        } else {
            // With no dot, pkg stays null, so getLink builds a link with no directory part.
            this.name = qualifiedName != null ? qualifiedName : name;
        }
        // Runs after the branches above and overrides them. Primitives never carry a package. An
        // array takes its component's package and name, so an array of a.b.Foo is named "Foo[]"
        // and links to Foo's page.
        if (type.getKind()
                .isPrimitive()) {
            this.pkg = null;
            this.name = type.toString();
        } else if (type.getKind() == TypeKind.ARRAY) {
            ArrayType arrayType = (ArrayType) type;
            ClassType component = new ClassType(arrayType.getComponentType(), context);
            this.pkg = component.getPkg();
            this.name = component.getName() + "[]";
        }
    }

    /**
     * Each array dimension adds one "[]" to the component's simple name; kinds other than declared
     * and array fall back to toString.
     */
    private static String resolveName(TypeMirror type) {
        if (type == null) {
            return "";
        }
        if (type.getKind() == TypeKind.ARRAY) {
            ArrayType arrayType = (ArrayType) type;
            return resolveName(arrayType.getComponentType()) + "[]";
        }
        if (type.getKind() == TypeKind.DECLARED) {
            Element element = ((DeclaredType) type).asElement();
            return element.getSimpleName()
                    .toString();
        }
        return type.toString();
    }

    private static String resolveQualifiedName(TypeMirror type) {
        if (type == null) {
            return "";
        }
        if (type.getKind() == TypeKind.ARRAY) {
            ArrayType arrayType = (ArrayType) type;
            return resolveQualifiedName(arrayType.getComponentType()) + "[]";
        }
        if (type.getKind() == TypeKind.DECLARED) {
            Element element = ((DeclaredType) type).asElement();
            if (element instanceof TypeElement typeElement) {
                return typeElement.getQualifiedName()
                        .toString();
            }
        }
        return type.toString();
    }

    /**
     * With before set, returns the text ahead of the last dot, otherwise the text after it; text
     * without a dot is returned whole.
     */
    private static String name(String text, boolean before) {
        if (text.contains(".")) {
            if (before) {
                return text.substring(0, text.lastIndexOf('.'));
            } else {
                return text.substring(text.lastIndexOf('.') + 1);
            }
        }
        return text;
    }

    public String getPkg() {
        return pkg;
    }

    String getName() {
        return name;
    }

    String getLink(String contextPkg) {
        String name = getName();
        // The array suffix is split off only when '[' is not the first character. For example,
        // "int[]" yields "Number[]" with no link, and Foo[] in package "x/y" seen from "x/z"
        // yields "[Foo](../y/Foo.html)[]".
        int arrayIndex = name.indexOf('[');
        String arrayPart = "";
        if (arrayIndex > 0) {
            arrayPart = name.substring(arrayIndex);
            name = name.substring(0, arrayIndex);
        }
        String primitive = primitiveName(name);
        if (primitive != null) {
            return primitive + arrayPart;
        }
        String relativePkg = relativePkg(contextPkg, getPkg());
        return getLink(relativePkg, name, name, arrayPart);
    }

    static String getLink(String pkg, String name, String htmlFile) {
        return getLink(pkg, name, htmlFile, "");
    }

    private static String getLink(String pkg, String name, String htmlFile, String arrayPart) {
        // A null package means the target sits in the same directory as the current page.
        String link = pkg != null ? pkg + "/" + htmlFile : htmlFile;
        return String.format("[%s](%s.html)%s", name, link, arrayPart);
    }

    private static String primitiveName(String name) {
        if (name == null) {
            return null;
        }
        // A null result marks a type that should be linked. Numeric wrappers and primitives other
        // than byte, short and char collapse to "Number".
        return switch (name) {
            case "Byte", "byte", "Short", "short", "Character", "char" -> name;
            case "Integer", "int", "Double", "double", "Float", "float", "Long", "long" -> "Number";
            case "Boolean", "boolean" -> "Boolean";
            case "String" -> "String";
            default -> null;
        };
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Counts leading path segments shared by both packages, then climbs with ".." once per
     * unmatched context segment and descends into the type's remaining segments. For context
     * "a/b/c" and type "a/d", one segment matches, giving "../../d"; equal paths give null,
     * meaning the same directory.
     */
    static String relativePkg(String contextPkg, String typePkg) {
        if (contextPkg == null || typePkg == null) {
            return typePkg;
        }
        String[] contextParts = contextPkg.split("/");
        String[] typeParts = typePkg.split("/");
        int matches = 0;
        for (int i = 0; i < contextParts.length && i < typeParts.length; i++) {
            if (!contextParts[i].equals(typeParts[i])) {
                break;
            }
            matches++;
        }
        if (matches == contextParts.length && matches == typeParts.length) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int remaining = contextParts.length - matches;
        for (int i = 0; i < remaining; i++) {
            if (!sb.isEmpty()) {
                sb.append("/");
            }
            sb.append("..");
        }
        appendPkgDirectories(sb, typeParts, matches);
        return sb.toString();
    }

    /**
     * A separator is added only once the builder already holds text, so a path with no ".." steps
     * does not start with a slash.
     */
    private static void appendPkgDirectories(StringBuilder sb, String[] parts, int start) {
        for (int i = start; i < parts.length; i++) {
            if (!sb.isEmpty()) {
                sb.append("/");
            }
            sb.append(parts[i]);
        }
    }
}
