/*
 * Subclass of AppContainer that adds nothing and passes both constructor arguments unchanged.
 */
package app.core;

import app.events3.EventOptions;

public class DefaultAppContainer extends AppContainer {

    public DefaultAppContainer(SplashScreenPrefs splashScreenPrefs, EventOptions eventOptions) {
        super(splashScreenPrefs, eventOptions);
    }
}
