/*
 * Adds onItemClick to HSFragment, and HSListFragment calls it with id -1 on list taps.
 */
package de.teltevia.armarkergenerator.codes;

public interface HSItemFragment<Item, DetItem> extends HSFragment<DetItem> {
	abstract boolean onItemClick(Item el, long id, long position);
}
