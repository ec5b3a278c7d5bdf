/*
 * Declares an empty final class with no fields or methods.
 */
package com.fenmetix.app;

public final class JournalActivity$$ExternalSyntheticBackport0 {}
