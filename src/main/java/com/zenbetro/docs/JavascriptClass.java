/*
 * Builds a documentation model of one Java type from javadoc elements, sorting its public parts
 * into static fields, JavaScript-style properties, constructors, instance methods and static
 * methods. The constructor does all the sorting once. Getter and setter method pairs become Member
 * properties, other public instance methods become Method entries after a registry check, and
 * public static fields and methods get their own lists. DocContext is shared by every nested
 * wrapper and turns doc comment trees into text. The nested Base, Executable and Parameter types
 * work out names, types and descriptions on demand, and a renderer reads them through the list
 * getters.
 */
package com.zenbetro.docs;

import com.sun.source.doctree.BlockTagTree;
import com.sun.source.doctree.DocCommentTree;
import com.sun.source.doctree.DocTree;
import com.sun.source.doctree.ParamTree;
import com.sun.source.doctree.ReturnTree;
import com.sun.source.util.DocTrees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.Name;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.util.ElementFilter;
import javax.lang.model.util.Elements;
import javax.tools.Diagnostic;

import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

public class JavascriptClass {
  
  /**
   * Doc text prefix that marks a property as required; Member matches it case-insensitively and
   * strips it from shown descriptions.
   */
  private static final String REQUIRED = "(required)";

  private final TypeElement doc;
  private final DocContext context;
  private final List<StaticMember> staticMembers;
  private final List<Member> members;
  private final List<Constructor> constructors;
  private final List<Method> methods;
  private final List<StaticMethod> staticMethods;

  private Reporter reporter;

  /**
   * Sorting runs in three passes over the enclosed elements: methods first, so accessor-derived
   * properties exist before fields are matched to them, then fields, then constructors. Only
   * public methods whose names do not start with an underscore are considered, and each list keeps
   * the element order returned by getEnclosedElements.
   */
  JavascriptClass(TypeElement doc, DocContext context, Reporter reporter) {
    this.doc = doc;
    this.context = context;
    this.reporter = reporter;

    this.staticMembers = new LinkedList<>();
    this.constructors = new LinkedList<>();
    this.methods = new LinkedList<>();
    this.staticMethods = new LinkedList<>();

    // Insertion-ordered map keyed by property name, so the members list follows the order in which
    // each property was first seen.
    var members = new LinkedHashMap<String, Member>();

    for (var method : ElementFilter.methodsIn(doc.getEnclosedElements())) {
      if (isPublic(method) && include(method.getSimpleName().toString())) {
        if (isStatic(method)) {
          staticMethods.add(new StaticMethod(method, context));
        } else {
          var methodName = method.getSimpleName().toString();
          // Example: getFooBar with no parameters yields property fooBar and isActive yields
          // active, while a bare get keeps the name get.
          var getter = "get".equals(methodName) ? "get" : Member.getterName(methodName);
          // Getter-shaped names that take parameters fall through to the setter and plain-method
          // checks.
          if (getter != null && method.getParameters().isEmpty()) {
            var member = putIfAbsent(members, getter, new Member(getter, context));
            member.setGetter(method);
          } else {
            var setter = Member.setterName(methodName);
            // A one-argument set method joins an already recorded getter. Methods are visited in
            // element order, so a setter seen before its getter is paired only through the field
            // check below; otherwise it is documented as an ordinary method.
            if (setter != null && method.getParameters().size() == 1) {
              var member = members.get(setter);
              if (member != null && member.getter != null) {
                member.setSetter(method);
              } else {
                // A setter without a recorded getter becomes a property only when a non-static
                // field with exactly the derived name exists, e.g. setColor with a field color.
                if (ElementFilter.fieldsIn(doc.getEnclosedElements()).stream().anyMatch(f -> !isStatic(f) && setter.equals(f.getSimpleName().toString()))) {
                  member = putIfAbsent(members, setter, new Member(setter, context));
                  member.setSetter(method);
                } else {
                  addMethodIfIncluded(doc, context, method);
                }
              }
            } else {
              addMethodIfIncluded(doc, context, method);
            }
          }
        }
      }
    }

    // The list holds the same Member objects as the map, so fields attached in the next loop still
    // show through getMembers.
    this.members = new ArrayList<>(members.values());

    // Instance fields are never listed on their own; one only supplies the description and
    // required flag of a property already created from its accessors, matched by exact name.
    // Non-public static fields are skipped.
    for (var field : ElementFilter.fieldsIn(doc.getEnclosedElements())) {
      if (!include(field.getSimpleName().toString())) {
        continue;
      }
      if (isStatic(field)) {
        // fieldsIn returns enum constants too; being public and static, they are listed here once.
        if (isPublic(field)) {
          staticMembers.add(new StaticMember(field, context));
        }
      } else {
        if (members.containsKey(field.getSimpleName().toString())) {
          var member = members.get(field.getSimpleName().toString());
          member.setField(field);
        }
      }
    }

    // Constructors skip the underscore filter and are kept only when public.
    for (var constructor : ElementFilter.constructorsIn(doc.getEnclosedElements())) {
      if (isPublic(constructor)) {
        constructors.add(new Constructor(constructor, context));
      }
    }
  }
  
