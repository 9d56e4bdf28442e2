package com.syteza.gallery.ui;

public interface UserInteractionListener {
    // Called when a user interaction begins (for example, fling).
    void onUserInteractionBegin();

    // Called when the user is in the interaction (touching the screen).
    void onUserInteraction();
}
