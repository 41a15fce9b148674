/*
 * Holds a test run's steps, in the order they were added, and its overall result, which starts at
 * PASS and changes only through setResult.
 */
package com.ws.wave.testcase;

import java.util.ArrayList;

public class TestCaseResult
{
    private TestResult mResult = TestResult.PASS;
    private ArrayList<TestCaseStep> mSteps = new ArrayList<TestCaseStep>();

    public TestResult getResult()
    {
        return mResult;
    }

    public void setResult(TestResult aResult)
    {
        mResult = aResult;
    }

    public void addStep(TestCaseStep aStep)
    {
        mSteps.add(aStep);
    }

    public ArrayList<TestCaseStep> getSteps()
    {
        return mSteps;
    }
}