  /**
   * Looks up the enclosing type in the standard library registry by an identifier built from the
   * element kind and the type name, e.g. CLASS - followed by the name from getName. A type found
   * there contributes only the methods the registry allows; a type not found contributes every
   * method passed in. A note is reported each time a method is added.
   */
  private void addMethodIfIncluded(TypeElement doc, DocContext context, ExecutableElement method) {
    var elementKind = doc.getKind().name();
    var elementName = this.getName();
    var typeIdentifier = (elementKind + " - " + elementName);

    var methodName = method.getSimpleName().toString();

    var classType = StandardLibraryRegistry.ClassTypeInfo.findByIdentifier(typeIdentifier);
    if (classType != null) {
      if (classType.shouldIncludeMethod(methodName)) {
        reporter.print(Diagnostic.Kind.NOTE, "[MarkdownDoclet] Processing: " + typeIdentifier + " (Found in registry with " + classType.getMethodNames().length + " methods)");
        methods.add(new Method(method, context));
      }
    } else {
      reporter.print(Diagnostic.Kind.NOTE, "[MarkdownDoclet] Processing: " + typeIdentifier + " (Not in registry)");
      methods.add(new Method(method, context));
    }
  }

  /**
   * Names starting with an underscore are hidden from the docs; a null name is also excluded.
   */
  static boolean include(String name) {
    return name != null && !name.startsWith("_");
  }

  /**
   * Returns the existing value when the key is present, otherwise stores and returns the new one,
   * so repeated accessors for the same property share one Member.
   */
  private static <K,V> V putIfAbsent(Map<K,V> map, K key, V value) {
    var v = map.get(key);
    if(v == null)
      map.put(key, v = value);
    return v;
  }

  private static boolean isPublic(Element element) {
    return element.getModifiers().contains(Modifier.PUBLIC);
  }

  private static boolean isStatic(Element element) {
    return element.getModifiers().contains(Modifier.STATIC);
  }

  public TypeElement getDoc() {
    return doc;
  }
  
  /**
   * Name and package come from a ClassType built fresh on each call from the element's type.
   */
  public String getName() {
    return getType().getName();
  }
  
  public String getShortName() {
    return doc.getSimpleName().toString();
  }
  
  public boolean isInner() {
    return isInner(doc);
  }

  static boolean isInner(Element element) {
    // Only classes and interfaces enclosed by another class or interface are inner
    if (element == null || !(element.getKind().isClass() || element.getKind().isInterface())) {
      return false;
    }
    var enclosing = element.getEnclosingElement();
    if (enclosing == null) return false;
    // A top-level type's enclosing element is its package, whose kind is neither class nor
    // interface, so it is not inner; a class declared inside a method is not inner either.
    return enclosing.getKind().isClass() || enclosing.getKind().isInterface();
  }

  ClassType getType() {
    return new ClassType(doc.asType(), context);
  }

  public String getPkg() {
    return getType().getPkg();
  }

  /**
   * Link to this type as seen from the given package; the path logic lives in ClassType.
   */
  String getRelativeLink(String contextPkg) {
    return getType().getLink(contextPkg);
  }

  /**
   * Links another type relative to this class's own package, the form used for member, parameter
   * and return types.
   */
  String getTypeRelativeLink(ClassType type) {
    return type.getLink(getPkg());
  }

  /**
   * Empty rather than null when the type has no doc comment, so renderers can test isEmpty.
   */
  public String getDescription() {
    var description = context.description(doc);
    return description != null ? description : "";
  }
  
  public boolean isEnum() {
    return doc.getKind() == ElementKind.ENUM;
  }

