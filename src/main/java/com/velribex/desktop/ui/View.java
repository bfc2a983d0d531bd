package com.velribex.desktop.ui;

import javafx.scene.Node;

/** Una vista de la ventana principal. */
public interface View {

    /**
     * The node that represents this view in the main window.
     */
    Node root();

    /** Se llama cada vez que la vista se muestra. */
    default void onShow() {
    }
}
