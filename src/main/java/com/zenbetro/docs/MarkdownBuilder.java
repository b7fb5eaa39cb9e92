/*
 * Accumulates one Markdown page of API docs in an internal string buffer through chained append
 * calls, and toString returns the result. Headers write a front matter block with a title, then an
 * H1 heading with an optional badge, a description and a rule. Section methods write an H2 heading
 * for a non-empty list of packages, classes, members, constructors or functions, followed by an H3
 * block for each entry. Every entry goes through the general appendBlock, which emits only the
 * type, description, parameter and return parts that are present, and callers choose which
 * sections to append and in what order.
 */
package com.zenbetro.docs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

class MarkdownBuilder {
  
  private final Builder builder;
  
  public MarkdownBuilder() {
    builder = new Builder();
  }
  
  /**
   * Title with no badge, for a top-level page.
   */
  MarkdownBuilder appendDocTitle(String docTitle, String overview) {
    return appendHeader(null, docTitle, overview);
  }

  MarkdownBuilder appendPackageHeader(ApiPackage apiPackage) {
    return appendHeader("api", apiPackage.getName(), apiPackage.getDescription());
  }

  /**
   * Packages are sorted by name ignoring case, e.g. alpha before Beta, and each becomes a heading
   * block linked relative to contextPkg; nothing is written for an empty collection.
   */
  MarkdownBuilder appendChildApis(String contextPkg, Collection<ApiPackage> childApis, JavascriptClass.DocContext context) {
    if (!childApis.isEmpty()) {
      List<ApiPackage> sorted = new ArrayList<>(childApis);
      sorted.sort(Comparator.comparing(ApiPackage::getName, String.CASE_INSENSITIVE_ORDER));

      builder.appendLnMulti("## API PACKAGES", 3);
      for (var child : sorted) {
        appendBlock(child.getRelativeLink(contextPkg, context), child.getDescription());
      }
      builder.appendLn();
    }
    return this;
  }
  
  /**
   * Class links are relative to the package path that getDocsPkg returns for this context; sorting
   * is case-insensitive by class name.
   */
  MarkdownBuilder appendApiClasses(ApiPackage apiPackage, JavascriptClass.DocContext context) {
    var classes = apiPackage.getClasses();
    if (!classes.isEmpty()) {
      var sorted = new ArrayList<>(classes);
      sorted.sort(Comparator.comparing(JavascriptClass::getName, String.CASE_INSENSITIVE_ORDER));

      builder.appendLnMulti("## API CLASSES", 3);
      String apiPkg = apiPackage.getDocsPkg(context);
      for (var cls : sorted) {
        appendBlock(cls.getRelativeLink(apiPkg), cls.getDescription());
      }
      builder.appendLn();
    }
    return this;
  }
  
  /**
   * The superclass line and its rule are added only when isShowSuperClass allows, which also keeps
   * getSuperClassDescription away from a missing superclass.
   */
  MarkdownBuilder appendClassHeader(JavascriptClass cls) {
    appendHeader(cls.isEnum() ? "enum" : "class", cls.getName(), cls.getDescription());
    if (cls.isShowSuperClass()) {
      builder.appendLn2("%s", cls.getSuperClassDescription());
      builder.appendLn2("---");
    }
    return this;
  }
  
  /**
   * Writes front matter as ---, title: Foo, ---, then two blank lines before the heading. The text
   * block holds one line without a trailing newline, so the badge span stays on the heading line,
   * and the description goes in as a %s argument so a percent sign in doc text prints literally.
   */
  private MarkdownBuilder appendHeader(String type, String name, String description) {
    builder.appendLn("---");
    builder.appendLn("title: %s", name);
    builder.appendLnMulti("---", 3);
    builder.append("# ");
    if (type != null) {
      builder.appendLn2("""
        <span class="api-badge tip">%s</span> %s""", type, name);
    } else {
      builder.appendLn2("%s", name);
    }
    builder.appendLn2("---");
    if (description != null && !description.isEmpty()) {
      builder.appendLn2("%s", description);
      builder.appendLn2("---");
    }
    return this;
  }

  public MarkdownBuilder appendStaticMembers(JavascriptClass cls) {
    if (!cls.getStaticMembers().isEmpty()) {
      builder.appendLnMulti("## STATIC MEMBERS", 3);
      for (var member : cls.getStaticMembers()) {
        appendBlock("static-member", "", member.getName(), cls, member.getType(), member.getDescription());
      }
      builder.appendLn();
    }
    return this;
  }
  
  public MarkdownBuilder appendMembers(JavascriptClass cls) {
    if (!cls.getMembers().isEmpty()) {
      builder.appendLnMulti("## MEMBERS", 3);
      for (var member : cls.getMembers()) {
        appendBlock("member", "", member.getName(), cls, member.getType(), member.getDescription());
      }
      builder.appendLn();
    }
    return this;
  }
  