  /**
   * Interfaces and java.lang.Object have no superclass and report kind NONE, so nothing is shown
   * for them.
   */
  public boolean isShowSuperClass() {
    var superType = doc.getSuperclass();
    if (superType == null || superType.getKind() == TypeKind.NONE) return false;
    // Exclusion is a substring test on the qualified name: an entry Base hides any superclass
    // whose name contains Base.
    String superName = superType.toString();
    // Don't show super class if it's in java.lang, or if context says to exclude it
    return !superName.startsWith("java.lang.") && context.getExcludeClasses().stream().noneMatch(superName::contains);
  }

  /**
   * Produces a sentence of the form Foo inherits from a link to its superclass, relative to this
   * class's package; MarkdownBuilder calls it only after isShowSuperClass returns true.
   */
  public String getSuperClassDescription() {
    ClassType superType = new ClassType(doc.getSuperclass(), context);
    String link = getTypeRelativeLink(superType);
    return String.format("%s inherits from %s", getName(), link);
  }
  
  List<StaticMember> getStaticMembers() {
    return staticMembers;
  }
  
  List<Member> getMembers() {
    return members;
  }

  List<Constructor> getConstructors() {
    return constructors;
  }

  List<Method> getMethods() {
    return methods;
  }
  
  List<StaticMethod> getStaticMethods() {
    return staticMethods;
  }
  
  /**
   * Shared helper held by every wrapper, giving access to doc comment trees, element utilities,
   * the configured package resolver and the class exclusion list.
   */
  static class DocContext {
    private final DocletEnvironment environment;
    private final DocTrees docTrees;
    private final ApiPackage.Resolver packageResolver;
    private final List<String> excludeClasses;
    private final Elements elements;
    
    public DocContext(DocletEnvironment environment, DocTrees docTrees, ApiPackage.Resolver packageResolver, List<String> excludeClasses) {
      this.environment = environment;
      this.docTrees = docTrees;
      this.packageResolver = packageResolver;
      this.excludeClasses = excludeClasses;
      elements = environment.getElementUtils();
    }

    /**
     * Resolves a runtime class to its model element by canonical name; the element utilities
     * return null when no such type is known.
     */
    public TypeElement getDoc(Class<?> cls) {
      return elements.getTypeElement(cls.getCanonicalName());
    }

    /**
     * Returns null for a null element or a blank comment, which lets Member fall back from the
     * field to the getter. Without a parsed tree, the raw compiler comment is trimmed and returned
     * without normalizing; with one, the body nodes are joined into text and normalized.
     */
    public String description(Element element) {
      if (element == null) {
        return null;
      }

      DocCommentTree tree = docTrees.getDocCommentTree(element);
      if (tree == null) {
        // Fallback: try to get description from compiler doc comment
        String fallback = elements.getDocComment(element);
        return !isBlank(fallback) ? fallback.trim() : null;
      }
      return normalize(docTreeToText(tree.getFullBody()));
    }

    public DocletEnvironment getEnvironment() {
      return environment;
    }

    public ApiPackage.Resolver getPackageResolver() {
      return packageResolver;
    }

    public List<String> getExcludeClasses() {
      return excludeClasses;
    }

    public String parameterDescription(ExecutableElement method, Name parameterName) {
      var tree = docTrees.getDocCommentTree(method);
      if (tree == null) return null;
      for (var tag : tree.getBlockTags()) {
        if (tag instanceof ParamTree paramTree && !paramTree.isTypeParameter() && paramTree.getName().getName().equals(parameterName)) {
          return normalize(docTreeToText(paramTree.getDescription()));
        }
      }
      return null;
    }

    /**
     * Unlike the other lookups, this returns an empty string rather than null when no return tag
     * is found. Only the first matching tag is used.
     */
    public String returnDescription(ExecutableElement method) {
      var tree = docTrees.getDocCommentTree(method);
      if (tree == null) return "";
      for (var tag : tree.getBlockTags()) {
        if (tag instanceof ReturnTree returnTree) {
          return normalize(docTreeToText(returnTree.getDescription()));
        }
        // Fallback: tolerate BlockTagTree with RETURN kind
        if (tag instanceof BlockTagTree && "RETURN".equals(tag.getKind().name())) {
          // Strips a leading @return of any case plus the following spaces from the tag's source
          // text, e.g. @return the count becomes the count.
          return normalize(tag.toString().replaceFirst("(?i)^@return\\s*", ""));
        }
      }
      return "";
    }

