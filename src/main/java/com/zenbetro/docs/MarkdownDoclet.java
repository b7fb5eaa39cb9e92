/*
 * Generates Markdown API pages through the javadoc doclet API. Javadoc first passes its
 * command-line options to the Option objects from getSupportedOptions. These fill in the output
 * directory, title, overview, package list and exclusion lists, and javadoc then calls run. run
 * walks the included types plus List, Set, Map and String, filters them, registers each surviving
 * class with its ApiPackage and writes one page per class. It then writes a root index and one
 * index per package, recursing into child packages. A failed write is reported and ends the run
 * with false.
 */
package com.zenbetro.docs;

import com.sun.source.util.DocTrees;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;

import jdk.javadoc.doclet.Doclet;
import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

public class MarkdownDoclet implements Doclet {
  /**
   * Set in init and used by run and every write path, so init must come before them.
   */
  private Reporter reporter;

  /**
   * Defaults to "." when -d is not given, and writeMarkdown also falls back to "." if this is
   * null.
   */
  private String outputDir = ".";

  private String docTitle;

  private String overview;

  /**
   * Holds the packages given by -packages, and run maps each class to an ApiPackage by its
   * qualified name through find.
   */
  private final ApiPackage.Resolver packageResolver = new ApiPackage.Resolver();

  /**
   * Holds substrings that are matched against fully qualified class names rather than exact
   * package names (see isExcludedPackage).
   */
  private final List<String> excludePackages = new ArrayList<>();

  /**
   * Holds simple class names that run compares exactly, and the same list is also passed into
   * DocContext.
   */
  private final List<String> excludeClasses = new ArrayList<>();

  @Override
  public void init(Locale locale, Reporter reporter) {
    this.reporter = reporter;
    reporter.print(Diagnostic.Kind.NOTE, "Doclet using locale: " + locale);
  }

  @Override
  public String getName() {
    return "MarkdownDoclet";
  }

  @Override
  public Set<? extends Option> getSupportedOptions() {
    final Set<Option> options = new LinkedHashSet<>();
    options.add(
        singleArgOption(List.of("-d"), "Output directory", value -> this.outputDir = value));
    options.add(
        singleArgOption(
            List.of("-doctitle"), "Documentation title", value -> this.docTitle = value));
    options.add(
        singleArgOption(
            List.of("-overview"), "Documentation overview", value -> this.overview = value));
    // packageOption adds into the list fetched here, while run later reads packages through
    // getPackages again, so -packages only has an effect if both calls give the same list.
    options.add(packageOption("-packages", this.packageResolver.getPackages()));
    options.add(csvOption("-exclude-packages", this.excludePackages));
    options.add(csvOption("-exclude-classes", this.excludeClasses));
    // Parsed and ignored, so standard javadoc command lines with it don't fail.
    options.add(noArgOption("-notimestamp"));
    // Takes one value and discards it, so -windowtitle is accepted but ignored.
    options.add(singleArgOption(List.of("-windowtitle"), "Window title", value -> {}));
    return options;
  }

  @Override
  public SourceVersion getSupportedSourceVersion() {
    return SourceVersion.latest();
  }

