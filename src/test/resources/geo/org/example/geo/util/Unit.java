package org.example.geo.util;

import org.example.geo.Shape;

/** Units of length. */
public enum Unit {
  METRE,
  FOOT;

  /** The unit used when none is given. */
  public static final Unit DEFAULT = METRE;

  /** (required) Shape the unit is measured on */
  public Shape getReference() {
    return null;
  }
}
