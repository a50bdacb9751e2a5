package com.branenia.rails_droid.http;

/**
 * The HTTP verbs sent by {@link BaseRestClient}.
 */
public enum RequestMethod {
  GET, POST, PUT, DELETE
}
