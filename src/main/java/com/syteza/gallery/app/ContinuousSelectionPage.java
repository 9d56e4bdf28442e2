package com.syteza.gallery.app;

/**
 * The burst-shot selection page. Only its type is used: StateManager finishes it without an
 * outgoing transition, and IntelligentRotationPresenter lets it follow the sensor.
 */
public class ContinuousSelectionPage extends ActivityState {
}
