package com.common.android.realname.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.common.android.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RealNameApiHelperTest {
    private Bundle metaData;

    @Before
    public void setUp() {
        metaData = AppUtils.getApplicationMetaData(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        metaData.remove("RealNameVerifySandbox");
        metaData.remove("RealNameVerifyAppCode");
    }

    @Test
    public void sandboxAndAppCodeComeFromMetaData() {
        assertFalse(RealNameUtils.isSandboxForRealNameVerify());
        metaData.putBoolean("RealNameVerifySandbox", true);
        metaData.putString("RealNameVerifyAppCode", "code-1");
        assertTrue(RealNameUtils.isSandboxForRealNameVerify());
        assertEquals("code-1", RealNameUtils.getAliApiCode());
    }

    @Test
    public void testerInTheSandboxIsPassedWithTheTesterRecord() throws InterruptedException {
        metaData.putBoolean("RealNameVerifySandbox", true);
        AtomicReference<RealNameApiHelper.VerifiedRealNameUser> passed = new AtomicReference<>();
        RealNameApiHelper.verify("code", "李四", "110101201001011234", new RealNameApiHelper.RealNameVerifyListener() {
            @Override
            public void onRealNameVerifyPassed(RealNameApiHelper.VerifiedRealNameUser user) {
                passed.set(user);
            }

            @Override
            public void onRealNameVerifyFailed(RealNameApiHelper.VerifiedRealNameUser user) {
            }
        });
        for (int i = 0; i < 100 && passed.get() == null; i++) Thread.sleep(20);
        assertEquals("0000", passed.get().respCode);
        assertEquals("510623199905064019", passed.get().idNo);
        assertEquals("10", passed.get().age);
    }
}