  public MarkdownBuilder appendConstructors(JavascriptClass cls) {
    if (!cls.getConstructors().isEmpty()) {
      builder.appendLnMulti("## CONSTRUCTORS", 3);
      for (var constructor : cls.getConstructors()) {
        // Constructors use the tip badge labelled constructor and never get a type or return
        // section.
        appendBlock("tip" , "constructor", constructor.getName(), cls, null, constructor.getDescription(), constructor.getParameters(), null, null);
      }
      builder.appendLn();
    }
    return this;
  }
  
  public MarkdownBuilder appendMethods(JavascriptClass cls) {
    return appendMethods(cls, false);
  }
  
  public MarkdownBuilder appendStaticMethods(JavascriptClass cls) {
    return appendMethods(cls, true);
  }
  
  /**
   * Static and instance functions share one renderer and differ only in the section heading and
   * the badge.
   */
  public MarkdownBuilder appendMethods(JavascriptClass cls, boolean areStatic) {
    List<? extends JavascriptClass.BaseMethod> methods = areStatic ? cls.getStaticMethods() : cls.getMethods();
    if (!methods.isEmpty()) {
      if (areStatic) {
        builder.appendLnMulti("## STATIC FUNCTIONS", 3);
      } else {
        builder.appendLnMulti("## FUNCTIONS", 3);
      }
      for (var method : methods) {
        appendBlock(areStatic ? "static-function" : "function", "", method.getName(), cls, null, method.getDescription(), method.getParameters(), method.getReturnType(), method.getReturnDescription());
      }
      builder.appendLn();
    }
    return this;
  }
  
  /**
   * Name-only block with no badge and no class, used for package and class listings.
   */
  private void appendBlock(String name, String description) {
    appendBlock(null, null, name, null, null, description);
  }
  
  private void appendBlock(String badge, String type, String name, JavascriptClass cls, ClassType memberType, String description) {
    appendBlock(badge, type, name, cls, memberType, description, null, null, null);
  }
  
  /**
   * Badge markup appears only when both badge and type are non-null, so member blocks, which pass
   * an empty type, get a badge with an empty label.
   */
  private void appendBlock(String badge, String type, String name, JavascriptClass cls, ClassType memberType, String description, List<JavascriptClass.Parameter> parameters, ClassType returnType, String returnDescription) {
    builder.append("### ");
    if (badge != null && type != null) {
      builder.appendLn2("""
        <span class="api-badge %s">%s</span> %s""", badge, type, name);
    } else {
      builder.appendLn2("%s", name);
    }
    if (memberType != null) {
      builder.appendLn2("> **Type:** *%s*", getTypeRelativeLink(cls, memberType));
    } 
    if (description != null && !description.isEmpty()) {
      builder.appendLn2("> **Description:** %s", description);
    }
    // Each parameter becomes a list line of name, linked type and description, and a blank line
    // closes the list.
    if (parameters != null && !parameters.isEmpty()) {
      builder.appendLn2("**Parameters:**");
      for (var parameter : parameters) {
        builder.appendLn("- **%s:** *(%s)* - %s", parameter.getName(), getTypeRelativeLink(cls, parameter.getType()), parameter.getDescription());
      }
      builder.appendLn();
    }
    // Written whenever the method has a non-void return type; an empty return description leaves
    // just the linked type.
    if (returnType != null) {
      builder.appendLn2("**Return:**");
      builder.appendLn("*(%s)* - %s", getTypeRelativeLink(cls, returnType), returnDescription);
      builder.appendLn();
    }
  }
  
  /**
   * Without a class, no package is available to link from, so the plain type name is used.
   */
  private static String getTypeRelativeLink(JavascriptClass cls, ClassType type) {
    return cls != null ? cls.getTypeRelativeLink(type) : type.getName();
  }
  
  @Override
  public String toString() {
    return builder.toString();
  }
  
  private static class Builder {
    private final StringBuilder builder;
    
    public Builder() {
      builder = new StringBuilder();
    }
    
    /**
     * Every write goes through String.format, so a literal percent sign in a format string must be
     * doubled; the callers in this class pass all doc text as arguments.
     */
    public Builder append(String str, Object... args) {
      builder.append(String.format(str, args));
      return this;
    }
    
    public Builder appendLn(String str, Object...args) {
      return appendLnMulti(str, 1, args);
    }
    
    public Builder  appendLn2(String str, Object...args) {
      return appendLnMulti(str, 2, args);
    }
    
    public Builder appendLnMulti(String str, int lineBreaks, Object...args) {
      append(str, args);
      appendLnMulti(lineBreaks);
      return this;
    }

    public Builder appendLn() {
      return appendLnMulti(1);
    }
    
    /**
     * Negative counts write nothing instead of making repeat throw.
     */
    private Builder appendLnMulti(int lineBreaks) {
      builder.append("\n".repeat(Math.max(0, lineBreaks)));
      return this;
    }
    
    @Override
    public String toString() {
      return builder.toString();
    }
  }

}
