/*
 * Contract, generic over DetItem, for showing details and restoring the last selection.
 */
package de.teltevia.armarkergenerator.codes;

public interface HSFragment<DetItem> {
	abstract void showDetails(DetItem el, long id, long position);
	abstract void showLastSelectedItem();
}
