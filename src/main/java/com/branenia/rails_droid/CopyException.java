package com.branenia.rails_droid;

/**
 * Thrown when the properties of one object cannot be copied into another.
 */
public class CopyException extends Exception {
}
