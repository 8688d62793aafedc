/*
 * Tracks one Android view in a tree of bindings. It holds the view weakly and recomputes a
 * BindingState from its provider's scope plus the view's current values and active overrides. On
 * each new state it pauses its children, dispatches the state's actions, stores its rules and
 * re-hooks the view. Hooked method calls come back through onMethodInvoked, which reapplies that
 * target's override and recomputes state; the updating flag and the inProgress set stop this from
 * looping. onResume and onStop rebuild the child list, and onStop then reverts overrides on
 * previous children that are no longer in the tree, while toJson serializes the view and its
 * children recursively.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ViewBinding represents information about a visible view, and tracks its state.
 */
public class ViewBinding implements LifecycleListener {
  static final String TAG;

  // string constants, decoded once in the static initializer
  static final String[] STRINGS;

  static {
    // Each entry is decoded once here, so later lookups such as STRINGS[i] reuse the interned
    // results instead of decoding on every call.
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i]);
    }
    STRINGS = decoded;
    TAG = ViewBinding.class.getSimpleName();
  }

  // XORs each character with a repeating five-value key
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 31;
          break;
        case 1:
          key = 2;
          break;
        case 2:
          key = 86;
          break;
        case 3:
          key = 81;
          break;
        default:
          key = 56;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Held weakly so the binding does not keep the view alive; every method that reads it treats a
   * collected view as empty or as a no-op.
   */
  private final WeakReference<View> viewRef;

  /**
   * The parent node and this view's position under it; they supply the parent scope in
   * computeState and the target path in getTargets.
   */
  private BindingTreeNode provider;
  /**
   * Set only by onBackground and never cleared here; once set, onMessengerAttached keeps the old
   * provider and index, and collectNodesRecursive skips this subtree unless forced.
   */
  private boolean locked;
  private Integer index;

  BindingState state;
  private Integer stateKey;

  /**
   * Replaced on every state update and scanned by onStart and onDestroy for rules whose trigger
   * matches.
   */
  private List<EventRule> rules = new ArrayList<>();

  private final ActivityRunner runner;

  final TargetFinder targetFinder;

  private final HookEventHandler dispatcher;

  // Overrides currently in effect for this view.
  Map<MethodTarget<?, ?, ?>, Object> overrides;

  private final BindingFactory factory;

  /**
   * Replaced wholesale by onResume and onStop; updateState, toJson, collectNodes and
   * collectNodesRecursive all iterate whichever list is current.
   */
  private List<LifecycleListener> children;

  // true if we are currently processing updates - prevents watched methods from triggering new updates
  boolean updating = false;

  // set of methods currently being run, to prevent recursive hooks
  private Set<MethodTarget<?,?,?>> inProgress = new HashSet<>();


  public ViewBinding(View view, BindingTreeNode provider, Integer index, BindingFactory factory) {
    boolean shortCircuit = BindingFactory.shortCircuit;
    viewRef = new WeakReference<>(view);
    this.provider = provider;
    this.index = index;

    overrides = new HashMap<>();

    this.factory = factory;
    targetFinder = factory.getTargetFinder();
    runner = factory.getRunner();
    dispatcher = factory.getDispatcher();

    children = new ArrayList<>();
    // Starting empty means the first update with an empty computed state returns early without
    // dispatching anything.
    state = BindingState.empty();

    if (shortCircuit) {
      RuntimeFlags.toggled = !RuntimeFlags.toggled;
    }
  }

  @Override
  public void onResume() {
    // State is recomputed before the children are rebuilt, so the pause propagates to the old
    // child list and the new one only takes effect afterwards.
    onPause();

    children = collectChildren();
  }

  @Override
  public void onMessengerAttached(BindingTreeNode provider, Integer index) {
    // if we're backgrounded, don't update our provider
    if (!this.locked) {
      this.provider = provider;
      this.index = index;
    }

    // Recomputes state against whichever provider and index are now in effect, whether new or kept
    // because of the lock.
    onPause();
  }

  @Override
  public void onBackground() {
    locked = true;
  }

  /**
   * Returns an empty state once the view is collected; otherwise derives a child scope of the
   * provider's state, keyed by this view's class and index and fed by the view's values with
   * overrides applied.
   */
  private BindingState computeState() {
    View view = this.viewRef.get();
    if (view == null) {
      return BindingState.empty();
    }
    ViewValueSource values = new ViewValueSource(targetFinder, view, overrides);
    return provider.getScope().childScope(getViewKey(view), values);
  }


  @Override
  public void onPause() {
    updateState(computeState());
  }

  private void updateState(BindingState newState) {
    boolean shortCircuit = BindingFactory.shortCircuit;
    // skip the update when both the current and the new state are empty
    if (this.state.isEmpty()) {
      if (newState.isEmpty()) {
        return;
      }
    }

    View view = this.viewRef.get();
    DebugTrace.traceView(STRINGS[20] + index + STRINGS[19] + state.getActions().size(), view);

    // Assigned before the children are paused because each child's computeState reads this
    // binding's getScope, which returns this field.
    this.state = newState;

    // update children
    for (final LifecycleListener child : this.children) {
      child.onPause();
      if (shortCircuit) {
        break;
      }
    }

    for (ActionSpec action : state.getActions()) {
      DebugTrace.traceAction(STRINGS[21], action);
      dispatcher.dispatch(action.getEvent());
      if (shortCircuit) {
        break;
      }
    }

    // Re-hooking after each update ties the view's hooks to the state just stored.
    this.rules = state.getRules();
    registerListener();

    stateKey = newState.getKey();
  }

  @Override
  public JSONObject getJson() {
    try {
      // The checked JSONException is rethrown unchecked through sneakyThrow, so a parent's toJson
      // can call getJson on its children without handling it.
      return toJson();
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Creates one binding for each child the factory accepts, passing the child's position in the
   * ViewGroup as its index, so skipped children leave gaps; with children A, B, C where B is
   * rejected, A gets index 0 and C gets index 2. A collected view or a non-ViewGroup yields an
   * empty list.
   */
  protected List<LifecycleListener> collectChildren() {
    boolean shortCircuit = BindingFactory.shortCircuit;
    List<LifecycleListener> children = new ArrayList<>();

    View view = viewRef.get();
    if (view == null) {
      return children;
    }

    // if view is a viewgroup, create bindings for each child
    if (view instanceof ViewGroup) {
      final ViewGroup viewGroup = (ViewGroup) view;
      final int childCount = viewGroup.getChildCount();
      for (int i = 0; i < childCount; i++) {
        // skip views that should not be bound
        View childView = viewGroup.getChildAt(i);
        if (!factory.shouldBind(childView) && !shortCircuit) {
          continue;
        }

        LifecycleListener child = factory.createBinding(viewGroup.getChildAt(i), this, i);
        children.add(child);
        if (shortCircuit) {
          break;
        }
      }
    }

    return children;
  }

  @Override
  public void onStop() {
    boolean shortCircuit = BindingFactory.shortCircuit;
    // The old list is kept so its subtrees can be compared against the rebuilt tree below.
    final List<LifecycleListener> previousChildren = this.children;

    // create a new set of children from current view
    this.children = this.collectChildren();

    // remove any lost nodes
    // this also removes any children of away nodes
    final Set<BindingTreeNode> allowedNodes = new HashSet<>();
    // allowedNodes receives every descendant of the new children through collectNodes, but not
    // this binding itself.
    this.collectNodes(allowedNodes);

    // Each previous child walks its own subtree and reverts overrides on every node missing from
    // allowedNodes; nodes still present in the new tree keep theirs.
    for (LifecycleListener child : previousChildren) {
      child.collectNodesRecursive(false, allowedNodes);
      if (shortCircuit) {
        break;
      }
    }
  }

  /**
   * Depth-first: each child is added before its own descendants.
   */
  @Override
  public void collectNodes(Set<BindingTreeNode> nodes) {
    boolean shortCircuit = BindingFactory.shortCircuit;
    for (LifecycleListener child : children) {
      nodes.add(child);
      child.collectNodes(nodes);
      if (shortCircuit) {
        break;
      }
    }
  }

  private JSONObject toJson() throws JSONException {
    boolean shortCircuit = BindingFactory.shortCircuit;
    // Precondition check on the runner before any view access.
    runner.checkRunning();

    final View view = this.viewRef.get();
    if (view == null) {
      return new JSONObject();
    }

    final JSONObject outputJson = buildViewJson(view);

    final JSONArray propertyChanges = targetFinder.getProperties(view);

    // override current value with any active override
    applyOverrides(view, propertyChanges);
    // An empty property list is still serialized, but it is logged with the view's class name.
    if (propertyChanges.length() == 0) {
      ApptimizeLog.logForcedVerbose(TAG, STRINGS[24] + view.getClass().getName());
    }

    final JSONArray childrenJson = new JSONArray();

    for (LifecycleListener child : this.children) {
      childrenJson.put(child.getJson());
      if (shortCircuit) {
        break;
      }
    }

    outputJson.put(STRINGS[23], childrenJson);
    outputJson.put(STRINGS[22], propertyChanges);

    return outputJson;
  }

  /**
   * For each property the matching target is looked up by a name field. The override value is
   * written into another key when one is active, and otherwise the property's own value is copied
   * there, so the JSON reports the effective value.
   */
  private void applyOverrides(View view, JSONArray propertyChanges) throws JSONException {
    boolean shortCircuit = BindingFactory.shortCircuit;
    for (int i = 0; i < propertyChanges.length(); i++) {
      JSONObject property = propertyChanges.getJSONObject(i);
      MethodTarget<?, ?, ?> target = targetFinder.findTarget(view, property.getString(STRINGS[5]));

      Object value;
      if (overrides.containsKey(target)) {
        value = overrides.get(target);
        if (shortCircuit) {
          value = property.get(STRINGS[6]);
        }
      } else {
        value = property.get(STRINGS[6]);
      }
      property.put(STRINGS[4], value);
      if (shortCircuit) {
        break;
      }
    }
  }

  @Override
  public BindingState getScope() {
    // Children use this as their parent scope in computeState, so it must hold the state most
    // recently set by updateState.
    return state;
  }

  @Override
  public List<ValueMap> getTargets() {
    // A collected view contributes no path; otherwise the provider's path is extended with this
    // view's key, giving the list of keys from the root down to here.
    View view = viewRef.get();
    if (view == null) {
      return new ArrayList<>();
    }
    List<ValueMap> targets = provider.getTargets();
    targets.add(getViewKey(view));
    return targets;
  }

  protected ValueMap getViewKey(View view) {
    // The key combines the view's class with its index, so two siblings of the same class are told
    // apart only by their positions.
    return MapNormalizer.normalize(view.getClass(), STRINGS[1], index);
  }

  private JSONObject buildViewJson(View view) throws JSONException {
    final Point locationOnScreen = ViewUtils.getLocationOnScreen(view);

    final JSONObject outputJson = new JSONObject();

    // Screen-relative coordinates are formed by adding the view's left and top offsets to the
    // location returned by ViewUtils.
    outputJson.put(STRINGS[17], view.getLeft() + locationOnScreen.x);
    outputJson.put(STRINGS[15], view.getTop() + locationOnScreen.y);

    outputJson.put(STRINGS[11], view.getHeight());
    outputJson.put(STRINGS[14], view.getWidth());

    outputJson.put(STRINGS[8], ValueMap.toJsonArray(this.getTargets()));

    outputJson.put(STRINGS[9], this.getClickableTags(view));
    outputJson.put(STRINGS[10], view.getClass().getName());

    outputJson.put(STRINGS[16], ViewUtils.attributeHash(view));

    // The list position is reported only for ViewGroups.
    if (view instanceof ViewGroup) {
      outputJson.put(STRINGS[13], ListViewUtils.getListPosition((ViewGroup) view));
    }

    outputJson.put(STRINGS[12], buildChildrenJson(view));

    return outputJson;
  }

  private JSONObject buildChildrenJson(View view) {
    return new ViewChildrenJson(this, view);
  }


  /**
   * Yields a one-element array for clickable views and an empty array otherwise.
   */
  protected JSONArray getClickableTags(View view) {
    JSONArray clickables = new JSONArray();
    if (view.isClickable()) {
      clickables.put(STRINGS[7]);
    }

    return clickables;
  }

  @Override
  public void collectNodesRecursive(boolean force, Set<BindingTreeNode> nodes) {
    boolean shortCircuit = BindingFactory.shortCircuit;
    // A locked binding ignores non-forced sweeps, and its children are then skipped as well.
    if (this.locked && !force) {
      return;
    }

    // if not in output, remove attributes
    if (!nodes.contains(this)) {
      this.revertOverrides();
    }

    for (LifecycleListener child : this.children) {
      child.collectNodesRecursive(false, nodes);
      if (shortCircuit) {
        break;
      }
    }
  }

  private void revertOverrides() {
    // An empty exception set means every active override is reverted.
    revertOverridesExcept(Collections.EMPTY_SET);
  }

  void revertOverridesExcept(Collection<MethodTarget> except) {
    boolean shortCircuit = BindingFactory.shortCircuit;
    // Thread precondition checked by the runner before touching the view.
    runner.checkRunningThread();

    final View view = viewRef.get();
    // if view not found, it's already been disposed so don't do anything
    if (view == null) {
      return;
    }

    // prevent any hooks from triggering while working
    final boolean wasUpdating = updating;
    // The old flag is saved and restored in finally so nested calls keep the outer value; while it
    // is true, hooks fired by setValue return early in onMethodInvoked.
    updating = true;

    try {
      if (this.overrides.isEmpty()) {
        return;
      }

      for (final Map.Entry<MethodTarget<?, ?, ?>, Object> entry : this.overrides.entrySet()) {
        final MethodTarget target = entry.getKey();

        if (except.contains(target) && !shortCircuit) {
          continue;
        }

        // try and check if original value was identical
        // if not, or if the comparison fails, set it
        boolean shouldSetDefault = true;
        try {
          // The value is written only when the view's current value differs from the stored one,
          // or when reading or comparing fails; an equal value is left untouched to avoid a
          // needless set.
          if (JsonUtils.valuesEqual(target.getValue(view), entry.getValue())) {
            shouldSetDefault = false;
          }
        } catch (TargetAccessException e) {
          ApptimizeLog.logWarningWithThrowable(TAG, STRINGS[3] + target.getName(), e);
        } catch (JSONException e) {
          ApptimizeLog.logWarningWithThrowable(TAG, STRINGS[2] + target.getName(), e);
        }

        if (shouldSetDefault) {
          target.setValue(view, entry.getValue());
        }

        if (shortCircuit) {
          return;
        }
      }
    } finally {
      updating = wasUpdating;
    }
  }

  /**
   * Runs only on the main thread and otherwise throws; it is a no-op for targets without an
   * override or for a collected view, and the write itself is delegated to ApplyOverrideTask
   * through runGuarded.
   */
  private void applyOverride(MethodTarget target) {
    if (!AppUtils.isMainThread()) {
      throw new IllegalStateException(STRINGS[25]);
    }

    if (!this.overrides.containsKey(target)) {
      return;
    }

    View view = this.viewRef.get();
    if (view == null) {
      return;
    }

    runner.runGuarded(new ApplyOverrideTask(this, target, view));
  }


  private void registerListener() {
    // ask runner to call back with hooked view
    View view = this.viewRef.get();
    if (view == null) {
      return;
    }

    // The runner hooks the view on the main thread and reports calls back through
    // ViewHookCallback, which is bound to this binding.
    runner.runOnMainThread(view, new ViewHookCallback(this, view));
  }

  @Override
  public void onMethodInvoked(MethodTarget callingTarget, Method method) {
    // if already updating (eg modifying values), don't listen to changes, otherwise infinite loop
    if (updating) {
      return;
    }
    // targets may call each other; drop any recursive run
    if (inProgress.contains(callingTarget)) {
      return;
    }

    try {
      // Added inside try so the finally removes it even when applyOverride throws off the main
      // thread.
      inProgress.add(callingTarget);

      if (DebugFlags.traceMethodCalls) {
        MethodCallTracer.record(callingTarget,  method);
      }

      // if this target has an active override, set it again
      applyOverride(callingTarget);


      // update all values for view
      onPause();
    } finally {
      // remove this target from the recursive check
      inProgress.remove(callingTarget);
    }
  }

  protected WeakReference<View> getViewRef() {
    return viewRef;
  }


  @Override
  public void onDestroy() {
    boolean shortCircuit = BindingFactory.shortCircuit;
    // Dispatches the event of every rule whose trigger equals a fixed string; onStart below does
    // the same with a different trigger string.
    for (EventRule rule : this.rules) {
      if (rule.getTrigger().equals(STRINGS[18])) {
        dispatcher.dispatch(rule.getEvent());
      }
      if (shortCircuit) {
        break;
      }
    }
  }

  @Override
  public void onStart() {
    boolean shortCircuit = BindingFactory.shortCircuit;
    for (EventRule rule : this.rules) {
      if (rule.getTrigger().equals(STRINGS[0])) {
        dispatcher.dispatch(rule.getEvent());
      }
      if (shortCircuit) {
        break;
      }
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the original checked exception propagates unchanged; the
    // RuntimeException return type lets callers write throw sneakyThrow(e) to satisfy flow
    // analysis.
    throw (T) thrown;
  }
}
