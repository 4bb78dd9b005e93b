/*
 * Bean used for both classes and people, so the same four fields mean different things depending
 * on the list that fills them.
 */
package com.galbetor.hshome.info;

/**
 * 班级或人员：班级时是班级ID和班级名；人员时是用户ID、姓名、未读条数和科目
 */
public class ClassInfo {
	private String classID;//班级ID或用户ID
	private String className;//班级名或姓名
	/**
	 * The unread count is kept as text, not a number.
	 */
	private String number;//未读条数
	private String subName;//科目

	public String getClassID() {
		return classID;
	}

	public void setClassID(String classID) {
		this.classID = classID;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getSubName() {
		return subName;
	}

	public void setSubName(String subName) {
		this.subName = subName;
	}

	@Override
	public String toString() {
		// All four fields are printed, with null shown as "null".
		return "ClassInfo [classID=" + classID + ", className=" + className
				+ ", number=" + number + ", subName=" + subName + "]";
	}
}
