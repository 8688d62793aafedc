/*
 * Immutable snapshot of one test enrollment: the package-private constructor lets only library
 * code fill it, and the getters hand the values back unchanged. Every field is a boxed type or
 * reference, so any of them may be null when the library had no value. The Date getters return the
 * stored Date objects themselves, not copies.
 */
package com.apptimize;

import java.util.Date;

// What the app may learn of a test the device takes part in.
public class ApptimizeTestInfo {
    private final String testName;
    private final Long variantId;
    private final String testLabel;
    private final String variantName;
    private final Long testId;
    private final Date testStartedDate;
    private final Date testEnrolledDate;
    private final Boolean userHasParticipated;
    private final Integer cycle;
    private final Integer variantIndex;
    private final Integer variantCount;
    private final String userId;
    private final String appKey;

    ApptimizeTestInfo(String testName, Long variantId, String testLabel, String variantName, Long testId,
                      Date testStartedDate, Date testEnrolledDate, Boolean userHasParticipated, Integer cycle,
                      Integer variantIndex, Integer variantCount, String userId, String appKey) {
        this.testName = testName;
        this.variantId = variantId;
        this.testLabel = testLabel;
        this.variantName = variantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.testEnrolledDate = testEnrolledDate;
        this.userHasParticipated = userHasParticipated;
        this.cycle = cycle;
        this.variantIndex = variantIndex;
        this.variantCount = variantCount;
        this.userId = userId;
        this.appKey = appKey;
    }

    public String getTestName() { return testName; }
    /**
     * Getter names add "Enrolled" where the fields do not: this returns variantId, and
     * getEnrolledVariantName returns variantName.
     */
    public Long getEnrolledVariantId() { return variantId; }
    public String getTestLabel() { return testLabel; }
    public String getEnrolledVariantName() { return variantName; }
    public Long getTestId() { return testId; }
    public Date getTestStartedDate() { return testStartedDate; }
    public Date getTestEnrolledDate() { return testEnrolledDate; }
    public Boolean userHasParticipated() { return userHasParticipated; }
    public Integer getCycle() { return cycle; }
    public Integer getVariantIndex() { return variantIndex; }
    public Integer getVariantCount() { return variantCount; }
    public String getUserId() { return userId; }
    public String getAppKey() { return appKey; }

    @Override
    public String toString() {
        // Formats name/variant (testId/variantId), for example Checkout/Blue (12/34); a null field
        // prints as null.
        return testName + "/" + variantName + " (" + testId + "/" + variantId + ")";
    }
}
