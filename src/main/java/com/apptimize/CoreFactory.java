/*
 * Builds the Analytics instance, sharing one ErrorHandler with its ApptimizeManager and
 * registering it with PreferenceStore before returning it.
 */
package com.apptimize;

final class CoreFactory extends LazyFactory<Analytics> {
  @Override
  public Analytics create() {
    ErrorHandler errorHandler = new ErrorHandler();
    Analytics analytics = new Analytics(errorHandler, new Analytics.EventLog(), new ApptimizeManager(errorHandler));
    PreferenceStore.register(analytics);
    return analytics;
  }
}
