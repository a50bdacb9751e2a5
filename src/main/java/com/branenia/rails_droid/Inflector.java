package com.branenia.rails_droid;

/**
 * Turns class names into Rails resource names (e.g. BlogPost to blog_posts).
 */
public class Inflector {
	private static final org.modeshape.common.text.Inflector INFLECTOR = org.modeshape.common.text.Inflector.getInstance();

	public static String pluralize(String word) {
		return INFLECTOR.pluralize(word);
	}

	public static String underscore(String camelCaseWord) {
		return INFLECTOR.underscore(camelCaseWord);
	}
}
