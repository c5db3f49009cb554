/*
 * Writes policy.json on the test server, runs initCmf, and waits for the static MediaPlayerImpl
 * flags to follow the answer. Each init makes one policy request, counted by reports("policy"). An
 * answer that is not a policy leaves both flags as they were, and allowLecAgain sets both true
 * after every test, since they are shared.
 */
package com.braroto.cmf.core.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braroto.cmf.CmfTestBase;
import com.braroto.cmf.core.media.MediaPlayerImpl;

import org.junit.After;
import org.junit.Test;

import java.nio.file.Files;

/**
 * The player policy of the stand-in policy server sets which LEC decoders may be used.
 */
public class GetServerStrategyTaskTest extends CmfTestBase {

    @After
    public void allowLecAgain() {
        MediaPlayerImpl.sServerAllowUseLec = true;
        MediaPlayerImpl.sServerAllowUseLecHard = true;
    }

    @Test
    public void policyAnswerSetsTheServerFlags() throws Exception {
        // Software allowed and hardware refused: the hard flag must turn false.
        writePolicy("{\"allowUseLecplayerSoftware\":true,\"allowUseLecplayerHardware\":false}");
        initCmf("");
        waitFor(() -> reports("policy").size() == 1 && !MediaPlayerImpl.sServerAllowUseLecHard, 5000);
        assertTrue(MediaPlayerImpl.sServerAllowUseLec);
        String request = reports("policy").get(0);
        assertTrue(request, request.contains("lecplayerversion=standin-1.0.0"));
        assertTrue(request, request.contains("packagename=" + mApp.getPackageName()));

        // Every init asks again.
        writePolicy("{\"allowUseLecplayerSoftware\":false,\"allowUseLecplayerHardware\":true}");
        initCmf("");
        // The hard flag must turn back to true on the second answer.
        waitFor(() -> MediaPlayerImpl.sServerAllowUseLecHard, 5000);
        assertTrue(MediaPlayerImpl.sServerAllowUseLec);

        writePolicy("not a policy");
        // Set by hand before the unreadable answer, so the check shows the flag was left alone.
        MediaPlayerImpl.sServerAllowUseLec = false;
        initCmf("");
        waitFor(() -> reports("policy").size() == 3, 5000);
        // The sleep and idle give the task time to finish after its request lands; both flags must
        // then be unchanged.
        Thread.sleep(300);
        idle();
        assertFalse(MediaPlayerImpl.sServerAllowUseLec);
        assertTrue(MediaPlayerImpl.sServerAllowUseLecHard);
    }

    private static void writePolicy(String json) throws Exception {
        Files.write(serverFile("policy.json").toPath(), json.getBytes());
    }
}
