package com.ws.wave.testcase;

/** In order of severity: a test's result is the worst of its steps'. */
public enum TestResult
{
    PASS, PASS_WARNING, FAIL
}
