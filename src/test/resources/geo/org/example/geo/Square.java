package org.example.geo;

import org.example.geo.util.Unit;

/** A shape with four equal sides. */
public class Square extends Shape {

  /** One of the four corners. */
  public static class Corner {
    public Corner() {}
  }

  /** Hidden from the docs by its leading underscore. */
  public static class _Draft {}

  /** Documented: protected and abstract. */
  protected abstract static class Outline {}

  /** Not documented: protected but not abstract. */
  protected static class Fill {}

  public Square(double side) {}

  public Unit getUnit() {
    return Unit.METRE;
  }

  public void mark(Unit[] units, Corner[] corners) {}
}
