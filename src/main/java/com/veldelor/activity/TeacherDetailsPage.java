/*
 * Declares an empty public class with no fields or methods.
 */
package com.veldelor.activity;

public class TeacherDetailsPage {
}
