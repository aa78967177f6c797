/*
 * Empty class with no fields or methods.
 */
package de.teltevia.armarkergenerator.codes;

public class CarListFragment {
	
}
