package com.branenia.rails_droid;

/**
 * MongoDB-style object id, as used by Rails apps on Mongoid.
 */
public class ObjectId {
	private final String id;

	public ObjectId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}
}
