// Stand-in for Xaero's IRightClickableElement: something a right-click menu is opened on, such as the world map screen.
package xaero.map.gui;

/** Has a right-click menu. */
public interface IRightClickableElement {
}
