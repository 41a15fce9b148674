/*
 * One recorded step of a test: the action performed, the response or message it produced, and its
 * own result, each null until set.
 */
package com.ws.wave.testcase;

public class TestCaseStep
{
    private String mAction;
    private String mResponse;
    private TestResult mResult;

    public String getAction()
    {
        return mAction;
    }

    public void setAction(String szAction)
    {
        mAction = szAction;
    }

    public String getResponse()
    {
        return mResponse;
    }

    public void setResponse(String szResponse)
    {
        mResponse = szResponse;
    }

    public TestResult getResult()
    {
        return mResult;
    }

    public void setResult(TestResult aResult)
    {
        mResult = aResult;
    }
}
