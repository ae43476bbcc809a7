package adapter;

import com.example.jaitsign.MainActivity;

/**
 * Carries the form chosen in the form list to the main screen's selectedCode.
 */
public final class SelectionHandler implements SelectionListener {
    public final MainActivity controller;

    public SelectionHandler(MainActivity controller) {
        this.controller = controller;
    }
}
