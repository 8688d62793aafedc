/*
 * Holds the ExperimentManager it was made for; TagStore keeps testers in a list through addTester.
 */
package com.apptimize;

// The tag set tester the experiment manager adds to its tag store.
class TagSetTester {
    final ExperimentManager manager;

    TagSetTester(ExperimentManager manager) {
        this.manager = manager;
    }
}
