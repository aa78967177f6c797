/*
 * Three texts per list entry: sorting uses the upper one, and filtering searches all three.
 */
package de.teltevia.armarkergenerator.codes;

public interface HSListItem {
	public abstract String getUpperText();
	public abstract String getLowerLeftText();
	public abstract String getLowerRightText();
}
