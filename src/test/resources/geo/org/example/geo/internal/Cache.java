package org.example.geo.internal;

/** Left out by -exclude-packages internal. */
public class Cache {}
