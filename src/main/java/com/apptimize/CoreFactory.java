package com.apptimize;

final class CoreFactory extends LazyFactory<Analytics> {
  @Override
  public Analytics create() {
    ErrorHandler errorHandler = new ErrorHandler();
    Analytics dataStore = new Analytics(errorHandler, new Analytics.EventLog(), new ApptimizeManager(errorHandler));
    PreferenceStore.register(dataStore);
    return dataStore;
  }
}