    private static String docTreeToText(List<? extends DocTree> trees) {
      var text = new StringBuilder();
      for (var tree : trees) {
        text.append(tree.toString());
      }
      return text.toString();
    }

    private static String normalize(String text) {
      // Simplify paragraph tags
      if (isBlank(text)) {
        return null;
      }

      String trimmed = text.trim();
      // Trimming happens first, so First<p>Second</p> becomes First, a newline, Second, while text
      // that starts with <p> keeps a leading newline; other HTML is left as is.
      trimmed = trimmed.replace("<p>", "\n");
      trimmed = trimmed.replace("</p>", "");

      return trimmed;
    }
  }
  
  /**
   * Common wrapper pairing a model element with the shared context; subclasses override getName to
   * add markup or signatures.
   */
  static class Base<T extends Element> {
    
    T doc;
    DocContext context;

    
    public Base(T doc, DocContext context) {
      this.doc = doc;
      this.context = context;
    }
    
    public T getDoc() {
      return doc;
    }
    
    public String getName() {
      return doc.getSimpleName().toString();
    }
    
    public String getDescription() {
      var description = context.description(doc);
      return description != null ? description : "";
    }
  }
  
  /**
   * Public static field, enum constants included; final ones are shown with the read-only marker.
   */
  static class StaticMember extends Base<VariableElement> {
    
    public StaticMember(VariableElement field, DocContext context) {
      super(field, context);
    }
    
    @Override
    public String getName() {
      // Static members are never marked required, only read-only when final.
      return JavascriptClass.name(doc.getSimpleName().toString(), doc.getModifiers().contains(Modifier.FINAL), false);
    }
    
    public ClassType getType() {
      return new ClassType(doc.asType(), context);
    }

  }
  
  /**
   * A property assembled from up to three elements, a getter, a setter and an instance field of
   * the same name, any of which may be absent.
   */
  static class Member {
    private String name;
    private VariableElement field;
    private ExecutableElement getter;
    private ExecutableElement setter;
    private DocContext context;

    public Member(String name, DocContext context) {
      this.name = name;
      this.context = context;
    }
   
    public String getNameRaw() {
      return name;
    }

    /**
     * Flags are read on each call, so a setter or field attached after construction changes the
     * marker; read-only wins over required.
     */
    public String getName() {
      return JavascriptClass.name(name, isReadOnly(), isRequired());
    }
    
    /**
     * The type comes from the getter's return type, otherwise from the setter's single parameter;
     * the constructor always attaches one accessor right after creating a Member.
     */
    public ClassType getType() {
      if (getter != null && getter.getReturnType() != null) {
        return new ClassType(getter.getReturnType(), context);
      } else if (setter != null && !setter.getParameters().isEmpty()) {
        return new ClassType(setter.getParameters().get(0).asType(), context);
      }
      return null;
    }

    public String getDescription() {
      return getDescription(false);
    }
    
    /**
     * Reads the field's comment first and then the getter's; the setter's comment is never read.
     * When not raw, a leading marker is cut by length, e.g. (Required) Name of the user becomes
     * Name of the user.
     */
    private String getDescription(boolean raw) {
      var description = context.description(field);
      if (description == null) {
        description = context.description(getter);
      }
      if (!raw && isRequired(description)) {
        description = description.substring(REQUIRED.length()).trim();
      }
      return description;
    }
    
    private static boolean isRequired(String description) {
      return description != null && description.toLowerCase().startsWith(REQUIRED);
    }

    public boolean isReadOnly() {
      return setter == null;
    }
    
    /**
     * True when the field carries an annotation whose explicitly set element named required equals
     * true, or when the raw description starts with (required). Default annotation values are not
     * seen, since getElementValues lists only explicit ones.
     */
    public boolean isRequired() {
      if (field != null) {
        for (var annotation : field.getAnnotationMirrors()) {
          for (var entry : annotation.getElementValues().entrySet()) {
            if ("required".equals(entry.getKey().getSimpleName().toString()) && Boolean.TRUE.equals(entry.getValue().getValue())) {
              return true;
            }
          }
        }
        return isRequired(getDescription(true));
      }
      return isRequired(getDescription(true));
    }
    
    public VariableElement getField() {
      return field;
    }

    public void setField(VariableElement field) {
      this.field = field;
    }

    public ExecutableElement getGetter() {
      return getter;
    }

