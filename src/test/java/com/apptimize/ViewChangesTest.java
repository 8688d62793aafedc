/*
 * Starts the library on the Robolectric application, gives StateManager a bridge, sets the process
 * check, and takes the ComponentTree held by the LifecycleCallback among the runtime listeners. It
 * then shows an activity whose content is a LinearLayout with two TextViews. configure sends a
 * ServerConfig whose flag rule carries view changes, polls until the manager reports them, and
 * reads "color" so the tree applies them. The tests check applying, reverting, enrolment,
 * layout-listener counts, the screen's JSON description and action parsing. Work is queued on the
 * main looper, so idle() follows each step; tearDown clears the statics that setUp filled.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Visual changes and the screen's description, on the tree the start builds. */
@RunWith(RobolectricTestRunner.class)
public class ViewChangesTest {
    private ActivityController<Activity> controller;
    private Activity activity;
    private LinearLayout content;
    private TextView title;
    private TextView other;
    private ExperimentManager manager;
    /**
     * The tree the library registered, used both for describing the screen and for applying
     * changes.
     */
    private ComponentTree tree;

    // Describes the current activity, as the editor's work runs.
    static class Describe extends BaseRunnable {
        final ComponentTree tree;
        /**
         * Stays null until run() executes on the activity runner.
         */
        JSONArray json;

        Describe(ComponentTree tree) {
            this.tree = tree;
        }

        @Override
        public void run() {
            // The activity is read from the tracker when run() executes, so the description is of
            // whichever activity is current then.
            json = tree.buildJsonForActivity(tree.activityRunner.tracker.getActivity());
        }
    }

