/*
 * Tests MarkdownDoclet by running it through the javadoc helper, which puts the fixed arguments
 * first, then each test's options, then the package names. The tests then match exact Markdown
 * fragments in the pages the doclet writes. The geo tree is documented once, before any test, into
 * a static directory that many tests only read. Tests that need other options write into their own
 * fresh directory instead. Each test instance has its own diagnostics, so a test sees only the
 * messages from its own runs.
 */
package com.zenbetro.docs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.DocumentationTool;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs MarkdownDoclet through the JDK's DocumentationTool, as javadoc does, and reads the pages it
 * writes. Input: the sample package in src/main/java and the small tree in src/test/resources/geo.
 */
class MarkdownDocletTest {

  private static final String SAMPLE = "src/main/java";

  private static final String GEO = "src/test/resources/geo";

  /**
   * Shared by the whole class and filled once by documentGeo, so tests that only read it depend on
   * that run having succeeded.
   */
  @TempDir
  static Path geoDocs;

  /**
   * A new directory for each test, so pages from one run can't satisfy another test's assertions.
   */
  @TempDir
  Path out;

  /**
   * With JUnit's default per-method lifecycle this collector is new for each test, and the one
   * used by the setup instance is thrown away.
   */
  private final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();

  /**
   * A static method can't call the instance helper, so it creates a throwaway instance;
   * org.example.geo.util gets no -packages entry of its own and must be placed under the geo
   * folder.
   */
  @BeforeAll
  static void documentGeo() {
    assertTrue(new MarkdownDocletTest().javadoc(geoDocs, GEO,
        List.of("-packages", "org.example.geo", "Geo", "geo", "Geo API"), "org.example.geo",
        "org.example.geo.util", "org.example.geo.internal"));
  }

  /**
   * The classpath is the test JVM's own, so the doclet class and the types the sources use can be
   * resolved. "-doctitle Title" is what the root index heading is expected to show.
   */
  private boolean javadoc(Path dir, String sourcePath, List<String> options, String... packageNames) {
    final DocumentationTool tool = ToolProvider.getSystemDocumentationTool();
    final List<String> args = new ArrayList<>(List.of("-sourcepath", sourcePath, "-classpath",
        System.getProperty("java.class.path"), "-d", dir.toString(), "-doctitle", "Title"));
    args.addAll(options);
    args.addAll(List.of(packageNames));
    // The null writer and file manager give the standard ones, and null compilation units leave
    // package selection to the names in args; call() returns false when the run reports errors.
    return tool.getTask(null, null, diagnostics, MarkdownDoclet.class, args, null).call();
  }

  /**
   * A page that was never written makes this throw, failing the test with an I/O error rather than
   * a false assertion.
   */
  private static String read(Path dir, String page) throws IOException {
    return Files.readString(dir.resolve(page));
  }

  @Test
  void sampleClassPageListsEverySection() throws IOException {
    assertTrue(javadoc(out, SAMPLE, List.of("-packages", "com.zenbetro.docs.test", "Test",
        "test", "Test API"), "com.zenbetro.docs.test"));
    final String page = read(out, "test/CreateJobResource.md");
    assertTrue(page.contains("# <span class=\"api-badge tip\">class</span> CreateJobResource"));
    assertTrue(page.contains("## STATIC MEMBERS\n\n\n### <span class=\"api-badge static-member\">"
        + "</span> <span class=\"read-only\"></span> foo\n"));
    // id is required through @XmlElement(required = true); name is writable and not required.
    assertTrue(page.contains("## MEMBERS\n\n\n### <span class=\"api-badge member\"></span> "
        + "<span class=\"required\"></span> id\n"));
    assertTrue(page.contains("### <span class=\"api-badge member\"></span> name\n"));
    assertTrue(page.contains("## CONSTRUCTORS"));
    // Pages are written as .md but links are expected to end in .html; an empty description still
    // leaves the trailing " - ".
    assertTrue(page.contains("- **actionId:** *([JobEntity](JobEntity.html))* - \n"));
    assertTrue(page.contains("## FUNCTIONS\n\n\n### <span class=\"api-badge function\"></span> foo(x, y)"));
    assertTrue(page.contains("- **x:** *(Number)* - the x\n"));
    assertTrue(page.contains("*(String)* - the string\n"));
    assertTrue(page.contains("## STATIC FUNCTIONS\n\n\n### <span class=\"api-badge static-function\">"
        + "</span> staticFoo(x, y)"));
  }

