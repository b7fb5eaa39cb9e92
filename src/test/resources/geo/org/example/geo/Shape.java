package org.example.geo;

/** Base of every shape. */
public abstract class Shape {

  private String label;

  /** (required) Label shown on the map */
  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }
}
