package com.branenia.rails_droid;

/**
 * Actions that a {@link com.branenia.rails_droid.http.IRouterAdapter} can turn into a request.
 */
public enum Actions {
}
