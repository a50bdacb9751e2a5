package com.branenia.rails_droid.http;

import com.branenia.rails_droid.Actions;
import com.branenia.rails_droid.RemoteObject;
import com.branenia.rails_droid.RemoteRequest;

/**
 * Maps the actions on remote objects to requests.
 */
public interface IRouterAdapter {

  RemoteRequest createRemoteRequest(Actions action, RemoteObject remoteObject);
}
