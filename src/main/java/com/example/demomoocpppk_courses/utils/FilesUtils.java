/*
 * Declares FilesUtils, a public class with no fields or methods.
 */
package com.example.demomoocpppk_courses.utils;

public class FilesUtils {

}
