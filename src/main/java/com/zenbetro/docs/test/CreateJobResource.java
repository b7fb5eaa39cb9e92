package com.zenbetro.docs.test;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

public class CreateJobResource {

  /**
   * A field and methods may share the name foo; Java keeps fields and methods in separate
   * namespaces.
   */
  public static final String foo = "BLAH";

  @XmlElement(name = "id", required = true)
  private String id;

  /**
   * Same XML name as id, but one binds an attribute and the other an element, so they don't
   * collide.
   */
  @XmlAttribute(name = "id", required = false)
  private String name;

  public CreateJobResource() {}

  public CreateJobResource(JobEntity actionId) {}

  /** Get id */
  public String getId() {
    return id;
  }

  /**
   * Set id
   *
   * @param id action id
   */
  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  /** Set name */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Foo thing
   *
   * @param x the x
   * @param y the y
   * @return the string
   */
  public String foo(double x, String y) {
    return null;
  }

  /**
   * Foo thing
   *
   * @param x the x
   * @param y the y
   * @return the string
   */
  public String foo2(double x, String y) {
    return null;
  }

  public static String staticFoo(double x, String y) {
    return null;
  }
}
