package adapter;

/**
 * Told of the form chosen in a CodeSelectionHolder.
 */
public interface SelectionListener {
}
