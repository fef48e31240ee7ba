// Stand-in for HoloEverywhere's Application (the library can't be had): a plain Android Application.
package org.holoeverywhere.app;

public class Application extends android.app.Application {
}