  @Override
  public boolean run(DocletEnvironment environment) {
    final DocTrees trees = environment.getDocTrees();
    final JavascriptClass.DocContext context =
        new JavascriptClass.DocContext(
            environment, trees, this.packageResolver, this.excludeClasses);
    printOptions();
    final Set<TypeElement> types = ElementFilter.typesIn(environment.getIncludedElements());
    // The set from typesIn is extended in place, so the standard types go through the same loop
    // and filters as the documented ones.
    addStandardCollectionTypes(environment, types);
    // Checks run in this order: visibility, package substring, simple name, package lookup, then
    // JavascriptClass.include, and only a type that passes all of them is registered and written.
    for (final TypeElement doc : types) {
      final String qualified = doc.getQualifiedName().toString();
      final String simple = doc.getSimpleName().toString();
      if (!isPublicOrAbstractProtected(doc)) {
        continue;
      }
      if (isExcludedPackage(qualified)) {
        continue;
      }
      // Compares simple names, so excluding "Foo" skips both a.Foo and b.Foo.
      if (this.excludeClasses.stream().anyMatch(simple::equals)) {
        continue;
      }
      // A null result means the type falls in no configured package, so it gets no page.
      final ApiPackage apiPackage = this.packageResolver.find(qualified);
      if (apiPackage == null) {
        continue;
      }
      // Built before the include check because include needs the short name.
      final JavascriptClass cls = new JavascriptClass(doc, context, this.reporter);
      if (!JavascriptClass.include(cls.getShortName())) {
        continue;
      }
      // Registered before its page is written so that the package indexes written after the loop
      // can list it.
      apiPackage.addClass(qualified, cls);
      final MarkdownBuilder builder =
          new MarkdownBuilder()
              .appendClassHeader(cls)
              .appendStaticMembers(cls)
              .appendMembers(cls)
              .appendConstructors(cls)
              .appendMethods(cls)
              .appendStaticMethods(cls);
      // The first failed write stops the run, and pages already written stay on disk.
      if (!writeMarkdownBuilder(cls.getName(), cls.getPkg(), builder)) {
        return false;
      }
    }
    // Passing a null package puts the root page directly in the output directory as index.md.
    final MarkdownBuilder builder =
        new MarkdownBuilder()
            .appendDocTitle(this.docTitle, this.overview)
            .appendChildApis(null, this.packageResolver.getPackages(), context);
    if (!writeMarkdownBuilder("index", null, builder)) {
      return false;
    }
    // Package indexes are written only after the class loop, so every ApiPackage already holds its
    // classes.
    for (final ApiPackage topLevel : this.packageResolver.getPackages()) {
      if (!writeApiPackageMarkdown(topLevel, context)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Accepts public types, and protected types only when they are also abstract, so a protected
   * concrete nested class is skipped, as are package-private and private types.
   */
  private static boolean isPublicOrAbstractProtected(TypeElement doc) {
    return doc.getModifiers().contains(Modifier.PUBLIC)
        || (doc.getModifiers().contains(Modifier.PROTECTED)
            && doc.getModifiers().contains(Modifier.ABSTRACT));
  }

  /**
   * Works depth first: it writes this package's index, then each child's index, and a false from
   * any level is passed up and skips the remaining siblings.
   */
  private boolean writeApiPackageMarkdown(
      ApiPackage apiPackage, JavascriptClass.DocContext context) {
    final MarkdownBuilder builder =
        new MarkdownBuilder()
            .appendPackageHeader(apiPackage)
            .appendChildApis(apiPackage.getDocsPkg(context), apiPackage.getPackages(), context)
            .appendApiClasses(apiPackage, context);
    if (!writeMarkdownBuilder("index", apiPackage.getDocsPkg(context), builder)) {
      return false;
    }
    for (final ApiPackage child : apiPackage.getPackages()) {
      if (!writeApiPackageMarkdown(child, context)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Turns an IOException into an ERROR report and returns false, and a null pkg shows as "null."
   * in the message.
   */
  private boolean writeMarkdownBuilder(String name, String pkg, MarkdownBuilder builder) {
    try {
      writeMarkdown(name, pkg, builder.toString());
    } catch (final IOException e) {
      this.reporter.print(
          Diagnostic.Kind.ERROR,
          "Failed to write markdown for " + pkg + "." + name + ": " + e.getMessage());
      return false;
    }
    return true;
  }

  private boolean isExcludedPackage(String qualifiedClassName) {
    // Uses a substring test, so "util" excludes com.x.util.Foo and also com.x.utility.Bar.
    return this.excludePackages.stream().anyMatch(qualifiedClassName::contains);
  }

  /**
   * Builds outputDir/pkg/name.md with pkg used as given, so for example "out", "api/core" and
   * "index" give out/api/core/index.md.
   */
  private void writeMarkdown(String name, String pkg, String markdown) throws IOException {
    String path = this.outputDir != null ? this.outputDir : ".";
    if (pkg != null) {
      path = pathConcat(path, pkg);
    }
    final File file = new File(pathConcat(path, name + ".md"));
    final File parent = file.getParentFile();
    if (parent != null) {
      // The mkdirs result is ignored, so a directory that could not be created only shows up as an
      // IOException from writeString.
      parent.mkdirs();
    }
    // Writes the page as UTF-8 and overwrites any file that is already there.
    Files.writeString(file.toPath(), markdown);
  }

  private static String pathConcat(String path, String string) {
    // Always joins with "/", which java.io.File also accepts on Windows.
    return path + "/" + string;
  }

  private void printOptions() {
    this.reporter.print(
        Diagnostic.Kind.NOTE,
        "DOCLET OPTIONS: packages="
            + this.packageResolver.getPackages()
            + ", excludePackages="
            + this.excludePackages
            + ", excludeClasses="
            + this.excludeClasses
            + ", d="
            + this.outputDir
            + ", doctitle="
            + this.docTitle
            + ", overview="
            + this.overview);
  }

  /**
   * For flags that take no value; process accepts any use and returns true.
   */
  private static Option noArgOption(String name) {
    return new Option() {
      @Override
      public int getArgumentCount() {
        return 0;
      }

      @Override
      public String getDescription() {
        return "Accepted for compatibility";
      }

      @Override
      public Option.Kind getKind() {
        return Kind.STANDARD;
      }

      @Override
      public List<String> getNames() {
        return Collections.singletonList(name);
      }

      @Override
      public String getParameters() {
        return "";
      }

      @Override
      public boolean process(String option, List<String> arguments) {
        return true;
      }
    };
  }

  private static Option singleArgOption(
      List<String> names, String description, Consumer<String> consumer) {
    return new Option() {
      @Override
      public int getArgumentCount() {
        return 1;
      }

      @Override
      public String getDescription() {
        return description;
      }

      @Override
      public Option.Kind getKind() {
        return Kind.STANDARD;
      }

      @Override
      public List<String> getNames() {
        return names;
      }

      @Override
      public String getParameters() {
        return "value";
      }

      @Override
      public boolean process(String option, List<String> arguments) {
        // Javadoc passes getArgumentCount values, so the first one is the only value, and a
        // repeated option overwrites the earlier value.
        consumer.accept(arguments.getFirst());
        return true;
      }
    };
  }

  private static Option csvOption(String name, List<String> sink) {
    return new Option() {
      @Override
      public int getArgumentCount() {
        return 1;
      }

      @Override
      public String getDescription() {
        return "Comma separated values";
      }

      @Override
      public Option.Kind getKind() {
        return Kind.STANDARD;
      }

      @Override
      public List<String> getNames() {
        return Collections.singletonList(name);
      }

      @Override
      public String getParameters() {
        return "a,b,c";
      }

      @Override
      public boolean process(String option, List<String> arguments) {
        // Clearing first makes a repeated option replace the earlier list rather than add to it;
        // for example " a, ,b " gives [a, b].
        sink.clear();
        sink.addAll(
            Arrays.stream(arguments.getFirst().split(",")).map(String::trim).filter(
                v -> !v.isEmpty()).toList());
        return true;
      }
    };
  }

  private static Option packageOption(String name, List<ApiPackage> packages) {
    return new Option() {
      @Override
      public int getArgumentCount() {
        // Each -packages use takes four values, passed in order to the ApiPackage constructor, and
        // adds one package; duplicates are kept.
        return 4;
      }

      @Override
      public String getDescription() {
        return "Package options";
      }

      @Override
      public Option.Kind getKind() {
        return Kind.STANDARD;
      }

      @Override
      public List<String> getNames() {
        return Collections.singletonList(name);
      }

      @Override
      public String getParameters() {
        return "value";
      }

      @Override
      public boolean process(String option, List<String> arguments) {
        packages.add(
            new ApiPackage(
                arguments.get(0), arguments.get(1), arguments.get(2), arguments.get(3)));
        return true;
      }
    };
  }

  /**
   * Looks up each name in COLLECTION_TYPES; a name that cannot be found logs a warning and is
   * skipped, and a found type still needs a matching ApiPackage in run.
   */
  private void addStandardCollectionTypes(DocletEnvironment environment, Set<TypeElement> types) {
    StandardLibraryRegistry.COLLECTION_TYPES.forEach(
        collectionType -> {
          final TypeElement typeElement =
              environment.getElementUtils().getTypeElement(collectionType);
          if (typeElement != null) {
            this.reporter.print(
                Diagnostic.Kind.NOTE,
                "[MarkdownDoclet] Adding standard collection type: " + collectionType);
            types.add(typeElement);
          } else {
            this.reporter.print(
                Diagnostic.Kind.WARNING,
                "[MarkdownDoclet] Standard collection type not found: " + collectionType);
          }
        });
  }
}
