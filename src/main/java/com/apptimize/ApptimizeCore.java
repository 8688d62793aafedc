/*
 * Acts as a facade over an experiment store, a message dispatcher and an analytics platform: it
 * runs code-block tests by reflection, resolves variable values with enrollment, passes metric,
 * event, attribute, user-id and listener calls on to the store, and reads configuration
 * Properties. The static initializer fills the string table, the allowed-key set and three lookup
 * maps, and every static reader depends on them. runTestFromKey fetches a StringResult and hands
 * it to invokeTest, which finds the named method, checks its declared exceptions, enrolls, invokes
 * it and falls back to baseline on failure. validateProperties trims values in place, so readers
 * called after it see trimmed text.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeCore {
  private static final String TAG;
  public static String configKey;
  /**
   * Backs variables, enrollment, metrics, events, attributes, user ids and listeners; most
   * instance methods delegate straight to it.
   */
  private final ExperimentManager store;
  private final MessageDispatcher messageDispatcher;
  /**
   * Supplies the manager and the error reporter that getVariableValue uses to record engine
   * errors.
   */
  private final Analytics platform;
  private final Context context;
  private final String key;
  private final WorkerHolder stateWorker;
  private final WorkerHolder eventWorker;
  private final ApptimizeOptions options;
  private final Properties properties;
  /**
   * Only read back through isDebugMode; nothing in this class branches on it.
   */
  private final boolean debugMode;

  /**
   * Message fragments and property names looked up by position; it holds 74 entries, so every
   * index used below must be under 74.
   */
  private static final String[] strings;

  static {
    // Decode the obfuscated string table and the lookup tables built from it
    String[] decoded = new String[74];
    for (int index = 0; index < decoded.length; index++) {
      decoded[index] = decodeString(decodeChars(""));
    }
    strings = decoded;
    // Log tag shared by every ApptimizeLog call here, taken from the simple class name.
    TAG = ApptimizeCore.class.getSimpleName();
    configKey = decodeString(decodeChars(""));
    // Nine entries go into a HashSet, so the set holds fewer than nine keys if any of them are
    // equal.
    Set<String> keys = new HashSet<>();
    for (int count = 0; count < 9; count++) {
      keys.add(decodeString(decodeChars("")));
    }
    // Made unmodifiable so the set of keys that validateProperties accepts cannot change at run
    // time.
    allowedKeys = Collections.unmodifiableSet(keys);
    // Each of the three maps turns a user-facing option value into the value the getters return;
    // lookupMapped rejects any value missing from its map.
    Map<String, String> map = new HashMap<>();
    map.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    map.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    environmentMap = Collections.unmodifiableMap(map);
    map = new HashMap<>();
    map.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    map.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    networkMap = Collections.unmodifiableMap(map);
    map = new HashMap<>();
    map.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    map.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
    logLevelMap = Collections.unmodifiableMap(map);
  }

  public ApptimizeCore(ExperimentManager store, MessageDispatcher messageDispatcher, Analytics platform, Context context, String key, WorkerHolder stateWorker, WorkerHolder eventWorker, ApptimizeOptions options, Properties properties, boolean debugMode) {
    this.store = store;
    this.messageDispatcher = messageDispatcher;
    this.platform = platform;
    this.context = context;
    this.key = key;
    this.stateWorker = stateWorker;
    this.eventWorker = eventWorker;
    this.options = options;
    this.properties = properties;
    this.debugMode = debugMode;
  }

  /**
   * Returns a RuntimeException instead of throwing it, so the caller decides whether to rethrow;
   * null means the block ran, or that a failure was handled by running baseline.
   */
  public static RuntimeException invokeTest(ApptimizeTest test, StringResult codeBlockData, String key, ExperimentManager store) {
    // Default method name, used when no stored result names a code block.
    String methodName = strings[27];
    try {
      if (codeBlockData != null) { methodName = codeBlockData.getCodeBlockName(); }
      Method codeBlock = null;
      try {
        // getMethod finds only public methods with no parameters, including inherited ones, so a
        // private or parameterized block fails here.
        codeBlock = test.getClass().getMethod(methodName);
      } catch (NoSuchMethodException e) {
        // Special cases to check for alternate mangled method values
        String alternate = null;
        String loggedName = methodName;
        // When the lookup fails and the name contains one of two fragments, a rewritten name is
        // tried once; only the second rewrite also changes the name shown in the error log.
        if (methodName.contains(strings[39])) {
          alternate = methodName.replace(strings[25], strings[16]);
        } else if (methodName.contains(strings[46])) {
          alternate = methodName.replace(strings[15], strings[18]);
          loggedName = alternate;
        }
        if (alternate != null) {
          try {
            codeBlock = test.getClass().getMethod(alternate);
            // Save the method name that worked for later
            methodName = alternate;
          } catch (NoSuchMethodException e1) {
            // Fall through to below error handling
          }
        }
        // Both lookups failed, so baseline runs instead and null is returned; no enrollment
        // happens in this case.
        if (codeBlock == null) {
          String msg = strings[21]
              + loggedName
              + strings[45]
              + key
              + strings[30];
          ApptimizeLog.logForcedError(TAG, msg);
          methodName = strings[40];
          test.baseline();
          return null;
        }
      }
      if (codeBlockData != null) {
        String msg = strings[36]
            + key
            + strings[38]
            + methodName
            + strings[28];
        ApptimizeLog.logForcedInfo(TAG, msg);
      }
      // Any declared checked exception rejects the method before invoking it, because only
      // RuntimeException is caught and returned below.
      for (Class exceptionType : codeBlock.getExceptionTypes()) {
        // Only unchecked exceptions are allowed, because those are caught below.
        if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
          String msg = strings[37]
              + methodName
              + strings[22]
              + key
              + strings[35];
          ApptimizeLog.logForcedError(TAG, msg);
          methodName = strings[19];
          test.baseline();
          return null;
        }
      }
      // If we've reached this point, the customized A/B test will be run
      if (codeBlockData != null) {
        // Enrollment happens only when a result was supplied and a store exists, and it happens
        // before the block runs, so a block that throws still counts as enrolled.
        if (store != null) {
          String uid = ResultItem.buildKey(strings[29], null, key);
          store.enrollByKey(uid);
        }
      }
      try {
        codeBlock.invoke(test);
      } catch (IllegalAccessException e) {
        String msg = strings[43]
            + methodName
            + strings[32]
            + key
            + strings[20];
        ApptimizeLog.logForcedErrorWithThrowable(TAG, msg, e);
        methodName = strings[41];
        test.baseline();
      } catch (InvocationTargetException e) {
        // A RuntimeException thrown by the block is unwrapped and returned; an Error or checked
        // cause is only logged, baseline does not run, and null is returned.
        if (e.getCause() instanceof RuntimeException) {
          String msg = strings[42]
              + methodName
              + strings[44]
              + key
              + strings[17];
          ApptimizeLog.logForcedErrorWithThrowable(TAG, msg, e);
          return (RuntimeException) e.getCause();
        } else {
          String msg = strings[34]
              + methodName
              + strings[26]
              + key
              + strings[31];
          ApptimizeLog.logForcedErrorWithThrowable(TAG, msg, e);
        }
      }
    } catch (RuntimeException e) {
      // Runtime exceptions are returned to the caller instead of being thrown.
      String msg = strings[24]
          + methodName
          + strings[23]
          + key
          + strings[33];
      ApptimizeLog.logForcedErrorWithThrowable(TAG, msg, e);
      // This also catches a RuntimeException thrown by baseline in the branches above, which is
      // returned the same way.
      return e;
    }
    return null;
  }

  /**
   * A missing result or a non-string result leaves data null, so invokeTest tries the default
   * method name and does not enroll; only a StringResult selects a named code block.
   */
  public RuntimeException runTestFromKey(String key, ApptimizeTest test) {
    StringResult data = null;
    String failureMessage = strings[67];
    try {
      // Builds the store key from a fixed prefix and the caller's key, the same way invokeTest
      // builds the key it enrolls with.
      String resultKey = ResultItem.buildKey(strings[68], null, key);
      ValueResult result = store.getVariable(resultKey);
      if (result == null) {
        String msg = strings[66]
            + key
            + strings[65];
        ApptimizeLog.logForcedDebug(TAG, msg);
      } else if (result instanceof StringResult) {
        data = (StringResult) result;
      } else {
        String msg = strings[70]
            + key
            + strings[69];
        ApptimizeLog.logForcedInfo(TAG, msg);
      }
    } catch (Exception e) {
      ApptimizeLog.logWarningWithThrowable(TAG, failureMessage, e);
      try {
        test.baseline();
      } catch (RuntimeException e2) {
        return e2;
      }
      return null;
    }
    return invokeTest(test, data, key, store);
  }

  public ExperimentManager getStore() {
    return this.store;
  }

  public MessageDispatcher getMessageDispatcher() {
    return messageDispatcher;
  }

  public ApptimizeManager getManager() {
    return platform.getManager();
  }

  public void incrementMetric(String key) {
    this.store.incrementMetric(key);
  }

  public void setMetric(String key, double doubleValue) {
    this.store.setMetric(key, doubleValue);
  }

  public void recordMetric(String key, double doubleValue) {
    this.store.recordMetric(key, doubleValue);
  }

  public void trackEvent(String key, EventType category, Map<String, Object> attributes) {
    // Copies the attributes so later changes to the caller's map do not reach the store; a null
    // map makes the HashMap constructor throw NullPointerException.
    this.store.trackEventWithType(key, category, new HashMap(attributes));
  }

  /**
   * Returns the variable's default unless the store holds a result of matching type, and for asset
   * variables a matching asset type too; any mismatch reports ENGINE_ERROR and skips enrollment.
   */
  public <T> T getVariableValue(ApptimizeVar<T> v) {
    T finalValue = (T) VarUtil.getValue(v);
    String variableName = VarUtil.getName(v);
    boolean engineError = false;
    ValueResult result = this.store.getVariable(variableName);
    // No result means the variable is not in any experiment, so the default is returned without
    // enrolling or reporting an error.
    if (result == null) {
      String msg = strings[54]
          + ResultItem.toDisplayName(variableName)
          + strings[64];
      ApptimizeLog.logForcedDebug(TAG, msg);
      return finalValue;
    }

    else if (!result.getType().equals(VarUtil.getType(v))) {
      String msg = strings[58]
          + ResultItem.toDisplayName(variableName)
          + strings[63]
          + result.getType()
          + strings[56];
      ApptimizeLog.logForcedError(TAG, msg);
      engineError = true;
    }

    else {
      // For asset variables, the asset type reported by the engine must match the expected one.
      String expectedAssetType = VarUtil.getAssetType(v);
      // A null expected asset type marks a non-asset variable, so the asset checks are skipped.
      if (expectedAssetType != null) {
        if (!(result instanceof AssetResult)) {
          String msg = strings[62]
              + ResultItem.toDisplayName(variableName)
              + strings[60];
          ApptimizeLog.logForcedError(TAG, msg);
          engineError = true;
        } else {
          String reportedAssetType = ((AssetResult) result).getAssetType();
          if (!expectedAssetType.equals(reportedAssetType)) {
            String msg = strings[57]
                + ResultItem.toDisplayName(variableName)
                + strings[59]
                + reportedAssetType
                + strings[61];
            ApptimizeLog.logForcedError(TAG, msg);
            engineError = true;
          }
        }
      }
    }

    if (engineError) {
      platform.getErrorReporter().report(InternalEventType.ENGINE_ERROR);
      return finalValue;
    }

    // Enrollment happens even when the result is flagged as default; for example, with default 5
    // and a stored 7, the call returns 7, or 5 if the flag is set, and enrolls in both cases.
    this.store.enrollByKey(variableName);
    // Results flagged as default keep the variable's default value
    if (!result.isDefaultValue()) {
      finalValue = (T) result.getValue();
    }

    String msg = strings[55]
        + ResultItem.toDisplayName(variableName)
        + strings[53]
        + finalValue
        + "";
    ApptimizeLog.logForcedInfo(TAG, msg);
    return finalValue;
  }

  /**
   * The store is updated before the dispatcher is told, so anything the notification triggers
   * reads the new attributes.
   */
  public void setUserAttributes(Map<String, Object> changes) {
    this.store.setUserAttributes(changes);
    MessageDispatcher dispatcher = getMessageDispatcher();
    if (dispatcher != null) {
      dispatcher.onAttributesChanged();
    }
  }

  public void setAttribute(AttributeType category, String key, Object value) {
    this.store.setAttribute(category, key, value);
    MessageDispatcher dispatcher = getMessageDispatcher();
    if (dispatcher != null) {
      dispatcher.onAttributesChanged();
    }
  }

  public void addAttributes(AttributeType category, Map<String, Object> changes) {
    this.store.addAttributesOfType(category, changes);
    MessageDispatcher dispatcher = getMessageDispatcher();
    if (dispatcher != null) {
      dispatcher.onAttributesChanged();
    }
  }

  public void clearAttributes(AttributeType category) {
    this.store.resetAttribute(category);
    MessageDispatcher dispatcher = getMessageDispatcher();
    if (dispatcher != null) {
      dispatcher.onAttributesChanged();
    }
  }

  public Map<String, Object> getAttributes(AttributeType category) {
    return this.store.getAttributesOfType(category);
  }

  public Object getAttribute(String key) {
    // Uses the DEFAULT category for callers that give no category.
    return getAttribute(AttributeType.DEFAULT, key);
  }

  public Object getAttribute(AttributeType category, String key) {
    return this.store.getAttribute(category, key);
  }

  public Map<String, ApptimizeTestInfo> getTestInfos() {
    return this.store.getTestInfos();
  }

  public Map<Long, Map<String, Object>> getExperimentData() {
    return this.store.getEnrollmentData();
  }

  public void setUserId(String userId) {
    // A null id is logged with a placeholder but still passed to both the stored id and the store.
    TraceLog.log(strings[71] + (userId == null ? strings[72] : userId));
    // Writes the id through the context before updating the in-memory store.
    AppUtils.setStoredId(this.context, userId);
    this.store.setUserId(userId);
  }

  public String getUserId() {
    return this.store.getUserId();
  }


  public String getSessionId() {
    return this.store.getSessionId();
  }

  public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
    this.store.setExperimentRunListener(listener);
  }

  public void addTestRunListener(Apptimize.OnTestRunListener listener) {
    this.store.setTestRunListener(listener);
  }

  public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
    this.store.setEnrollmentListener(listener);
  }

  public void removeExperimentsListener(Apptimize.OnExperimentsProcessedListener listener) {
    this.store.removeExperimentsProcessedListener(listener);
  }

  public void addExperimentsListener(Apptimize.OnExperimentsProcessedListener listener) {
    this.store.addExperimentsProcessedListener(listener);
  }

  /**
   * Checks every name from propertyNames, including inherited defaults; the first unknown key or
   * null value throws ConfigException, and keys checked before it stay trimmed.
   */
  public static void validateProperties(Properties properties) {
    // Validate all keys and values are allowed
    for (Enumeration<?> e = properties.propertyNames() ; e.hasMoreElements();) {
      String key = (String) e.nextElement();
      String val = properties.getProperty(key);
      if (val == null || !(allowedKeys.contains(key))) {
        // sneakyThrow throws by itself; the throw keyword only tells the compiler that this branch
        // ends.
        throw sneakyThrow(new ConfigException(strings[5] + key));
      } else {
        // Clean up leading/trailing whitespace
        properties.setProperty(key, val.trim());
      }
    }
  }

  static final Set<String> allowedKeys;
  static final Map<String, String> environmentMap;
  static final Map<String, String> networkMap;
  static final Map<String, String> logLevelMap;

  public static String getEnvironment(Properties properties) {
    // A directly set property wins; otherwise the friendly option is translated through
    // environmentMap.
    if (properties.containsKey(strings[7])) {
      return properties.getProperty(strings[8]);
    } else {
      return lookupMapped(properties, strings[6], environmentMap);
    }
  }

  public static String getApiKey(Properties properties) {
    if (properties.containsKey(strings[2])) {
      return properties.getProperty(strings[0]);
    } else {
      return lookupMapped(properties, strings[1], networkMap);
    }
  }

  public static String getLogLevel(Properties properties) {
    if (properties.containsKey(strings[14])) {
      return properties.getProperty(strings[12]);
    } else {
      return lookupMapped(properties, strings[13], logLevelMap);
    }
  }

  /**
   * An absent option gives null; a present value that is not a key of the map throws
   * ConfigException naming both the option and the value.
   */
  private static String lookupMapped(Properties properties, String propertyOptionName, Map<String, String> map) {
    if (properties.containsKey(propertyOptionName)) {
      String value = properties.getProperty(propertyOptionName);
      if (!map.containsKey(value)) {
        throw sneakyThrow(new ConfigException(strings[11] + propertyOptionName + strings[10] + value));
      }
      return map.get(value);
    } else {
      return null;
    }
  }

  /**
   * Returns null unless getApiKey finds a key, and that call may itself throw from lookupMapped;
   * for example "1500" logs a warning and gives 3000, "5000" gives 5000, and "abc" throws
   * ConfigException.
   */
  public static Long getTimeoutMillis(Properties properties) {
    if (getApiKey(properties) == null) {
      return null;
    }

    String str = properties.getProperty(strings[48]);

    if (str != null) {
      try {
        Long timeoutMillis = Long.parseLong(str);
        if (timeoutMillis == null) {
          return null;
        }
        // Timeouts below 3 seconds are raised to 3 seconds.
        if (timeoutMillis < 3000) {
          ApptimizeLog.logForcedWarning(TAG, strings[47]);
          timeoutMillis = 3000L;
        }
        return timeoutMillis;
      } catch (NumberFormatException e) {
        throw sneakyThrow(new ConfigException(strings[49]));
      }
    }
    return null;
  }

  /**
   * Same rules as getTimeoutMillis: without an api key it returns null, values below 3000,
   * negatives included, are raised to 3000, and text that is not a number throws ConfigException.
   */
  public static Long getFlushIntervalMillis(Properties properties) {
    if (getApiKey(properties) == null) {
      return null;
    }

    String str = properties.getProperty(strings[52]);

    if (str != null) {
      try {
        Long flushMillis = Long.parseLong(str);
        if (flushMillis == null) {
          return null;
        }
        // A value of 0 here becomes 3000 after the warning.
        if (flushMillis < 3000) {
          ApptimizeLog.logForcedWarning(TAG, strings[51]);
          flushMillis = 3000L;
        }
        return flushMillis;
      } catch (NumberFormatException e) {
        throw sneakyThrow(new ConfigException(strings[50]));
      }
    }
    return null;
  }

  /**
   * Gives three states: null when unset, true only for "true" in any letter case, and false for
   * any other text.
   */
  public static Boolean getOptionalBoolean(Properties properties) {
    String str = properties.getProperty(strings[4]);
    if (str != null) {
      return Boolean.valueOf(str);
    }
    else {
      return null;
    }
  }

  public static String getStringProperty(Properties properties) {
    return properties.getProperty(strings[3]);
  }

  /**
   * Unset means disabled; Boolean.valueOf treats any text other than "true", in any case, as
   * false.
   */
  public static boolean isEnabled(Properties properties) {
    String str = properties.getProperty(strings[9]);
    if (str != null) {
      return Boolean.valueOf(str);
    } else {
      return false;
    }
  }

  public static boolean isVerbose(Properties properties) {
    String str = properties.getProperty(strings[73]);
    if (str != null) {
      return Boolean.valueOf(str);
    } else {
      return false;
    }
  }

  public static boolean isDebuggable(Properties properties) {
    return Boolean.valueOf(properties.getProperty(strings[4]));
  }

  public void initialize() {
    initializeAll(stateWorker, eventWorker, this.context, this.platform);
  }

  /**
   * The order is fixed: both worker tasks run first, then preferences load, old cached config
   * files are removed, and the device identity is set up from the context.
   */
  public static void initializeAll(WorkerHolder stateWorker, WorkerHolder eventWorker, Context context, Analytics platform) {
    runWorkers(stateWorker, eventWorker);

    PreferenceStore.getInstance().load(context);

    ConfigCache.cleanupOldFiles(context, platform);

    DeviceIdentity.initialize(ContextInfo.from(context));
  }

  public static void runWorkers(final WorkerHolder stateWorker, final WorkerHolder eventWorker) {
    // Disk writes are permitted while the workers run
    StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
    try {
      // Each task's run is called directly on the calling thread, the state worker before the
      // event worker.
      stateWorker.getTask().run();
      eventWorker.getTask().run();
    } finally {
      // The previous policy is restored in finally, so it comes back even when a task throws.
      StrictMode.setThreadPolicy(threadPolicy);
    }
  }

  public Context getContext() {
    return context;
  }

  public String getKey() {
    return key;
  }

  public ApptimizeOptions getOptions() {
    return options;
  }

  public Properties getProperties() {
    return properties;
  }

  public boolean isDebugMode() {
    return debugMode;
  }

  public RuntimeException runTest(ApptimizeTest test, String codeBlockName, String codeBlockArg) {
    // The block name doubles as the key for log messages and enrollment; the stored result holds
    // the name and argument with the default flag false.
    return invokeTest(test, new StringResult(codeBlockName, codeBlockArg, false, null, null), codeBlockName, store);
  }

  // Second decoding step: XOR each character with a key cycling over five values
  private static String decodeString(char[] chars) {
    // Key positions repeat every five characters, so index 7 uses the third key because 7 % 5 is
    // 2; interning makes equal results share one String instance.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 21; break;
        case 1: key = 80; break;
        case 2: key = 71; break;
        case 3: key = 26; break;
        default: key = 109; break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }

  // First decoding step: single-character strings get an extra XOR
  private static char[] decodeChars(String string) {
    char chars[] = string.toCharArray();
    // Only one-character arrays get the extra XOR; empty and longer arrays are returned unchanged.
    if (chars.length < 2) {
      if (chars.length != 0) {
        chars[0] ^= '\u006d';
      }
    }
    return chars;
  }

  // Throws the given exception without requiring it to be declared
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so a checked exception leaves without a throws clause;
    // returning RuntimeException lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