  @Test
  void classPagesLinkAcrossPackageFoldersAndShowBadges() throws IOException {
    final String square = read(geoDocs, "geo/Square.md");
    assertTrue(square.contains("Square inherits from [Shape](Shape.html)"));
    // util is a subfolder of geo, so the link is relative to the geo folder.
    assertTrue(square.contains("> **Type:** *[Unit](util/Unit.html)*"));
    // An array links to its component's page, in its package's folder and under its outer class.
    assertTrue(square.contains("- **units:** *([Unit](util/Unit.html)[])* - \n"));
    assertTrue(square.contains("- **corners:** *([Square.Corner](Square.Corner.html)[])* - \n"));
    final String unit = read(geoDocs, "geo/util/Unit.md");
    assertTrue(unit.contains("# <span class=\"api-badge tip\">enum</span> Unit"));
    // Read-only wins over the "(required)" marker, which is dropped from the description.
    assertTrue(unit.contains("<span class=\"read-only\"></span> reference\n\n> **Type:** "
        + "*[Shape](../Shape.html)*\n\n> **Description:** Shape the unit is measured on\n"));
    final String shape = read(geoDocs, "geo/Shape.md");
    assertTrue(shape.contains("<span class=\"required\"></span> label\n"));
    assertTrue(shape.contains("> **Description:** Label shown on the map\n"));
  }

  @Test
  void enumConstantsAreListedOnceInOrder() throws IOException {
    final String unit = read(geoDocs, "geo/util/Unit.md");
    // A limit of -1 keeps trailing empty parts, so parts minus one counts occurrences even at the
    // very end: "x> METRE\n" splits into "x" and "", giving 1.
    assertEquals(1, unit.split("> METRE\n", -1).length - 1);
    assertEquals(1, unit.split("> FOOT\n", -1).length - 1);
    assertTrue(unit.indexOf("> METRE\n") < unit.indexOf("> FOOT\n"));
    // DEFAULT is a static field, so it is expected after both constants.
    assertTrue(unit.indexOf("> FOOT\n") < unit.indexOf("> DEFAULT\n"));
  }

  @Test
  void constructorsAreNamedAfterTheirClass() throws IOException {
    assertTrue(read(geoDocs, "geo/Square.md").contains("constructor</span> Square(side)\n"));
    final String corner = read(geoDocs, "geo/Square.Corner.md");
    assertTrue(corner.contains("constructor</span> Corner()\n"));
    // The nested constructor must use the simple class name, not "Square.Corner" or the JVM name
    // "<init>".
    assertFalse(corner.contains("<init>"));
  }

  @Test
  void rootIndexHasTitleOverviewAndEachPackage() throws IOException {
    // The first -packages entry whose match prefixes a class takes it.
    assertTrue(javadoc(out, GEO, List.of("-overview", "Maps and shapes", "-packages",
        "org.example.geo.util", "Units", "units", "Units API", "-packages", "org.example.geo",
        "Geo", "geo", "Geo API"), "org.example.geo", "org.example.geo.util"));
    // Geo is listed before Units here, although the options give Units first.
    assertTrue(read(out, "index.md").contains("# Title\n\n---\n\nMaps and shapes\n\n---\n\n"
        + "## API PACKAGES\n\n\n### [Geo](geo/index.html)\n\n> **Description:** Geo API\n\n"
        + "### [Units](units/index.html)\n\n> **Description:** Units API\n"));
    assertTrue(Files.exists(out.resolve("units/Unit.md")));
    // The two packages now sit in separate top-level folders, so the link climbs out with "../".
    assertTrue(read(out, "geo/Square.md").contains("*[Unit](../units/Unit.html)*"));
  }

