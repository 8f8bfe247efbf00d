/*
 * An empty FileProvider subclass that gives the provider its own class to declare.
 */
package com.alsania.imageclassify.utils;

import android.support.v4.content.FileProvider;

public class BuglyFileProvider extends FileProvider {
}
