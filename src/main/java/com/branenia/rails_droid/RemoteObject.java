package com.branenia.rails_droid;

/**
 * Base type of the objects that a router adapter maps to a remote resource.
 */
public class RemoteObject {
}