  @Test
  void packageIndexesNestDerivedSubpackages() throws IOException {
    final String geo = read(geoDocs, "geo/index.md");
    assertTrue(geo.contains("# <span class=\"api-badge tip\">api</span> Geo"));
    // The subpackage has no -packages entry, yet its name and description are expected to read
    // "Util" and "Util API".
    assertTrue(geo.contains("### [Util](util/index.html)\n\n> **Description:** Util API\n"));
    // An inner class stays a class of its package; only a lowercase segment opens a subpackage.
    assertTrue(geo.contains("### [Square.Corner](Square.Corner.html)\n"));
    assertTrue(read(geoDocs, "geo/util/index.md").contains("### [Unit](Unit.html)\n"));
    // Without exclusions, the internal package gets its page.
    assertTrue(Files.exists(geoDocs.resolve("geo/internal/Cache.md")));
  }

  @Test
  void excludedPackagesClassesAndHiddenTypesGetNoPage() throws IOException {
    // "geo.intern" is only part of a package name, and the class list has padding and an empty
    // entry. If that empty entry matched every class, Square.md would not exist and the read below
    // would throw.
    assertTrue(javadoc(out, GEO, List.of("-exclude-packages", "geo.intern", "-exclude-classes",
        " Shape, ,Corner", "-packages", "org.example.geo", "Geo", "geo", "Geo API"), "org.example.geo", "org.example.geo.internal"));
    assertFalse(Files.exists(out.resolve("geo/internal")));
    assertFalse(Files.exists(out.resolve("geo/Shape.md")));
    assertFalse(Files.exists(out.resolve("geo/Square.Corner.md")));
    // With Shape excluded, Square is expected to show no parent at all.
    assertFalse(read(out, "geo/Square.md").contains("inherits from"));
    // Leading underscore, and protected without abstract, hide a type; protected abstract shows.
    assertFalse(Files.exists(out.resolve("geo/Square._Draft.md")));
    assertFalse(Files.exists(out.resolve("geo/Square.Fill.md")));
    assertTrue(Files.exists(out.resolve("geo/Square.Outline.md")));
    assertFalse(read(out, "geo/index.md").contains("Shape"));
  }

  @Test
  void standardTypesKeepOnlyTheirRegistryMethods() throws IOException {
    // Only the sample package is documented, but the java.util and java.lang entries are expected
    // to produce pages for the standard types it uses.
    assertTrue(javadoc(out, SAMPLE, List.of("-packages", "java.util", "Util", "util",
        "Util API", "-packages", "java.lang", "Lang", "lang", "Lang API"), "com.zenbetro.docs.test"));
    final String list = read(out, "util/List.md");
    assertTrue(list.contains("function\"></span> size()\n"));
    assertTrue(list.contains("function\"></span> clear()\n"));
    // subList and hashCode are public on List but are expected to be left out.
    assertFalse(list.contains("function\"></span> subList("));
    assertFalse(list.contains("function\"></span> hashCode("));
    assertTrue(Files.exists(out.resolve("util/Map.md")));
    final String string = read(out, "lang/String.md");
    assertTrue(string.contains("function\"></span> trim()\n"));
    assertFalse(string.contains("function\"></span> strip()"));
  }

  @Test
  void acceptsStandardJavadocOptions() {
    // Plain javadoc options must be accepted, or the run fails before any page is written.
    assertTrue(javadoc(out, SAMPLE, List.of("-notimestamp", "-windowtitle", "Docs"),
        "com.zenbetro.docs.test"));
    assertTrue(Files.exists(out.resolve("index.md")));
  }

  @Test
  void unwritablePageIsReportedAndFailsTheRun() throws IOException {
    final Path file = Files.createFile(out.resolve("plain-file"));
    // The output path lies under a regular file, so no directory can be created and the run must
    // return false.
    assertFalse(javadoc(file.resolve("docs"), SAMPLE, List.of(), "com.zenbetro.docs.test"));
    // getMessage(null) uses the default locale, and the expected prefix names the root index page.
    assertTrue(diagnostics.getDiagnostics().stream().anyMatch(
        d -> d.getMessage(null).startsWith("Failed to write markdown for null.index")));
  }
}