    public void setGetter(ExecutableElement getter) {
      this.getter = getter;
    }

    public ExecutableElement getSetter() {
      return setter;
    }

    public void setSetter(ExecutableElement setter) {
      this.setter = setter;
    }

    /**
     * Returns null for names without a get or is prefix.
     */
    public static String getterName(String text) {
      if (text.startsWith("get")) {
        return name(text, false);
      } else if (text.startsWith("is")) {
        return name(text, true);
      }
      return null;
    }

    public static String setterName(String text) {
      if (text.startsWith("set")) {
        return name(text, false);
      }
      return null;
    }

    /**
     * Drops a two- or three-letter prefix and lowercases the next character: getURL gives uRL and
     * isOpen gives open. A name no longer than its prefix, such as get, is returned unchanged.
     */
    private static String name(String text, boolean isPrefix) {
      int start = isPrefix ? 2 : 3;
      if (start >= text.length()) {
        return text;
      }
      return text.substring(start, start + 1).toLowerCase() + text.substring(start + 1);
    }
  }
  
  /**
   * Adds signature naming, e.g. a method add with parameters a and b renders as add(a, b).
   */
  static class Executable<T extends ExecutableElement> extends Base<T> {

    public Executable(T doc, DocContext context) {
      super(doc, context);
    }

    @Override
    public String getName() {
      return String.format("%s(%s)", doc.getSimpleName(), getParameters().stream().map(Parameter::getName).collect(Collectors.joining(", ")));
    }

    public List<Parameter> getParameters() {
      if (!doc.getParameters().isEmpty()) {
        var parameters = new LinkedList<Parameter>();
        for (var parameter : doc.getParameters()) {
          var description = context.parameterDescription(doc, parameter.getSimpleName());
          parameters.add(new Parameter(parameter, description, context));
        }
        return parameters;
      }
      return Collections.emptyList();
    }
  }
  
  static class Constructor extends Executable<ExecutableElement> {

    public Constructor(ExecutableElement constructor, DocContext context) {
      super(constructor, context);
    }

    /**
     * Example: a constructor of Foo with parameter x gets <init>(x) from the superclass, whose
     * first six characters are replaced to give Foo(x).
     */
    @Override
    public String getName() {
      // A constructor's simple name is the JVM's "<init>"; its class's simple name is shown instead.
      return doc.getEnclosingElement().getSimpleName() + super.getName().substring("<init>".length());
    }
  }
  
  static class BaseMethod extends Executable<ExecutableElement> {

    public BaseMethod(ExecutableElement doc, DocContext context) {
      super(doc, context);
    }
    
    /**
     * Null for void methods, which tells the renderer to leave out the Return section.
     */
    public ClassType getReturnType() {
      if (doc.getReturnType().getKind() == TypeKind.VOID) {
        return null;
      }
      return new ClassType(doc.getReturnType(), context);
    }
    
    public String getReturnDescription() {
      var description = context.returnDescription(doc);
      return description != null ? description : "";
    }
    
  }
  
  static class Method extends BaseMethod {

    public Method(ExecutableElement doc, DocContext context) {
      super(doc, context);
    }
  }
  
  static class StaticMethod extends BaseMethod {

    public StaticMethod(ExecutableElement doc, DocContext context) {
      super(doc, context);
    }
  }

  static class Parameter {
    private VariableElement parameter;
    private String paramTag;
    private ClassType type;

    public Parameter(VariableElement parameter, String paramTag, DocContext context) {
      this.parameter = parameter;
      this.paramTag = paramTag;
      type = new ClassType(parameter.asType(), context);
    }
    
    public String getName() {
      return parameter.getSimpleName().toString();
    }

    public ClassType getType() {
      return type;
    }

    /**
     * Empty when the tag is absent or only whitespace.
     */
    public String getDescription() {
      return paramTag != null && !JavascriptClass.isBlank(paramTag) ? paramTag : "";
    }
  }
  
  private static boolean isBlank(String text) {
    return text == null || text.trim().isEmpty();
  }

  /**
   * Prefixes a styled span marker; read-only takes precedence over required, and a null name
   * yields an empty string.
   */
  static String name(String name, boolean readOnly, boolean required) {
    if (name != null) {
      if (readOnly) {
        return "<span class=\"read-only\"></span> " + name;
      } else if (required) {
        return "<span class=\"required\"></span> " + name;
      }
      return name;
    }
    return "";
  }
}
