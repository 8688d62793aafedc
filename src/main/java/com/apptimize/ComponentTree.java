/*
 * Keeps experiment binders and target lists for activities, fragment holders and other objects,
 * each created on first lookup and cached in one of three BinderMaps. The constructor fills a
 * HandlerRegistry, wraps it in a HookContext and builds an EditorBridge. It also registers
 * lifecycle, dispatcher and experiment listeners, plus hook listeners when HookManager is
 * installed, and these call back into this tree. Config reaches the UI through ActivityRunner
 * tasks: refresh queues an ApplyConfigTask, applyConfig passes parsed changes to the ResourceHost,
 * and attachView and flushBridge refresh the bridge. Most lookups first call the runner's checks,
 * so they expect the state the runner enforces. Binders share scope, which they receive on
 * creation and again through updateScope.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentTree {
    static final String TAG = ComponentTree.class.getSimpleName();
    /**
     * Activity-keyed cache of binders and target lists, filled on first lookup by
     * getActivityBinder and getActivityTargets.
     */
    final BinderMap<Activity> activityNodes;
    /**
     * Object-keyed cache filled by getObjectBinder and getObjectTargets; unlike fragmentNodes it
     * is built with true.
     */
    final BinderMap<Object> objectNodes;
    /**
     * FragmentHolder-keyed cache; its binders are appended to every buildJsonForActivity result,
     * and its keys feed getFragmentObjects.
     */
    BinderMap<FragmentHolder> fragmentNodes;
    final ExperimentManager experiments;
    final HookContext hookContext;
    final ActivityRunner activityRunner;
    final boolean explicitOnly;
    ResourceHost host;
    LifecycleTracker tracker;
    private final HookEventHandler hookListener;
    final EditorBridge bridge;
    private HandlerRegistry registry;
    /**
     * Weak keys let an entry drop once its target is otherwise unreachable; each value is the
     * isActivityEnabled result that recordActiveState stored.
     */
    final Map<Object, Boolean> activeState;
    /**
     * Handed to each new binder and pushed into a binder again by attachView; applyConfig reads
     * its id for the style update task.
     */
    BindingScope scope;
    // the scope as a popup preview (PopupCallback) names it
    final BindingScope state;
    final ConfigSource configSource;
    /**
     * Points to the same ConfigSource instance as configSource, as the constructor assigns.
     */
    final ConfigSource configValidator;

    public static int debugFlag;
    static int flag;
    static int breakFlag;
    /**
     * Filled once by the static block; entries 0 to 2 name target roots, 3 and 4 are keys read in
     * applyConfig, and 5 is the parse-failure log message.
     */
    private static final String[] STRINGS;

    static {
        // XOR-decodes the string table with a rolling five-character key
        String[] encoded = {"", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 88;
                        break;
                    case 1:
                        key = 106;
                        break;
                    case 2:
                        key = 116;
                        break;
                    case 3:
                        key = 77;
                        break;
                    default:
                        key = 3;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }

    /**
     * Each handler group gets the registry; the resource groups also get the host's Resources, and
     * two groups get the host itself. Called from the constructor after the registry has its
     * HookContext.
     */
    private static void initialize(HandlerRegistry registry, ResourceHost host) {
        Resources resources = host.getResources();
        ResourceHandlers.register(registry, resources);
        HostResourceHandlers.register(registry, resources, host);
        ViewHandlers.register(registry);
        TextHandlers.register(registry);
        ImageHandlers.register(registry);
        LayoutHandlers.register(registry);
        StyleHandlers.register(registry);
        ListHandlers.register(registry);
        ButtonHandlers.register(registry);
        InputHandlers.register(registry);
        AnimationHandlers.register(registry);
        HostHandlers.register(registry, host);
    }

    /**
     * The registry must exist before the HookContext, which takes it, and initialize runs before
     * the bridge is built. If a snapshot already exists, refresh(false) applies it at once instead
     * of waiting for an experiment event.
     */
    public ComponentTree(final ClassLoader loader, LifecycleSource lifecycle, MessageDispatcher dispatcher, Analytics analytics, ExperimentManager experiments, ActivityRunner runner, ResourceHost host, boolean explicitOnly) {
        super();
        int debug = debugFlag;

        this.activityNodes = new BinderMap<>(true);
        this.objectNodes = new BinderMap<>(true);
        this.fragmentNodes = new BinderMap<>(false);
        this.activeState = new WeakHashMap<>();
        this.scope = BindingScope.create();
        // state is final and starts as the same object as scope; scope is not final, so the two
        // match only while scope stays unassigned.
        this.state = this.scope;
        this.configSource = new ConfigSource(experiments);
        this.configValidator = this.configSource;

        this.activityRunner = runner;
        this.host = host;
        this.experiments = experiments;
        this.tracker = new LifecycleTracker(runner, analytics);
        this.tracker.addListener(new TrackerListener(this, null));
        this.registry = new HandlerRegistry();
        this.hookListener = new HookEventHandler(this);

        this.hookContext = new HookContext(loader, this.registry, runner, this.hookListener, analytics);
        this.explicitOnly = explicitOnly;
        this.registry.setHookContext(this.hookContext);
        initialize(this.registry, host);
        this.bridge = new EditorBridge(this, dispatcher, analytics.getConfig(), runner);
        if(lifecycle != null) {
            lifecycle.addCallback(new LifecycleCallback(this, null));
        }

        if(dispatcher != null) {
            dispatcher.setDelegate(new DispatcherDelegate(this, null));
        }

        host.setBridge(this.bridge);
        if(experiments.getCurrentSnapshot() != null) {
            this.refresh(false);
        }

        experiments.addEventListener(new ExperimentListener(this, null));
        // Hook lifecycle and hook event listeners are added only when HookManager reports it is
        // installed; without it, only the plain callbacks are registered.
        if(HookManager.isInstalled()) {
            if(lifecycle != null) {
                lifecycle.addCallback(new HookLifecycleCallback(this, null));
            }

            this.hookContext.getEventSource().addListener(new HookEventListener(this, null));
        }

        if(debug != 0) {
            GlobalFlag.value = !GlobalFlag.value;
        }

    }

    /**
     * Runs through runGuarded; the constructor passes false, while reloadAll passes true to force
     * the task.
     */
    private void refresh(boolean force) {
        this.activityRunner.runGuarded(new ApplyConfigTask(this, force));
    }

    /**
     * Returns an empty array when the activity is not enabled. Otherwise the activity binder's
     * JSON comes first, creating the binder if needed, followed by the JSON of the fragment
     * binders held in fragmentNodes, which is not filtered by activity.
     */
    public JSONArray buildJsonForActivity(Activity activity) {
        this.activityRunner.checkActivity(activity);
        this.activityRunner.checkRunning();
        JSONArray result = new JSONArray();
        int debug;
        if(this.isActivityEnabled(activity)) {
            result.put(this.getActivityBinder(activity).getJson());
            Iterator<ExperimentBinder> iterator = this.fragmentNodes.getBinders().iterator();

            do {
                if(!iterator.hasNext()) {
                    break;
                }

                ExperimentBinder binder = iterator.next();
                result.put(binder.getJson());
                debug = debugFlag;
            } while(debug == 0);
        }

        return result;
    }

    /**
     * Get-or-create: a second call for the same activity returns the cached binder, so the binder
     * keeps the scope it was created with until updateScope.
     */
    final ExperimentBinder getActivityBinder(Activity activity) {
        this.activityRunner.checkActivity(activity);
        this.activityRunner.checkRunning();
        ExperimentBinder binder = this.activityNodes.getBinder(activity);
        if(binder != null) {
            return binder;
        } else {
            binder = ExperimentBinder.createForActivity(activity, this.scope, this.hookContext);
            this.activityNodes.putBinder(activity, binder);
            return binder;
        }
    }

    /**
     * Same get-or-create pattern keyed by the holder; unlike the activity variant it skips
     * checkActivity.
     */
    ExperimentBinder getFragmentBinder(Activity activity, FragmentHolder fragment, View view) {
        this.activityRunner.checkRunning();
        ExperimentBinder binder = this.fragmentNodes.getBinder(fragment);
        if(binder != null) {
            return binder;
        } else {
            binder = ExperimentBinder.createForView(fragment, activity, view, this.scope, this.hookContext);
            this.fragmentNodes.putBinder(fragment, binder);
            return binder;
        }
    }

    ExperimentBinder getObjectBinder(Object target, View view, Integer position) {
        this.activityRunner.checkRunning();
        ExperimentBinder binder = this.objectNodes.getBinder(target);
        if(binder != null) {
            return binder;
        } else {
            binder = ExperimentBinder.createForFragment(target, view, position, this.scope, this.hookContext);
            this.objectNodes.putBinder(target, binder);
            return binder;
        }
    }

    /**
     * The first call builds a ComponentList rooted at a TargetFactory map for STRINGS[0] and the
     * activity class, with no parent class. Later calls return that cached list.
     */
    List<ValueMap> getActivityTargets(Activity activity) {
        this.activityRunner.checkActivity(activity);
        this.activityRunner.checkRunning();
        List targets = this.activityNodes.getTargets(activity);
        if(targets != null) {
            return targets;
        } else {
            ValueMap root = TargetFactory.create(STRINGS[0], activity.getClass(), null);
            ComponentList list = new ComponentList(this, root);
            this.activityNodes.putTargets(activity, list);
            return list;
        }
    }

    List<ValueMap> getFragmentTargets(Activity activity, FragmentHolder fragment) {
        this.activityRunner.checkRunning();
        List targets = this.fragmentNodes.getTargets(fragment);
        if(targets != null) {
            return targets;
        } else {
            // A fragment root records both the fragment's class and the host activity's class.
            ValueMap root = TargetFactory.create(STRINGS[1], fragment.getFragment().getClass(), activity.getClass());
            ComponentList list = new ComponentList(this, root);
            this.fragmentNodes.putTargets(fragment, list);
            return list;
        }
    }

    List<ValueMap> getObjectTargets(Object target, Integer position) {
        this.activityRunner.checkRunning();
        List targets = this.objectNodes.getTargets(target);
        if(targets != null) {
            return targets;
        } else {
            // An object root also carries the position, which may be null as passed in.
            ValueMap root = TargetFactory.create(STRINGS[2], target.getClass(), null, position);
            ComponentList list = new ComponentList(this, root);
            this.objectNodes.putTargets(target, list);
            return list;
        }
    }

    /**
     * Unwraps each FragmentHolder key into its fragment object; the result is a fresh list.
     */
    public List<Object> getFragmentObjects() {
        int debug = debugFlag;
        List<Object> fragments = new ArrayList<>();

        for(FragmentHolder fragment : this.fragmentNodes.getKeys()) {
            fragments.add(fragment.getFragment());
            if(debug != 0) {
                break;
            }
        }

        return fragments;
    }

    /**
     * Builds a new list on each call: activity binders, then fragment binders, then object
     * binders, so callers can iterate it without touching the maps.
     */
    final List<ExperimentBinder> getAllBinders() {
        List binders = new ArrayList<>();
        binders.addAll(this.activityNodes.getBinders());
        binders.addAll(this.fragmentNodes.getBinders());
        binders.addAll(this.objectNodes.getBinders());
        return binders;
    }

    final void reloadAll() {
        // Requires the runner's thread before forcing a refresh.
        this.activityRunner.checkRunningThread();
        this.refresh(true);
    }

    final void scheduleReload() {
        this.activityRunner.runWhenActive(new ReloadTask(this));
    }

    /**
     * The identifier is set before parsing, so it changes even when parsing fails. On a
     * JSONException no changes are applied and the error is logged, but the bridge is still
     * refreshed.
     */
    void applyConfig(Activity activity, JSONObject config) {
        this.activityRunner.checkActivity(activity);
        this.activityRunner.checkRunning();
        this.bridge.setIdentifier(config.optString(STRINGS[4]));

        try {
            final List changes = JsonNode.parse(config.getJSONArray(STRINGS[3]));
            // The scope id at the time of the call is captured for StyleUpdateTask together with
            // the parsed changes.
            final Integer scopeId = this.scope.getId();
            this.host.applyChanges(changes, new StyleUpdateTask(this, scopeId, changes));
        } catch (JSONException e) {
            ApptimizeLog.logForcedInfoWithThrowable(TAG, STRINGS[5], e);
        }

        this.bridge.refresh();
    }

    void sendToBridge(JSONObject message) {
        this.bridge.send(message);
    }

    /**
     * Each call adds a new layout listener and a new scroll listener, so attaching the same view
     * twice registers both twice. A null observer skips only the listeners.
     */
    void attachView(ExperimentBinder binder, View view) {
        this.activityRunner.checkRunning();
        ViewTreeObserver observer = view.getViewTreeObserver();
        if(observer != null) {
            observer.addOnGlobalLayoutListener(new LayoutChangeListener(this));
            observer.addOnScrollChangedListener(new ScrollChangeListener(this));
        }

        if(binder != null) {
            binder.updateScope(this.scope);
        }

        this.bridge.refresh();
    }

    final void flushBridge() {
        this.bridge.refresh();
    }

    /**
     * The runner learns of the resume before ResumeTask is queued with runWhenActive.
     */
    final void handleResume(Activity activity) {
        this.activityRunner.onActivityResumed(activity);
        this.activityRunner.runWhenActive(new ResumeTask(this));
    }

    void addActivityAttributes(Activity activity) {
        List targets = this.activityNodes.getTargets(activity);
        if(targets != null) {
            this.experiments.addAttributes(targets);
        }

    }

    final void handlePause(Activity activity) {
        this.activityRunner.onActivityPaused(activity);
    }

    /**
     * Stores whether the activity is enabled, per isActivityEnabled, under the target as a weak
     * key.
     */
    void recordActiveState(Object target, Activity activity) {
        this.activeState.put(target, this.isActivityEnabled(activity));
    }

    void updateObjectAttributes(Object target) {
        List targets = this.objectNodes.getTargets(target);
        if(targets != null) {
            this.experiments.updateAttributes(targets);
        }

    }

    final void scheduleBind(Object target, View view, Integer position) {
        this.activityRunner.runWhenActive(new BindTask(this, target, view, position));
    }

    void addObjectAttributes(Object target) {
        List targets = this.objectNodes.getTargets(target);
        if(targets != null) {
            this.experiments.addAttributes(targets);
        }

    }

    private void scheduleFragmentView(FragmentHolder fragment, View view) {
        this.activityRunner.runWhenActive(new FragmentViewTask(this, fragment, view));
    }

    /**
     * The fragment's targets go to addAttributes before FragmentRemovalTask is queued.
     */
    private void removeFragment(FragmentHolder fragment) {
        List targets = this.fragmentNodes.getTargets(fragment);
        if(targets != null) {
            this.experiments.addAttributes(targets);
        }

        this.activityRunner.runWhenActive(new FragmentRemovalTask(this, fragment));
    }

    /**
     * With explicitOnly false, every activity counts as enabled; with it true, only those
     * AppUtils.isExplicitlyEnabled accepts.
     */
    final boolean isActivityEnabled(Activity activity) {
        return !this.explicitOnly || AppUtils.isExplicitlyEnabled(activity);
    }

    // A popup preview (PopupCallback) shows its changes over an activity that the tree has bound; when it
    // goes, the config's changes are back.
    final boolean isAttached(Activity activity) {
        return this.activityNodes.getBinder(activity) != null;
    }

    final PopupChangeList buildChange(Activity activity, PopupView popup, View root) {
        // Builds the change list from the popup's changes alone.
        return new PopupChangeList(popup.getChanges());
    }

    final List buildSnapshot(Activity activity, PopupView popup) {
        // Returns the current config entries whatever the popup is.
        return this.configSource.getEntries();
    }

    // The binders take the state in force, with the popup's change or without.
    final void apply(PopupChangeList change, View root) {
        // Each activity, fragment and object binder gets state.
        for (ExperimentBinder binder : this.getAllBinders()) {
            binder.updateScope(this.state);
        }
    }
}
