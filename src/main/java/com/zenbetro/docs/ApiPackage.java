package com.zenbetro.docs;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class ApiPackage {

    static class Resolver {

        private final List<ApiPackage> packages;

        Resolver() {
            packages = new LinkedList<>();
        }

        List<ApiPackage> getPackages() {
            return packages;
        }

        /**
         * Returns the first registered package, in insertion order, whose match is the name or a
         * prefix of it followed by a dot, or null when none matches.
         */
        ApiPackage find(String qualifiedName) {
            return packages
                    .stream()
                    .filter(pkg -> pkg.containsClass(qualifiedName))
                    .findFirst()
                    .orElse(null);
        }

        /**
         * Maps a qualified name to a docs directory path. With match "a.b" and short name "api",
         * "a.b.net.Http" becomes "api/net/Http". A name that no package matches comes back
         * unchanged, dots included.
         */
        String qualifiedNameToPkg(String qualifiedName) {
            ApiPackage pkg = find(qualifiedName);
            if (pkg == null) {
                return qualifiedName;
            }
            String pkgName = pkg.getShortName();
            // A name equal to the match itself maps to just the short name. The +1 skips the
            // separating dot.
            if (qualifiedName.length() > pkg.packageMatch.length()) {
                pkgName = pkgName + "." + qualifiedName.substring(pkg.packageMatch.length() + 1);
            }
            return pkgName.replace('.', '/');
        }
    }

    private final String packageMatch;

    private final String name;

    private final String shortName;

    private final String description;

    private final ApiPackage parent;

    private final Map<String, ApiPackage> packages;

    private final List<JavascriptClass> classes;

    ApiPackage(String packageMatch, String name, String shortName, String description) {
        this(null, packageMatch, name, shortName, description);
    }

    private ApiPackage(ApiPackage parent, String packageMatch, String name, String shortName, String description) {
        this.parent = parent;
        this.packageMatch = packageMatch;
        this.name = name;
        this.shortName = shortName;
        this.description = description;
        this.packages = new LinkedHashMap<>();
        this.classes = new LinkedList<>();
    }

    /**
     * Checks if the class's fully qualified name matches this package. This
     * effectively means that the fully qualified name is the package matcher
     * specified in the constructor, or starts with it followed by a dot
     *
     * @param qualifiedName Class's fully qualified name
     * @return True if it is a child of this package, false otherwise.
     */
    boolean containsClass(String qualifiedName) {
        return qualifiedName != null
                && (qualifiedName.equals(this.packageMatch) || qualifiedName.startsWith(this.packageMatch + "."));
    }

    /**
     * Adds the class to the correct package structure
     *
     * @param qualifiedName    Class's fully qualified name which is used to
     *                         determine the package name
     * @param javascriptClass  Metadata of the class
     */
    void addClass(String qualifiedName, JavascriptClass javascriptClass) {
        // Requires qualifiedName to start with this match, then a dot, then at least one more
        // character. Otherwise substring or charAt throws.
        String remaining = qualifiedName.substring(packageMatch.length() + 1);
        String[] names = remaining.split("\\.");
        String packageName = names[0];

        // A lowercase first segment followed by more segments is taken as a subpackage. Anything
        // else stays a class here, including Outer.Inner names. For match "a.b", "a.b.net.Http"
        // goes to child "net", named "Net" and described "Net API".
        if (names.length > 1 && Character.isLowerCase(packageName.charAt(0))) {
            String childPackageMatch = packageMatch + "." + packageName;
            String capitalizedName = packageName.substring(0, 1).toUpperCase() + packageName.substring(1);
            // computeIfAbsent reuses an existing child, so later classes share one subpackage.
            // LinkedHashMap keeps first-seen order.
            ApiPackage child = packages.computeIfAbsent(packageName, k -> new ApiPackage(this,
                    childPackageMatch,
                    capitalizedName,
                    packageName,
                    String.format("%s API", capitalizedName)));
            // The full qualified name is passed down because the child strips its own, longer
            // match.
            child.addClass(qualifiedName, javascriptClass);
        } else {
            // There is no duplicate check, so adding the same class twice lists it twice.
            classes.add(javascriptClass);
        }
    }

    /**
     * Gets a human-readable name of the package
     *
     * @return Name of the package
     */
    String getName() {
        return name;
    }

    String getShortName() {
        return shortName;
    }

    /**
     * Gets a description/intro of the package
     *
     * @return A description of the package
     */
    String getDescription() {
        return description;
    }

    String getRelativeLink(String contextPkg, JavascriptClass.DocContext context) {
        String apiPkg = getDocsPkg(context);
        String relativePkg = ClassType.relativePkg(contextPkg, apiPkg);
        // Links to the package's index page, relative to the page in contextPkg.
        return ClassType.getLink(relativePkg, getName(), "index");
    }

    String getDocsPkg(JavascriptClass.DocContext context) {
        // Resolved through the resolver's registered packages, so a child created by addClass maps
        // under its root's short name, e.g. "api/net".
        return context.getPackageResolver().qualifiedNameToPkg(this.packageMatch);
    }

    Collection<ApiPackage> getPackages() {
        return packages.values();
    }

    Collection<JavascriptClass> getClasses() {
        return classes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        stringDetails(sb);
        return sb.toString();
    }

    private void stringDetails(StringBuilder sb) {
        sb.append("ApiPackage{packageMatch='" + packageMatch + "', name='" + getName() + "', shortName='" + getShortName() + "', description='" + getDescription() + "'}\n");
        classes.forEach(jc -> sb.append("Child class " + jc.getName() + "(" + jc.getPkg() + ")\n"));
        packages.forEach((k, v) -> {
            sb.append("Child package " + k + "\n");
            v.stringDetails(sb);
        });
    }
}
