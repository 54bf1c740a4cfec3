/*
 * Node of a two-level cascading menu. A parent item carries its children list, and a leaf carries
 * class, phase and course ids. The constructor fixes the ids, name, child flag and children. The
 * phase, class and course display names are filled in later through setters, and hasChild is
 * stored but has no getter.
 */
package com.veldelor.cascadingmenu.entity;

import java.util.ArrayList;

/**
 * 二级联动菜单项：父项带children，子项带id
 */
public class MenuItem {
	private boolean hasChild;
	private String name;
	private String classId;
	private String phaseId;
	private String courseId;
	private ArrayList<MenuItem> children;
	private String phaseName;
	private String className;
	private String courseName;

	public MenuItem(boolean hasChild, String name, String classId, String phaseId,
			String courseId, ArrayList<MenuItem> children) {
		this.hasChild = hasChild;
		this.name = name;
		this.classId = classId;
		this.phaseId = phaseId;
		this.courseId = courseId;
		this.children = children;
	}

	public String getName() {
		return name;
	}

	public ArrayList<MenuItem> getChildren() {
		return children;
	}

	public String getClassId() {
		return classId;
	}

	public String getPhaseId() {
		return phaseId;
	}

	public String getCourseId() {
		return courseId;
	}

	public String getPhaseName() {
		return phaseName;
	}

	public void setPhaseName(String phaseName) {
		this.phaseName = phaseName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}
}
