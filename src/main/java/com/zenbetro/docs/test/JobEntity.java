/*
 * An empty type that CreateJobResource takes as a constructor argument.
 */
package com.zenbetro.docs.test;

public class JobEntity {}
