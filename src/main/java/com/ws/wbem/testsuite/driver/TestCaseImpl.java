package com.ws.wbem.testsuite.driver;

import com.ws.wave.testcase.WAVEClient;

import java.util.ResourceBundle;
import java.util.logging.Logger;

/** Base of every test case: its connection, its log and its message bundle. */
public class TestCaseImpl
{
    protected WAVEClient mHandle;
    protected Logger mLog;
    protected ResourceBundle mResourceBundleHandle;

    public TestCaseImpl(String bundleName)
    {
        mResourceBundleHandle = ResourceBundle.getBundle(bundleName);
        mLog = Logger.getLogger(bundleName);
    }

    public void setHandle(WAVEClient anHandle)
    {
        mHandle = anHandle;
    }

    public String getID()
    {
        return mResourceBundleHandle.getString("ID");
    }
}
