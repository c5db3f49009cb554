package com.braroto.cmf.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braroto.cmf.CmfHelper;
import com.braroto.cmf.CmfTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CmfHelperStartTest extends CmfTestBase {

    private final List<String> mStatus = new ArrayList<String>();

    private final CmfHelper.OnStartStatusChangeListener mListener = new CmfHelper.OnStartStatusChangeListener() {
        @Override
        public void onLinkShellStartComplete(int status) {
            mStatus.add("linkshell " + status);
        }

        @Override
        public void onCdeStartComplete(int status) {
            mStatus.add("cde " + status);
        }

        @Override
        public void onMediaServiceDisconnected() {
            mStatus.add("disconnected");
        }
    };

    @Test
    public void startsLinkShellAndCde() throws Exception {
        startCmf("app_id=1&port=0", mListener);

        assertEquals("[linkshell 0, cde 0]", mStatus.toString());
        CmfHelper helper = CmfHelper.getInstance();
        assertTrue(helper.cdeReady());
        assertTrue(helper.getCdeReportVersion(), helper.getCdeReportVersion().startsWith("cde."));
    }
}