    @Before
    public void setUp() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key-views");
        manager = Apptimize.activeCore.getStore();
        // StateManager's bridge has hidden method names (""): give it the one BridgeBuilder makes
        Field stateField = ExperimentManager.class.getDeclaredField("experimentState");
        stateField.setAccessible(true);
        StateManager state = (StateManager) stateField.get(manager);
        Field bridge = StateManager.class.getDeclaredField("jsonBridge");
        bridge.setAccessible(true);
        // Set unconditionally here, unlike TestSupport.withBridge, which keeps an existing bridge.
        bridge.set(state, new BridgeBuilder(state).build(Apptimize.platform.getManager()));
        // the process check's getSystemService("") is null (hidden name): give its answer
        TestSupport.setProcessCheck(true, true);
        // The last LifecycleCallback wins. If there is none, tree stays null and the tests fail
        // when they use it.
        for (ActivityListener listener : Apptimize.runtime.listeners) {
            if (listener instanceof LifecycleCallback) {
                tree = ((LifecycleCallback) listener).tree;
            }
        }
        // setup() takes the activity through create, start and resume, so it is already active.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        content = new LinearLayout(activity);
        title = new TextView(activity);
        title.setText("Hello");
        other = new TextView(activity);
        other.setText("Other");
        content.addView(title);
        content.addView(other);
        activity.setContentView(content);
        // Lets the library's queued layout work see the new content before any test starts.
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // The process-check cache is static, so it is cleared here along with the start's statics.
        TestSupport.setProcessCheck(false, false);
        TestSupport.resetStart();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, including those posted by the library.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Keys from the activity down: any view on the way, then the one with the text.
    private static JSONArray pathTo(View view, String text) throws Exception {
        // One empty object for the activity, one for each View ancestor, then the text key. The
        // loop stops at the first parent that is not a View.
        JSONArray path = new JSONArray().put(new JSONObject());
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            path.put(new JSONObject());
        }
        return path.put(new JSONObject().put("text", text));
    }

    private static JSONObject change(JSONArray path, String property, Object value) throws Exception {
        // One change entry: where it applies (path), what it sets (property) and the new value.
        return new JSONObject().put("path", path).put("property", property).put("value", value);
    }

    // A config whose test 100 sets "color" and whose flag rule holds the changes; the app reads the
    // variable, and the touched test has the tree reload the snapshot's changes (ApplyConfigTask).
    private void configure(int revision, JSONArray changes) throws Exception {
        // Test 100 with variant 101 at index 1 sets "color" to "blue". The revision and a single
        // flag rule holding the changes are added after parsing.
        JSONObject config = new JSONObject("{experiments: [{testId: 100, variantId: 101, variantIndex: 1, results: [{kind: 'StringResult', key: 'color', value: 'blue'}]}]}")
                .put("revision", revision).put("flagRules", new JSONArray().put(new JSONObject().put("flag", changes)));
        manager.trackEventWithCallback(ServerConfig.parse(config, Apptimize.platform), "urls", "etag", null);
        // What getExperiments should report once the config has landed: an array holding the
        // changes.
        String flags = new JSONArray().put(changes).toString();
        // Polls for up to 200 rounds of 10 ms (about 2 s), idling each time. If the changes never
        // arrive the loop just ends, and the assertions that follow fail.
        for (int i = 0; i < 200 && !JsonNode.toJsonArray(manager.getExperiments()).toString().equals(flags); i++) {
            Thread.sleep(10);
            idle();
        }
        manager.getVariable("color");
        // Runs the application of changes that reading the variable set off.
        idle();
    }

    private int layoutListeners() throws Exception {
        // ViewTreeObserver's private listener collection is read by its field name and sized
        // through its own size() method.
        Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        Object listeners = field.get(activity.getWindow().getDecorView().getViewTreeObserver());
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (Integer) size.invoke(listeners);
    }

    @Test
    public void snapshotChangesApplyRevertAndEnroll() throws Exception {
        JSONArray path = pathTo(title, "Hello");
        // an action holding an experiment enrolls the user while the view shows the change
        JSONObject colour = change(path, "backgroundColor", Color.RED).put("actions",
                new JSONObject().put("", new JSONArray().put(new JSONObject().put("testId", 100))));
        // The user id is set before the first config arrives.
        manager.setUserId("user");
        // The first element groups three changes on title in a nested array; the second is a
        // single change on other.
        configure(1, new JSONArray().put(new JSONArray().put(change(path, "text", "Bye")).put(colour)
                .put(change(path, "horizontalGravity", Gravity.RIGHT)))
                .put(change(pathTo(other, "Other"), "backgroundResource", android.R.color.black)));

        assertEquals("Bye", title.getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) title.getBackground()).getColor());
        // The mask keeps only the horizontal bits, so RIGHT is compared without the vertical part.
        assertEquals(Gravity.RIGHT, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Color.BLACK, ((ColorDrawable) other.getBackground()).getColor());
        // The colour's action names test 100, and the attribute for that variant reads 1.
        assertEquals(1, manager.getAttribute(AttributeType.VARIANT_COUNT, "1000"));

        // later resumes keep the first resume's one layout listener on the decor
        int listeners = layoutListeners();
        // Two more pause and resume cycles, after which the count must equal the one taken before
        // them.
        controller.pause().resume().pause().resume();
        idle();
        assertEquals(listeners, layoutListeners());

        // the next config keeps the colour: the rest reverts (the node still matches the old text)
        configure(2, new JSONArray().put(colour));
        assertEquals("Hello", title.getText().toString());
        // Reverting restores TextView's default START. Masking START with 0x07 leaves 3, which is
        // LEFT.
        assertEquals(Gravity.LEFT, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // other had no background before, and reverting restores that.
        assertNull(other.getBackground());
        assertEquals(Color.RED, ((ColorDrawable) title.getBackground()).getColor());

        // the view leaves the tree: the layout pass drops its node, which reverts the colour
        content.removeView(title);
        idle();
        assertNull(title.getBackground());
    }

    @Test
    public void buildJsonForActivityDescribesTheBoundScreen() throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Gives the decor one property whose value is known, so it can be found in the
        // description.
        decor.setAlpha(0.5f);
        Describe describe = new Describe(tree);
        // Run through the activity runner and completed by idle(), as the editor's work is.
        tree.activityRunner.runWhenActive(describe);
        idle();
        // the activity's binder
        assertEquals(1, describe.json.length());
        JSONObject root = describe.json.getJSONObject(0);
        // the view's keys are hidden (""): each put replaces the one before, the properties come last
        assertEquals(1, root.length());
        JSONArray properties = root.getJSONArray("");
        // The description lists the same number of properties as the target finder reports for the
        // decor.
        assertEquals(tree.hookContext.getTargetFinder().getProperties(decor).length(), properties.length());
        // The alpha set above appears as 0.5 under the empty key.
        assertTrue(properties.toString(), properties.toString().contains("{\"\":0.5}"));

        // a tree for explicitly enabled activities describes nothing of this one
        ComponentTree explicit = new ComponentTree(getClass().getClassLoader(), null, null, Apptimize.platform,
                manager, tree.activityRunner, new ResourceHost(activity), true);
        describe = new Describe(explicit);
        // Runs on the first tree's runner, so the activity is active; only the tree's restriction
        // differs.
        tree.activityRunner.runWhenActive(describe);
        idle();
        assertEquals(0, describe.json.length());
        // No binder was made for the activity, which is why the description above is empty.
        assertNull(explicit.activityNodes.getBinder(activity));

        // the editor's changes, under the hidden key, go through StyleUpdateTask
        new DispatcherDelegate(tree, null).applyFlags(new JSONObject().put("",
                new JSONArray().put(change(pathTo(other, "Other"), "text", "Edited"))));
        // Same 2 s polling limit as configure; the assertion below reports a timeout.
        for (int i = 0; i < 200 && !"Edited".equals(other.getText().toString()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Edited", other.getText().toString());
    }

    @Test
    public void actionParserReadsAllActionsFromTheOneHiddenKey() throws Exception {
        // the response's keys are hidden (""): buckets, features and config are read from one array
        JSONObject response = new JSONObject().put("", new JSONArray().put(new JSONObject()).put(new JSONObject()));
        List<ActionType> types = new ArrayList<>();
        for (ActionSpec action : ActionParser.parseActions(response)) {
            types.add(action.getType());
        }
        // Those two entries give five actions in this fixed order.
        assertEquals(Arrays.asList(ActionType.BUCKET, ActionType.EXPERIMENT, ActionType.FEATURE,
                ActionType.FEATURE, ActionType.CONFIG), types);
        // without a first entry the bucket holds no JSON; without the keys there is nothing
        assertNull(ActionParser.parseActions(new JSONObject().put("", new JSONArray())).get(0).getEvent());
        assertTrue(ActionParser.parseActions(new JSONObject()).isEmpty());
    }
}
