/*
 * Empty abstract class that only adds AppHelpers to IterableUtils' superclass chain.
 */
package collections;

import common.AppHelpers;

public abstract class CollectionBase extends AppHelpers {}
